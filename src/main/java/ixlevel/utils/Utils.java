package ixlevel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

public final class Utils {
  public static final int SDK_INT = Build.VERSION.SDK_INT;
  /**
   * Describes the device, for error reports.
   */
  public static final String DEVICE = Build.MANUFACTURER + " " + Build.MODEL + " (Android "
          + Build.VERSION.RELEASE + ", API " + SDK_INT + ")";

  private Utils() {
  }

  /**
   * The sign of a - b: -1, 0 or 1.
   */
  public static int signum(long a, long b) {
    return a < b ? -1 : (a == b ? 0 : 1);
  }

  public static int getScreenHeight(Activity activity) {
    final DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics.heightPixels;
  }

  public static int convertDpToPixel(Context context, int dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Asks the media scanner to scan the given files, so that new, renamed or deleted files show in
   * the MediaStore. It can be called from any thread.
   */
  public static void updateMediaStore(Context context, String[] paths) {
    MediaScannerConnection.scanFile(context, paths, null, null);
  }

  /**
   * Opens a mail app with a feedback message about this app.
   */
  public static void sendFeedback(Activity activity) {
    final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getApplicationInfo()
            .loadLabel(activity.getPackageManager()) + " feedback (" + DEVICE + ")");
    ActivityUtils.startActivitySafe(activity, intent);
  }
}
