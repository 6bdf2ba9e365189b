/*
 * Event names for the four recorder state changes (start, stop, pause and resume), each ending in
 * _state rather than a click suffix.
 */
package ixlevel.analytics.firebase;

public final class AudioRecordingServiceConstants {
  public static final String EVENT_RECORDER_START = "recorder_start_state";
  public static final String EVENT_RECORDER_STOP = "recorder_stop_state";
  public static final String EVENT_RECORDER_PAUSE = "recorder_pause_state";
  public static final String EVENT_RECORDER_RESUME = "recorder_resume_state";
}
