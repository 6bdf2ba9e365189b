/*
 * Shared parameter keys that callers put in the Bundle sent with an event; they name details of an
 * event, not events themselves. IS_USING_CUSTOM_NAME alone lacks the PARAM_ prefix but is a key
 * like the rest.
 */
package ixlevel.analytics.firebase;

public final class Params {
  public static final String PARAM_SCREEN = "screen";
  public static final String PARAM_ACTION = "action";
  public static final String PARAM_BOOL_STATUS = "bool_status";
  public static final String PARAM_DURATION = "duration";
  public static final String PARAM_TIME = "time";
  public static final String IS_USING_CUSTOM_NAME = "is_using_custom_name";
  public static final String PARAM_ERROR = "error";
  public static final String PARAM_SIZE = "size";
  public static final String PARAM_AUDIO_FORMAT = "audio_format";
  public static final String PARAM_AUDIO_SAMPLE_RATE = "audio_sample_rate";
  public static final String PARAM_AUDIO_FILTER_TYPE = "audio_filter_type";
}
