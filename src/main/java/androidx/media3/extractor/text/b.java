/*
 * Consumer whose behaviour is picked by h. Variant 0 turns parsed cues into samples for the
 * SubtitleExtractor held in i, and any other variant adds them to the ImmutableList.Builder held
 * in i.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.util.Consumer;

import com.google.common.collect.ImmutableList;

public final class b implements Consumer {
    public final int h;
    public final Object i;

    public b(Object obj, int variant) {
        this.h = variant;
        this.i = obj;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        switch (this.h) {
            case 0:
                SubtitleExtractor subtitleExtractor = (SubtitleExtractor) this.i;
                CuesWithTiming cuesWithTiming = (CuesWithTiming) obj;
                SubtitleExtractor.Sample sample = new SubtitleExtractor.Sample(cuesWithTiming.b, CueEncoder.a(cuesWithTiming.a, cuesWithTiming.c));
                // Every sample is stored in c, but g runs only when j holds the sentinel or the
                // cue's d is at least j. With j = 5000000 and d = 4000000, the sample is kept but
                // not passed to g.
                subtitleExtractor.c.add(sample);
                long threshold = subtitleExtractor.j;
                if (threshold == -9223372036854775807L || cuesWithTiming.d >= threshold) {
                    subtitleExtractor.g(sample);
                    return;
                }
                return;
            default:
                ((ImmutableList.Builder) this.i).add((CuesWithTiming) obj);
                return;
        }
    }
}
