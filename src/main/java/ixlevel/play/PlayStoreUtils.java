package ixlevel.play;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * Google Play helpers: whether Play services are on the device, and the app's store page.
 */
public final class PlayStoreUtils {
  private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

  private PlayStoreUtils() {
  }

  /**
   * True when the Play services package is installed.
   */
  public static boolean isGooglePlayServiceAvail(@NonNull Context context) {
    try {
      context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Opens this app's page in the Play Store app, or on the web when no store app is there.
   */
  public static void gotoPlayPage(@NonNull Context context) {
    final String packageName = context.getPackageName();
    try {
      context.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=" + packageName)));
    } catch (ActivityNotFoundException e) {
      context.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }
  }
}
