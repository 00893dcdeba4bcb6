/*
 * Connects a FragmentedMp4Extractor to two callback interfaces. Reordered caption data is handed
 * on together with the extractor's L field, and tracks pass through the Guava Function unchanged.
 */
package androidx.media3.extractor.mp4;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.ReorderingBufferQueue;
import androidx.media3.extractor.CeaUtil;

import com.google.common.base.Function;

public final class a_2 implements ReorderingBufferQueue.OutputConsumer, Function {
    public final FragmentedMp4Extractor h;

    public a_2(FragmentedMp4Extractor extractor) {
        this.h = extractor;
    }

    @Override // androidx.media3.container.ReorderingBufferQueue.OutputConsumer
    public void consume(long outputTimeUs, ParsableByteArray outputData) {
        CeaUtil.a(outputTimeUs, outputData, this.h.L);
    }

    @Override // com.google.common.base.Function
    public Object apply(Object obj) {
        Track track = (Track) obj;
        FragmentedMp4Extractor fragmentedMp4Extractor = this.h;
        // The getClass call only forces a null check on the held extractor, and the track is
        // returned as given.
        fragmentedMp4Extractor.getClass();
        return track;
    }
}
