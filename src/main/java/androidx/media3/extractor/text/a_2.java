package androidx.media3.extractor.text;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

public final class a_2 implements Function {
    // Maps cues to their start time, treating an unset time as zero.
    @Override // com.google.common.base.Function
    public final Object apply(Object obj) {
        long startTimeUs;
        CuesWithTiming cuesWithTiming = (CuesWithTiming) obj;
        Ordering ordering = CuesWithTimingSubtitle.j;
        // -9223372036854775807 marks an unset start time. Such cues sort as if they start at 0,
        // ahead of any later time.
        if (cuesWithTiming.b != -9223372036854775807L) {
            startTimeUs = cuesWithTiming.b;
        } else {
            startTimeUs = 0;
        }
        return Long.valueOf(startTimeUs);
    }
}
