/*
 * Re-encodes parsed cues and writes each one as a single sample to the output a of the
 * SubtitleTranscodingTrackOutput. It uses the sample time and flags captured at construction.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableByteArray;

import com.google.common.base.Preconditions;

public final class c implements Consumer {
    public final SubtitleTranscodingTrackOutput h;
    public final long i;
    public final int j;

    public c(SubtitleTranscodingTrackOutput subtitleTranscodingTrackOutput, long sampleTimeUs, int flags) {
        this.h = subtitleTranscodingTrackOutput;
        this.i = sampleTimeUs;
        this.j = flags;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        CuesWithTiming cuesWithTiming = (CuesWithTiming) obj;
        SubtitleTranscodingTrackOutput subtitleTranscodingTrackOutput = this.h;
        subtitleTranscodingTrackOutput.h.getClass();
        byte[] encoded = CueEncoder.a(cuesWithTiming.a, cuesWithTiming.c);
        ParsableByteArray parsableByteArray = subtitleTranscodingTrackOutput.c;
        parsableByteArray.getClass();
        // The shared buffer c is reset to the encoded bytes before f copies them. g later gets the
        // same length, so the sample size matches the bytes written.
        parsableByteArray.reset(encoded, encoded.length);
        subtitleTranscodingTrackOutput.a.f(encoded.length, parsableByteArray);
        long cueStartTimeUs = cuesWithTiming.b;
        long timeUs = this.i;
        // If the cue start is the sentinel, timeUs stays the sample time i. If h.s is
        // Long.MAX_VALUE, the cue start is added to i, so 1000000 + 200000 gives 1200000.
        // Otherwise h.s replaces i, so s = 3000000 gives 3200000.
        if (cueStartTimeUs == -9223372036854775807L) {
            Preconditions.p(subtitleTranscodingTrackOutput.h.s == Long.MAX_VALUE);
        } else if (subtitleTranscodingTrackOutput.h.s == Long.MAX_VALUE) {
            timeUs += cuesWithTiming.b;
        } else {
            timeUs = subtitleTranscodingTrackOutput.h.s + cuesWithTiming.b;
        }
        // Bit 0 is always set on top of the stored flags.
        subtitleTranscodingTrackOutput.a.g(timeUs, 1 | this.j, encoded.length, 0, null);
    }
}
