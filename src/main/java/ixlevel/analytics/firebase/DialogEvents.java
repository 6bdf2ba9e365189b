/*
 * Defines event and parameter names for dialog interactions, plus static helpers that each reach
 * the shared FAnalytics through Globals.getInstance(context) and log one event. The click helpers
 * pass the event through, with an optional caller-built Bundle; logSelection and logCancel build a
 * one-entry Bundle themselves. Each call repeats the Globals lookup, so this class keeps no state.
 */
package ixlevel.analytics.firebase;

import android.content.Context;
import android.os.Bundle;

import ixlevel.media.audiorecorder.Globals;

public final class DialogEvents {
  public static final String EVENT_USER_SATISFACTION_DIALOG_POSITIVE_CLICK
      = "sf_dialog_positive";
  public static final String EVENT_USER_SATISFACTION_DIALOG_NEGATIVE_CLICK
      = "sf_dialog_negative";
  public static final String EVENT_BEG_FOR_RATING_DIALOG_POSITIVE_CLICK
      = "rating_dialog_positive";
  public static final String EVENT_BEG_FOR_RATING_DIALOG_NEGATIVE_CLICK
      = "rating_dialog_negative";
  public static final String EVENT_REWIND_DIALOG_PLAY_CLICK
      = "rewind_dialog_play_click";
  public static final String EVENT_REWIND_DIALOG_REWIND_CLICK
      = "rewind_dialog_rewind_click";
  public static final String EVENT_QUALITY_CHOICE_DIALOG_SELECTION
      = "quality_dialog_selection";
  public static final String EVENT_CHANNEL_CHOICE_DIALOG_SELECTION
      = "channel_dialog_selection";
  public static final String EVENT_SAMPLE_RATE_CHOICE_DIALOG_SELECTION
      = "sample_rate_dialog_selection";

  public static final String PARAM_SELECTION = "selection_index";
  public static final String PARAM_CANCELLED = "is_cancelled";

  /**
   * Logs the event with no parameters; the context is used only to reach Globals.
   */
  public static void logButtonClick(Context context, String event) {
    Globals globals = Globals.getInstance(context);
    FAnalytics analytics = globals.getFAnalytics();
    analytics.logEvent(event);
  }

  public static void logButtonClick(Context context, String event,
                                    Bundle params) {
    Globals globals = Globals.getInstance(context);
    FAnalytics analytics = globals.getFAnalytics();
    analytics.logEvent(event, params);
  }

  /**
   * Stores the selection under selection_index, so choosing the item passed as 2 logs the event
   * with selection_index=2. Whether indexes start at zero is up to the caller.
   */
  public static void logSelection(Context context,
                                  String event, int selection) {
    Bundle params = new Bundle(1);
    params.putInt(PARAM_SELECTION, selection);
    Globals globals = Globals.getInstance(context);
    FAnalytics analytics = globals.getFAnalytics();
    analytics.logEvent(event, params);
  }

  /**
   * Always stores is_cancelled=true, so a cancel logged under a dialog's event name is told apart
   * from a selection by this key rather than by selection_index.
   */
  public static void logCancel(Context context, String event) {
    Bundle params = new Bundle(1);
    params.putBoolean(PARAM_CANCELLED, true);
    Globals globals = Globals.getInstance(context);
    FAnalytics analytics = globals.getFAnalytics();
    analytics.logEvent(event, params);
  }
}
