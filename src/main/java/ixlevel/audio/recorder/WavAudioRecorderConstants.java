/*
 * Analytics event name and bundle keys that WavAudioRecorder uses when logging failures through
 * FAnalytics.logEvent.
 */
package ixlevel.audio.recorder;

public final class WavAudioRecorderConstants {
    /**
     * The single event name used for every WAV recorder failure; the keys below identify what each
     * bundle carries.
     */
    public static final String EVENT_WAV_AUDIO_RECORDER_ERROR = "wav_recorder_error";
    public static final String PARAM_ERROR_EXCEPTION = "exception";
    public static final String PARAM_ERROR_MESSAGE = "message";
    public static final String PARAM_ERROR_AUDIO_SOURCE = "audio_source";
    public static final String PARAM_ERROR_FORMAT = "audio_format";
    public static final String PARAM_ERROR_NUM_OF_CHANNELS = "num_of_channels";
    public static final String PARAM_ERROR_SAMPLE_RATE = "sample_rate";
}
