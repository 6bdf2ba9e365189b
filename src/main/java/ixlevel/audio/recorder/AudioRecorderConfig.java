/*
 * Immutable set of recording settings read by the recorder factories. The WAV recorder also uses
 * the rate list as ordered fallbacks, starting from the configured rate when the device rejects
 * it. The format codes at the end select which recorder settings apply.
 */
package ixlevel.audio.recorder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AudioRecorderConfig {

    private final int audioSource;
    private final int sampleRateHz;
    private final int numberOfChannels;
    private final int audioFormat;
    private final int bitrate;
    private final int[] allSampleRates;

    public AudioRecorderConfig(int audioSource, int sampleRateHz, int numberOfChannels,
                               int audioFormat, int bitRate, int[] allSampleRates) {
        this.audioSource = audioSource;
        this.sampleRateHz = sampleRateHz;
        this.numberOfChannels = numberOfChannels;
        this.audioFormat = audioFormat;
        this.bitrate = bitRate;
        // The array is kept by reference, so later changes by the caller are visible here.
        this.allSampleRates = allSampleRates;
    }

    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getRecorderAllSampleRateHz() {
        return allSampleRates;
    }

    @AUDIO_RECORD_FORMAT
    public int getRecorderAudioFormat() {
        return audioFormat;
    }

    public int getRecorderAudioSource() {
        return audioSource;
    }

    public int getRecorderBitrate() {
        return bitrate;
    }

    public int getRecorderSampleRateHz() {
        return sampleRateHz;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AUDIO_RECORD_FORMAT {
    }

    /**
     * Format codes compared against getRecorderAudioFormat() and returned by each recorder's
     * getRecordingFormat().
     */
    public static final int AUDIO_FORMAT_PCM_WAV = 0;
    public static final int AUDIO_FORMAT_AAC_M4A = 1;
}
