package ixlevel.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import ixlevel.utils.log.L;

public final class ActivityUtils {

  private ActivityUtils() {
  }

  /**
   * Starts the activity; when no app can handle the intent, nothing happens.
   */
  public static void startActivitySafe(Activity activity, Intent intent) {
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      L.e(ActivityUtils.class, "no activity for " + intent);
    }
  }

  /**
   * Opens the system settings page of this app, where the user can grant permissions.
   */
  public static void startInstalledAppDetailsActivity(Activity activity) {
    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.getPackageName(), null));
    startActivitySafe(activity, intent);
  }
}
