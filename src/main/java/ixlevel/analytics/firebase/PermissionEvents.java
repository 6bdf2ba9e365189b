/*
 * Holds permission-flow event and parameter names, plus static helpers that each log one event on
 * a FAnalytics passed in by the caller. Unlike DialogEvents, no Context or Globals lookup happens
 * here, so the caller must already hold the analytics object. Helpers that carry a detail wrap it
 * in a single-entry Bundle, while the dialog button helper sends no parameters and picks its event
 * name from a flag.
 */
package ixlevel.analytics.firebase;

import android.os.Bundle;

public final class PermissionEvents {
  public static final String EVENT_PERMISSION_RATIONAL_TOAST
      = "show_permission_denied_toast";
  /**
   * Both the toast event and the rationale-dialog event use this key, so the same key holds the
   * rationale text in both.
   */
  public static final String PARAM_RATIONALE_CONTENT = "rationale";

  public static final String EVENT_SYSTEM_PERMISSION_REQUEST
      = "request_permission_by_framework";
  public static final String PARAM_PERMISSION_SIZE = "number_of_permissions";

  public static final String EVENT_PERMISSION_DENIED
      = "permission_denied";
  public static final String EVENT_PERMISSION_GRANTED
      = "permission_granted";
  /**
   * The denied and granted events share this key, and the permission string is logged exactly as
   * the caller gives it.
   */
  public static final String PARAM_PERMISSION_NAME = "permission_name";

  public static final String EVENT_PERMISSION_RATIONALE_DIALOG
      = "permission_rationale_dialog";
  public static final String EVENT_PERMISSION_RATIONALE_DIALOG_YES_CLICK
      = "permission_dialog_yes";
  public static final String EVENT_PERMISSION_RATIONALE_DIALOG_NO_CLICK
      = "permission_dialog_no";

  public static void logPermissionDeniedToastShown(FAnalytics analytics,
                                                   String rationale) {
    Bundle params = new Bundle(1);
    params.putString(PARAM_RATIONALE_CONTENT, rationale);
    analytics.logEvent(EVENT_PERMISSION_RATIONAL_TOAST, params);
  }

  /**
   * size is the number of permissions in one framework request, so asking for two permissions
   * together logs number_of_permissions=2.
   */
  public static void logFrameworkRequestPermission(FAnalytics analytics,
                                                   int size) {
    Bundle params = new Bundle(1);
    params.putInt(PARAM_PERMISSION_SIZE, size);
    analytics.logEvent(EVENT_SYSTEM_PERMISSION_REQUEST, params);
  }

  public static void logPermissionDenied(FAnalytics analytics,
                                         String permission) {
    Bundle params = new Bundle(1);
    params.putString(PARAM_PERMISSION_NAME, permission);
    analytics.logEvent(EVENT_PERMISSION_DENIED, params);
  }

  public static void logPermissionGranted(FAnalytics analytics,
                                          String permission) {
    Bundle params = new Bundle(1);
    params.putString(PARAM_PERMISSION_NAME, permission);
    analytics.logEvent(EVENT_PERMISSION_GRANTED, params);
  }

  public static void logPermissionRationaleDialogShown(final FAnalytics analytics,
                                                       final String rationale) {
    final Bundle params = new Bundle(1);
    params.putString(PARAM_RATIONALE_CONTENT, rationale);
    analytics.logEvent(EVENT_PERMISSION_RATIONALE_DIALOG, params);
  }

  /**
   * true logs permission_dialog_yes and false logs permission_dialog_no; neither event carries
   * parameters.
   */
  public static void logPermissionDialogButtonClick(final FAnalytics analytics,
                                                    final boolean yes) {
    analytics.logEvent(yes ? EVENT_PERMISSION_RATIONALE_DIALOG_YES_CLICK
        : EVENT_PERMISSION_RATIONALE_DIALOG_NO_CLICK);
  }
}
