/*
 * Builds, tunes and labels audio filters from integer filter-type codes. Types below 1000 are
 * editor filters whose defaults match the neutral slider positions that adjustAudioFilter maps,
 * while types above 1000 are fixed presets that scaleAudioFilter re-tunes by multiplying their
 * base values. A caller first obtains a filter from createAudioFilter, createMixFilter or
 * createMergeFilter, then passes that same instance, with the same type code, to adjustAudioFilter
 * or scaleAudioFilter. Each factory picks the overload without a result path when that path is
 * null and the one with it otherwise. Spinner helpers map UI positions 1 to 5 onto editor types 4
 * to 8 and back.
 */
package ixlevel.media.audiorecorder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.List;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.C;
import ixlevel.audio.processing.filter.AlienWahFilter;
import ixlevel.audio.processing.filter.AudioEncoder;
import ixlevel.audio.processing.filter.AudioFilter;
import ixlevel.audio.processing.filter.EchoFilter;
import ixlevel.audio.processing.filter.FadeInFilter;
import ixlevel.audio.processing.filter.FadeOutFilter;
import ixlevel.audio.processing.filter.GainFilter;
import ixlevel.audio.processing.filter.MergeFilter;
import ixlevel.audio.processing.filter.MixFilter;
import ixlevel.audio.processing.filter.MonoWavEncoder;
import ixlevel.audio.processing.filter.PitchEchoFilter;
import ixlevel.audio.processing.filter.PitchFilter;
import ixlevel.audio.processing.filter.PlaybackFilter;
import ixlevel.audio.processing.filter.RateFilter;
import ixlevel.audio.processing.filter.WavEncoder;
import ixlevel.audio.processing.filter.WsboaFilter;
import ixlevel.audio.source.DecodingAudioInput;

public class FilterUtils {
    /**
     * Converts raw slider values into filter parameters for the editor and mix types. The filter
     * must be the instance created for the same type, or the cast throws ClassCastException. Types
     * with no case, such as 0 or any preset above 1000, leave the filter unchanged. Each case
     * reads at least filterAdjustValues[0], so an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void adjustAudioFilter(AudioFilter filter, int filterType, float... filterAdjustValues) {
        switch (filterType) {
            case 17:
                AlienWahFilter alienWahFilter = (AlienWahFilter) filter;
                // The slider value is offset around 0.5, so a value of 40 gives 0.5 + 40/200 =
                // 0.7, and 0 gives 0.5.
                alienWahFilter.setParams(filter.getInputSampleRate(), 0.5f + filterAdjustValues[0] / 200);
                break;
            case 15:
                FadeInFilter fadeInFilter = (FadeInFilter) filter;
                // The value is scaled by 100 and then truncated to an int, so 2.5 becomes 250 and
                // 0.004 becomes 0. The input format is passed through so the filter can size its
                // fade.
                fadeInFilter.setFadeParams ((int) (filterAdjustValues[0] * 100), filter.getInputSampleRate(), filter.getInputChannelCount(), filter.getInputBitsPerSample());
                break;
            case 6:
                WsboaFilter wsboaFilter = (WsboaFilter) filter;
                // A slider value of 10 gives a tempo of 1.0, which is the default that
                // createAudioFilter uses for type 6.
                wsboaFilter.setTempo(filterAdjustValues[0] / 10);
                break;
            case 7:
                RateFilter rateFilter = (RateFilter) filter;
                // A slider value of 25 gives a factor of 1.0, matching the type-7 default rate.
                rateFilter.setFactor(filterAdjustValues[0]/25);
                break;
            case 16:
                FadeOutFilter fadeOutFilter = (FadeOutFilter) filter;
                // Uses the same truncated scaling of the slider value as fade-in, but also passes
                // the input duration in milliseconds.
                fadeOutFilter.setFadeParams(filter.getInputDurationInMillis(), (int)(filterAdjustValues[0]*100), filter.getInputSampleRate(), filter.getInputChannelCount(), filter.getInputBitsPerSample());
                break;
            case 8:
                GainFilter gainFilter = (GainFilter) filter;
                // A slider value of 10 gives a gain of 1.0, matching the type-8 default.
                gainFilter.setGainFactor(filterAdjustValues[0]/10);
                break;
            case 5:
                PitchFilter pitchFilter = (PitchFilter) filter;
                // A slider value of 25 gives a pitch factor of 1.0, matching the type-5 default.
                pitchFilter.setPitchFactor(filterAdjustValues[0]/25);
                break;
            case 4:
                EchoFilter echoFilter = (EchoFilter) filter;
                // Echo is the only case that reads two values, so the array must hold at least
                // two. Index 1 sets the length and index 0 sets the decay. For example, values
                // {50, 4} give a decay of 0.5 and a length of 0.2, which are the type-4 defaults.
                echoFilter.setEchoLength(filterAdjustValues[1]/20);
                echoFilter.setDecay(filterAdjustValues[0]/100);
                break;
            case 2:
            case 3:
                MixFilter mixFilter = (MixFilter) filter;
                // The value is a percentage taken off the main signal, so 20 leaves a main factor
                // of 0.8. That equals the default createMixFilter sets.
                mixFilter.setMainFactor(1.0f - (filterAdjustValues[0]/100f));
                break;
        }
    }

    /**
     * Opens a plain playback filter over an asset descriptor rather than a file path.
     */
    public static AudioFilter createAudioFilter(@NonNull AssetFileDescriptor assetFileDescriptor) throws IOException, UnsupportedFormatException {
        return PlaybackFilter.createFilter(assetFileDescriptor);
    }

    /**
     * With a null output path the merge uses the overload that takes only the input list.
     * Otherwise the output path is passed to the longer overload.
     */
    public static AudioFilter createMergeFilter(List<String> filePaths, String outputFilePath) throws IOException, UnsupportedFormatException {
        if (outputFilePath == null) {
            return MergeFilter.createFilter(filePaths);
        } else {
            return MergeFilter.createFilter(filePaths, false, true, outputFilePath);
        }
    }

    /**
     * Returns a filter for the given type with that type's starting values, or null for any code
     * with no case, including 2 and 3, which createMixFilter handles. Apart from the encoders,
     * each case calls the short overload when resultFilePath is null and otherwise the overload
     * that also takes resultFilePath. The base values in the preset cases are repeated in
     * scaleAudioFilter, so a change in one place needs the same change in the other.
     */
    public static AudioFilter createAudioFilter(@NonNull String originalFilePath, @Nullable String resultFilePath, int filterType) throws IOException, UnsupportedFormatException {
        AudioFilter resultFilter;
        switch (filterType) {
            case 0:
                resultFilter = PlaybackFilter.createFilter(originalFilePath);
                break;
            case 4:
            // Type 4 and preset 1009 share the echo length 0.2 and decay 0.5. adjustAudioFilter
            // reaches those same values from slider values 4 and 50.
            case 1009: {
                final float defaultEchoLength = 0.2f;
                final float defaultDecay = 0.5f;
                if (resultFilePath == null) {
                    resultFilter = EchoFilter.createFilter(originalFilePath, defaultEchoLength, defaultDecay);
                } else {
                    resultFilter = EchoFilter.createFilter(originalFilePath, defaultEchoLength, defaultDecay, false, true, resultFilePath);
                }
                break;
            }
            case 1010: {
                final float defaultEchoLength = 0.1f;
                final float defaultDecay = 0.5f;
                if (resultFilePath == null) {
                    resultFilter = EchoFilter.createFilter(originalFilePath, defaultEchoLength, defaultDecay);
                } else {
                    resultFilter = EchoFilter.createFilter(originalFilePath, defaultEchoLength, defaultDecay, false, true, resultFilePath);
                }
                break;
            }
            case 1011: {
                final float defaultEchoLength = 0.3f;
                final float defaultDecay = 0.6f;
                if (resultFilePath == null) {
                    resultFilter = EchoFilter.createFilter(originalFilePath, defaultEchoLength, defaultDecay);
                } else {
                    resultFilter = EchoFilter.createFilter(originalFilePath, defaultEchoLength, defaultDecay, false, true, resultFilePath);
                }
                break;
            }
            case 1012: {
                // The values 1.2, 0.2 and 0.6 are the same base values scaleAudioFilter multiplies
                // for 1012. The same holds for 1013 to 1015 below.
                final float defaultPitchFactor = 1.2f;
                final float defaultEchoLength = 0.2f;
                final float defaultDecay = 0.6f;
                if (resultFilePath == null) {
                    resultFilter = PitchEchoFilter.createFilter(originalFilePath, defaultPitchFactor, defaultEchoLength, defaultDecay);
                } else {
                    resultFilter = PitchEchoFilter.createFilter(originalFilePath, defaultPitchFactor, defaultEchoLength, defaultDecay, false, true, resultFilePath);
                }
                break;
            }
            case 1013: {
                final float defaultPitchFactor = 1.5f;
                final float defaultEchoLength = 0.3f;
                final float defaultDecay = 0.4f;
                if (resultFilePath == null) {
                    resultFilter = PitchEchoFilter.createFilter(originalFilePath, defaultPitchFactor, defaultEchoLength, defaultDecay);
                } else {
                    resultFilter = PitchEchoFilter.createFilter(originalFilePath, defaultPitchFactor, defaultEchoLength, defaultDecay, false, true, resultFilePath);
                }
                break;
            }
            case 1014: {
                final float defaultPitchFactor = 1.4f;
                final float defaultEchoLength = 0.05f;
                final float defaultDecay = 0.5f;
                if (resultFilePath == null) {
                    resultFilter = PitchEchoFilter.createFilter(originalFilePath, defaultPitchFactor, defaultEchoLength, defaultDecay);
                } else {
                    resultFilter = PitchEchoFilter.createFilter(originalFilePath, defaultPitchFactor, defaultEchoLength, defaultDecay, false, true, resultFilePath);
                }
                break;
            }
            case 1015: {
                final float defaultPitchFactor = 1.3f;
                final float defaultEchoLength = 0.009f;
                final float defaultDecay = 0.8f;
                if (resultFilePath == null) {
                    resultFilter = PitchEchoFilter.createFilter(originalFilePath, defaultPitchFactor, defaultEchoLength, defaultDecay);
                } else {
                    resultFilter = PitchEchoFilter.createFilter(originalFilePath, defaultPitchFactor, defaultEchoLength, defaultDecay, false, true, resultFilePath);
                }
                break;
            }
            case 1016: {
                // Presets 1016 to 1019 differ only in tempo (0.7, 0.5, 1.5, 2). scaleAudioFilter
                // multiplies the same numbers.
                final float defaultTempo = 0.7f;
                final double defaultSearchBlockFactor = 0.1;
                if (resultFilePath == null) {
                    resultFilter = WsboaFilter.createFilter(originalFilePath, defaultTempo, defaultSearchBlockFactor);
                } else {
                    resultFilter = WsboaFilter.createFilter(originalFilePath, defaultTempo, defaultSearchBlockFactor, false, true, resultFilePath);
                }
                break;
            }
            case 1017: {
                final float defaultTempo = 0.5f;
                final double defaultSearchBlockFactor = 0.1;
                if (resultFilePath == null) {
                    resultFilter = WsboaFilter.createFilter(originalFilePath, defaultTempo, defaultSearchBlockFactor);
                } else {
                    resultFilter = WsboaFilter.createFilter(originalFilePath, defaultTempo, defaultSearchBlockFactor, false, true, resultFilePath);
                }
                break;
            }
            case 1018: {
                final float defaultTempo = 1.5f;
                final double defaultSearchBlockFactor = 0.1;
                if (resultFilePath == null) {
                    resultFilter = WsboaFilter.createFilter(originalFilePath, defaultTempo, defaultSearchBlockFactor);
                } else {
                    resultFilter = WsboaFilter.createFilter(originalFilePath, defaultTempo, defaultSearchBlockFactor, false, true, resultFilePath);
                }
                break;
            }
            case 1019: {
                final float defaultTempo = 2f;
                final double defaultSearchBlockFactor = 0.1;
                if (resultFilePath == null) {
                    resultFilter = WsboaFilter.createFilter(originalFilePath, defaultTempo, defaultSearchBlockFactor);
                } else {
                    resultFilter = WsboaFilter.createFilter(originalFilePath, defaultTempo, defaultSearchBlockFactor, false, true, resultFilePath);
                }
                break;
            }
            case 5: {
                // A pitch factor of 1 leaves the pitch unchanged until adjustAudioFilter sets it.
                // A slider value of 25 maps back to this same value.
                final float defaultPitchFactor = 1f;
                final double defaultSearchBlockFactor = 0.04;
                if (resultFilePath == null) {
                    resultFilter = PitchFilter.createFilter(originalFilePath, defaultPitchFactor, defaultSearchBlockFactor);
                } else {
                    // The path-taking overload has two float and two double slots. Here the pitch
                    // factor fills both float slots and the search block factor fills both double
                    // slots.
                    resultFilter = PitchFilter.createFilter(originalFilePath, defaultPitchFactor, defaultPitchFactor, defaultSearchBlockFactor, defaultSearchBlockFactor, false, true, resultFilePath);
                }
                break;
            }
            case 1004: {
                final float defaultPitchFactor = 1.2f;
                final double defaultSearchBlockFactor = 0.1;
                if (resultFilePath == null) {
                    resultFilter = PitchFilter.createFilter(originalFilePath, defaultPitchFactor, defaultSearchBlockFactor);
                } else {
                    resultFilter = PitchFilter.createFilter(originalFilePath, defaultPitchFactor, defaultPitchFactor, defaultSearchBlockFactor, defaultSearchBlockFactor, false, true, resultFilePath);
                }
                break;
            }
            case 1005: {
                final float defaultPitchFactor = 0.6f;
                final double defaultSearchBlockFactor = 0.1;
                if (resultFilePath == null) {
                    resultFilter = PitchFilter.createFilter(originalFilePath, defaultPitchFactor, defaultSearchBlockFactor);
                } else {
                    resultFilter = PitchFilter.createFilter(originalFilePath, defaultPitchFactor, defaultPitchFactor, defaultSearchBlockFactor, defaultSearchBlockFactor, false, true, resultFilePath);
                }
                break;
            }
            case 1006: {
                final float defaultPitchFactor = 1.5f;
                final double defaultSearchBlockFactor = 0.1;
                if (resultFilePath == null) {
                    resultFilter = PitchFilter.createFilter(originalFilePath, defaultPitchFactor, defaultSearchBlockFactor);
                } else {
                    resultFilter = PitchFilter.createFilter(originalFilePath, defaultPitchFactor, defaultPitchFactor, defaultSearchBlockFactor, defaultSearchBlockFactor, false, true, resultFilePath);
                }
                break;
            }
            case 1007: {
                final float defaultPitchFactor = 0.65f;
                final double defaultSearchBlockFactor = 0.1;
                if (resultFilePath == null) {
                    resultFilter = PitchFilter.createFilter(originalFilePath, defaultPitchFactor, defaultSearchBlockFactor);
                } else {
                    resultFilter = PitchFilter.createFilter(originalFilePath, defaultPitchFactor, defaultPitchFactor, defaultSearchBlockFactor, defaultSearchBlockFactor, false, true, resultFilePath);
                }
                break;
            }
            case 1008: {
                // This case fills the two float slots with different values, 1.5 and 2. The same
                // pair is what scaleAudioFilter scales for 1008.
                final float defaultPitchTempo = 1.5f;
                final float defaultPitchFactor = 2f;
                final double defaultSearchBlockFactor = 0.1;
                if (resultFilePath == null) {
                    resultFilter = PitchFilter.createFilter(originalFilePath, defaultPitchTempo, defaultPitchFactor, defaultSearchBlockFactor, defaultSearchBlockFactor);
                } else {
                    resultFilter = PitchFilter.createFilter(originalFilePath, defaultPitchTempo, defaultPitchFactor, defaultSearchBlockFactor, defaultSearchBlockFactor, false, true, resultFilePath);
                }
                break;
            }
            case 6: {
                // A tempo of 1.0 corresponds to slider value 10 in adjustAudioFilter.
                final float defaultTempo = 1.0f;
                final double defaultSearchBlockFactor = 0.1;
                if (resultFilePath == null) {
                    resultFilter = WsboaFilter.createFilter(originalFilePath, defaultTempo, defaultSearchBlockFactor);
                } else {
                    resultFilter = WsboaFilter.createFilter(originalFilePath, defaultTempo, defaultSearchBlockFactor, false, true, resultFilePath);
                }
                break;
            }
            case 7: {
                // A rate of 1.0 corresponds to slider value 25 in adjustAudioFilter. The presets
                // 1001 to 1003 below use 0.5, 0.4 and 0.8.
                final float defaultRate = 1.0f;
                if (resultFilePath == null) {
                    resultFilter = RateFilter.createFilter(originalFilePath, defaultRate);
                } else {
                    resultFilter = RateFilter.createFilter(originalFilePath, defaultRate, false, true, resultFilePath);
                }
                break;
            }
            case 1001: {
                final float defaultRate = 0.5f;
                if (resultFilePath == null) {
                    resultFilter = RateFilter.createFilter(originalFilePath, defaultRate);
                } else {
                    resultFilter = RateFilter.createFilter(originalFilePath, defaultRate, false, true, resultFilePath);
                }
                break;
            }
            case 1002: {
                final float defaultRate = 0.4f;
                if (resultFilePath == null) {
                    resultFilter = RateFilter.createFilter(originalFilePath, defaultRate);
                } else {
                    resultFilter = RateFilter.createFilter(originalFilePath, defaultRate, false, true, resultFilePath);
                }
                break;
            }
            case 1003: {
                final float defaultRate = 0.8f;
                if (resultFilePath == null) {
                    resultFilter = RateFilter.createFilter(originalFilePath, defaultRate);
                } else {
                    resultFilter = RateFilter.createFilter(originalFilePath, defaultRate, false, true, resultFilePath);
                }
                break;
            }
            case 8: {
                // A gain of 1 corresponds to slider value 10. Preset 1020 starts at 2 instead.
                final float defaultGain = 1f;
                if (resultFilePath == null) {
                    resultFilter = GainFilter.createFilter(originalFilePath, defaultGain);
                } else {
                    resultFilter = GainFilter.createFilter(originalFilePath, defaultGain, false, true, resultFilePath);
                }
                break;
            }
            case 1020: {
                final float defaultGain = 2f;
                if (resultFilePath == null) {
                    resultFilter = GainFilter.createFilter(originalFilePath, defaultGain);
                } else {
                    resultFilter = GainFilter.createFilter(originalFilePath, defaultGain, false, true, resultFilePath);
                }
                break;
            }
            case 16:
                if (resultFilePath == null) {
                    resultFilter = FadeOutFilter.createFilter(originalFilePath);
                } else {
                    resultFilter = FadeOutFilter.createFilter(originalFilePath, false, true, resultFilePath);
                }
                break;
            case 15:
                if (resultFilePath == null) {
                    resultFilter = FadeInFilter.createFilter(originalFilePath);
                } else {
                    resultFilter = FadeInFilter.createFilter(originalFilePath, false, true, resultFilePath);
                }
                break;
            case 17:
                if (resultFilePath == null) {
                    resultFilter = AlienWahFilter.createFilter(originalFilePath);
                } else {
                    resultFilter = AlienWahFilter.createFilter(originalFilePath, false, true, resultFilePath);
                }
                break;
            case 10:
                // The encoder cases have no null branch; resultFilePath is passed as given. They
                // differ only in the encoder class and the format constant.
                resultFilter = AudioEncoder.createFilter(originalFilePath, resultFilePath, C.EncodingFormats.ENCODING_FORMAT_AAC_LC_MP4);
                break;
            case 11:
                resultFilter = AudioEncoder.createFilter(originalFilePath, resultFilePath, C.EncodingFormats.ENCODING_FORMAT_AAC_HE_MP4);
                break;
            case 14:
                resultFilter = MonoWavEncoder.createFilter(originalFilePath, resultFilePath);
                break;
            case 9:
                resultFilter = WavEncoder.createFilter(originalFilePath, resultFilePath);
                break;
            case 12:
                resultFilter = AudioEncoder.createFilter(originalFilePath, resultFilePath, C.EncodingFormats.ENCODING_FORMAT_AAC_ELD_MP4);
                break;
            case 13:
                resultFilter = AudioEncoder.createFilter(originalFilePath, resultFilePath, C.EncodingFormats.ENCODING_FORMAT_AAC_LC_ADTS);
                break;
            default:
                // Callers must handle null here, because unknown codes produce no filter rather
                // than an exception.
                resultFilter = null;
                break;
        }
        return resultFilter;
    }

    /**
     * True for the editor range. For example, 4 gives true, while 0 (plain playback) and 1009 give
     * false. Exactly 1000 is neither an editor nor an effects type.
     */
    public static boolean editorFilter(int filterType) {
        return filterType < 1000 && filterType != 0;
    }

    public static boolean effectsFilter(int filterType) {
        // True only for preset codes above 1000, such as 1009. Editor types, 0 and 1000 give
        // false.
        return filterType > 1000 && filterType != 0;
    }

    /**
     * Only types 4 to 8 have a label. Every other type returns an empty string rather than null.
     */
    public static String getFilterName(Context context, int filterType) {
        switch (filterType) {
            case 4:
                return context.getString(R.string.menu_item_echo);
            case 5:
                return context.getString(R.string.menu_item_pitch);
            case 6:
                return context.getString(R.string.menu_item_pace);
            case 7:
                return context.getString(R.string.menu_item_resample);
            case 8:
                return context.getString(R.string.menu_item_volume);
            default:
                return "";
        }
    }

    /**
     * Mixes two files and then sets the main factor. Any later call to adjustAudioFilter with type
     * 2 or 3 overwrites that factor.
     */
    public static AudioFilter createMixFilter(String originalFilePath, String mixingFilePath, String resultFilePath) throws IOException, UnsupportedFormatException {
        MixFilter mixFilter;
        if (resultFilePath == null) {
            mixFilter = MixFilter.createFilter(originalFilePath, mixingFilePath);
        } else {
            mixFilter = MixFilter.createFilter(originalFilePath, mixingFilePath, false, true, resultFilePath);
        }
        final float defaultMainFactor = 0.8f;
        // 0.8 is the same value adjustAudioFilter produces from a slider value of 20.
        mixFilter.setMainFactor(defaultMainFactor);
        return mixFilter;
    }

    public static AudioFilter createMixFilter(Context context, String originalFilePath, String mixingFileAssetPath, String resultFilePath) throws IOException, UnsupportedFormatException {
        MixFilter mixFilter;
        // The mixing track comes from the app's assets. The descriptor and decoder opened here
        // stay with the returned filter on success.
        AssetFileDescriptor mixingDescriptor = context.getAssets().openFd(mixingFileAssetPath);
        DecodingAudioInput mixingAudioInput = new DecodingAudioInput(mixingDescriptor);
        try {
            if (resultFilePath == null) {
                mixFilter = MixFilter.createFilter(originalFilePath, mixingAudioInput);
            } else {
                mixFilter = MixFilter.createFilter(originalFilePath, mixingAudioInput, false, true, resultFilePath);
            }
        } catch (IOException | UnsupportedFormatException e) {
            // No filter was made to hold them, so they are closed here.
            mixingAudioInput.close();
            mixingDescriptor.close();
            throw e;
        }
        final float defaultMainFactor = 0.8f;
        mixFilter.setMainFactor(defaultMainFactor);
        return mixFilter;
    }

    /**
     * Re-tunes a preset filter by multiplying its base values, which are the ones
     * createAudioFilter uses. scalingFactor scales pitch, rate, tempo, gain and decay, and
     * durationFactor scales only echo length. With both factors at 1, each case sets exactly the
     * creation values. The filter must be the one created for the same type, or the cast fails.
     * Editor types and unknown codes fall through to the default case and do nothing.
     */
    public static void scaleAudioFilter(@NonNull AudioFilter audioFilter, int transformationType, float scalingFactor, float durationFactor) {
        switch (transformationType) {
            case 1001:
                ((RateFilter) audioFilter).setFactor(scalingFactor * 0.5f);
                break;
            case 1002:
                ((RateFilter) audioFilter).setFactor(scalingFactor * 0.4f);
                break;
            case 1003:
                ((RateFilter) audioFilter).setFactor(scalingFactor * 0.8f);
                break;
            case 1004:
                ((PitchFilter) audioFilter).setPitchFactor(scalingFactor * 1.2f);
                break;
            case 1005:
                ((PitchFilter) audioFilter).setPitchFactor(scalingFactor * 0.6f);
                break;
            case 1006:
                ((PitchFilter) audioFilter).setPitchFactor(scalingFactor * 1.5f);
                break;
            case 1007:
                ((PitchFilter) audioFilter).setPitchFactor(scalingFactor * 0.65f);
                break;
            case 1008:
                ((PitchFilter) audioFilter).setPitchTempoAndFactor(1.5f * scalingFactor, scalingFactor * 2f);
                break;
            case 1012: {
                PitchEchoFilter pitchEchoFilter = (PitchEchoFilter) audioFilter;
                final float pitchFactor = 1.2f;
                // Pitch and decay follow scalingFactor, while the echo length below follows
                // durationFactor. This lets the strength and the spacing be tuned separately.
                pitchEchoFilter.setPitchFactor(scalingFactor * pitchFactor);
                final float decay = 0.6f;
                pitchEchoFilter.setDecay(scalingFactor * decay);
                final float repeatFactor = 0.2f;
                pitchEchoFilter.setEchoLength(durationFactor * repeatFactor);
                break;
            }
            case 1009:
                ((EchoFilter) audioFilter).setEchoLength(durationFactor * 0.2f);
                ((EchoFilter) audioFilter).setDecay(0.5f * scalingFactor);
                break;
            case 1010:
                ((EchoFilter) audioFilter).setEchoLength(durationFactor * 0.1f);
                ((EchoFilter) audioFilter).setDecay(0.5f * scalingFactor);
                break;
            case 1011:
                ((EchoFilter) audioFilter).setEchoLength(durationFactor * 0.3f);
                ((EchoFilter) audioFilter).setDecay(0.6f * scalingFactor);
                break;
            case 1013: {
                PitchEchoFilter pitchEchoFilter = (PitchEchoFilter) audioFilter;
                pitchEchoFilter.setPitchFactor(scalingFactor * 1.5f);
                pitchEchoFilter.setDecay(scalingFactor * 0.4f);
                // Same pattern as 1012, with base values 1.5, 0.4 and 0.3.
                pitchEchoFilter.setEchoLength(durationFactor * 0.3f);
                break;
            }
            case 1014: {
                PitchEchoFilter pitchEchoFilter = (PitchEchoFilter) audioFilter;
                pitchEchoFilter.setPitchFactor(scalingFactor * 1.4f);
                pitchEchoFilter.setDecay(scalingFactor * 0.5f);
                pitchEchoFilter.setEchoLength(durationFactor * 0.05f);
                break;
            }
            case 1015: {
                PitchEchoFilter pitchEchoFilter = (PitchEchoFilter) audioFilter;
                pitchEchoFilter.setPitchFactor(scalingFactor * 1.3f);
                pitchEchoFilter.setDecay(scalingFactor * 0.8f);
                // With the small base length of 0.009, a durationFactor of 10 still gives only
                // 0.09.
                pitchEchoFilter.setEchoLength(durationFactor * 0.009f);
                break;
            }
            case 1016:
                ((WsboaFilter) audioFilter).setTempo(scalingFactor * 0.7f);
                break;
            case 1017:
                ((WsboaFilter) audioFilter).setTempo(scalingFactor * 0.5f);
                break;
            case 1018:
                ((WsboaFilter) audioFilter).setTempo(scalingFactor * 1.5f);
                break;
            case 1019:
                ((WsboaFilter) audioFilter).setTempo(scalingFactor * 2f);
                break;
            case 1020:
                GainFilter gainFilter = (GainFilter) audioFilter;
                // The base gain is 2, so a scalingFactor of 0.5 gives unity gain.
                gainFilter.setGainFactor(2 * scalingFactor);
                break;
            default:
                break;
        }
    }

    /**
     * Maps spinner positions 1 to 5 onto editor types 4 to 8 (echo, pitch, pace, resample, volume,
     * per getFilterName). Position 0 and any other position give 0, the playback type.
     */
    public static int getFilterTypeBySpinnerPosition(int position) {
        switch (position) {
            case 1:
                return 4;
            case 2:
                return 5;
            case 3:
                return 6;
            case 4:
                return 7;
            case 5:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * The inverse of getFilterTypeBySpinnerPosition, so a round trip returns the same value for
     * types 4 to 8. Any other type maps to position 0.
     */
    public static int getFilterSpinnerPosition(int filterType) {
        switch (filterType) {
            case 4:
                return 1;
            case 5:
                return 2;
            case 6:
                return 3;
            case 7:
                return 4;
            case 8:
                return 5;
            default:
                return 0;
        }
    }
}
