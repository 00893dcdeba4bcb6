/*
 * Builds an extractor array for the media format chosen by the integer in a. Each call creates new
 * extractor instances, so arrays from separate calls share no parser state.
 */
package androidx.media3.extractor;

import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.extractor.amr.AmrExtractor;
import androidx.media3.extractor.flac.FlacExtractor;
import androidx.media3.extractor.flv.FlvExtractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.ogg.OggExtractor;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.Ac3Extractor;
import androidx.media3.extractor.ts.Ac4Extractor;
import androidx.media3.extractor.ts.AdtsExtractor;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.PsExtractor;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.wav.WavExtractor;

import com.google.common.collect.ImmutableList;

public final class a_2 implements ExtractorsFactory {
    public int a;

    // Creates the single extractor selected by the index in a.
    @Override // androidx.media3.extractor.ExtractorsFactory
    public final Extractor[] createExtractors() {
        // Index 0 returns an empty array rather than an extractor. Any value outside 0 to 10,
        // negatives included, falls through to the WAV extractor, so a = 11 and a = -1 both yield
        // a WavExtractor.
        switch (this.a) {
            case 0:
                return new Extractor[0];
            case 1:
                return new Extractor[]{new AmrExtractor()};
            case 2:
                return new Extractor[]{new FlacExtractor()};
            case 3:
                return new Extractor[]{new FlvExtractor()};
            case 4:
                // The UNSUPPORTED factory turns off subtitle parsing, and 16 is passed through as
                // the extractor's flags.
                return new Extractor[]{new Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED, 16)};
            case 5:
                return new Extractor[]{new OggExtractor()};
            case 6:
                return new Extractor[]{new Ac3Extractor()};
            case 7:
                return new Extractor[]{new Ac4Extractor()};
            case 8:
                return new Extractor[]{new AdtsExtractor(0)};
            case 9:
                return new Extractor[]{new PsExtractor()};
            case 10:
                // Each TS extractor gets its own TimestampAdjuster starting at 0, so no timestamp
                // state is shared between calls. The payload reader factory gets an empty format
                // list.
                TimestampAdjuster adjuster = new TimestampAdjuster(0L);
                ImmutableList formats = ImmutableList.of();
                return new Extractor[]{new TsExtractor(1, 1, SubtitleParser.Factory.UNSUPPORTED, adjuster, new DefaultTsPayloadReaderFactory(0, formats))};
            default:
                return new Extractor[]{new WavExtractor()};
        }
    }
}
