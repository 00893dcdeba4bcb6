/*
 * Routes reordered caption payloads to CeaUtil according to h. Variant 0 uses CeaUtil.b with the b
 * field of the UserDataReader in i, and any other value uses CeaUtil.a with the SeiReader's b.
 */
package androidx.media3.extractor.ts;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.ReorderingBufferQueue;
import androidx.media3.extractor.CeaUtil;

public final class a_2 implements ReorderingBufferQueue.OutputConsumer {
    public final int h;
    public final Object i;

    public a_2(Object obj, int variant) {
        this.h = variant;
        this.i = obj;
    }

    @Override // androidx.media3.container.ReorderingBufferQueue.OutputConsumer
    public final void consume(long outputTimeUs, ParsableByteArray outputData) {
        switch (this.h) {
            case 0:
                CeaUtil.b(outputTimeUs, outputData, ((UserDataReader) this.i).b);
                return;
            default:
                CeaUtil.a(outputTimeUs, outputData, ((SeiReader) this.i).b);
                return;
        }
    }
}
