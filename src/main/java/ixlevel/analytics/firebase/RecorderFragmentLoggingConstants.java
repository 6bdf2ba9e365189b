/*
 * Names the recorder screen's events. For the record, stop and rewind buttons it also defines a
 * parameter key and the values saying what a click did; each action value belongs to the key
 * declared just above it. The channel, quality, rate and last-recording constants are bare event
 * names with no parameters defined here.
 */
package ixlevel.analytics.firebase;

public final class RecorderFragmentLoggingConstants {
  public static final String SCREEN_NAME_VALUE = "recorder_fragment";
  public static final String EVENT_CLICK_RECORD_BUTTON = "record_button_click";
  public static final String PARAM_RECORD_BUTTON_ACTION
      = "record_button_click_action";
  public static final String PARAM_VALUE_RECORD_BUTTON_ACTION_START = "start_record";
  /**
   * The three no_op constants share one string; the key they sit under, not the value, tells which
   * button did nothing.
   */
  public static final String PARAM_VALUE_RECORD_BUTTON_ACTION_NO_OP = "no_op";
  public static final String PARAM_VALUE_RECORD_BUTTON_ACTION_RESUME = "resume_record";
  public static final String PARAM_VALUE_RECORD_BUTTON_ACTION_PAUSE = "pause_record";
  public static final String EVENT_CLICK_STOP_BUTTON
      = "stop_button_click";
  public static final String PARAM_STOP_BUTTON_ACTION
      = "stop_button_click_action";
  public static final String PARAM_VALUE_STOP_BUTTON_ACTION_NO_OP = "no_op";
  public static final String PARAM_VALUE_STOP_BUTTON_ACTION_STOP = "stop_record";
  public static final String EVENT_CLICK_REWIND_BUTTON
      = "rewind_button_click";
  public static final String PARAM_REWIND_BUTTON_ACTION
      = "rewind_button_click_action";
  /**
   * Unlike the other action values, this one reports a refusal: the rewind click was rejected
   * because the recording was below a minimum duration.
   */
  public static final String PARAM_VALUE_REWIND_BUTTON_ERROR_BELOW_MIN_DURATION =
      "error_below_min_duration";
  public static final String PARAM_VALUE_REWIND_BUTTON_ACTION_SHOW_REWIND_UI =
      "show_rewind_ui";
  public static final String PARAM_VALUE_REWIND_BUTTON_ACTION_NO_OP = "no_op";

  public static final String EVENT_CLICK_CHANNEL_BUTTON
      = "channel_button_click";
  public static final String EVENT_CLICK_QUALITY_BUTTON
      = "quality_button_click";
  public static final String EVENT_CLICK_RATE_BUTTON
      = "rate_button_click";
  /**
   * The last_recording events cover a click on the last recording itself and on each of its
   * dismiss, edit, delete, more, rename and share actions.
   */
  public static final String EVENT_CLICK_LAST_RECORDING
      = "last_recording_click";
  public static final String EVENT_CLICK_LAST_RECORDING_DISMISS
      = "last_recording_dismiss";
  public static final String EVENT_CLICK_LAST_RECORDING_EDIT
      = "last_recording_edit";
  public static final String EVENT_CLICK_LAST_RECORDING_DELETE
      = "last_recording_delete";
  public static final String EVENT_CLICK_LAST_RECORDING_MORE
      = "last_recording_more";
  public static final String EVENT_CLICK_LAST_RECORDING_RENAME
      = "last_recording_rename";
  public static final String EVENT_CLICK_LAST_RECORDING_SHARE
      = "last_recording_share";
}
