/*
 * Turns an optional exception into one long toast: nothing for null, an I/O error message for an
 * IOException, and a generic error title for any other exception.
 */
package ixlevel.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import ixlevel.media.audiorecorder.R;
import ixlevel.utils.ui.ToastManager;

public class Utils {
  public static void maybeShowError(@Nullable Exception e, @NonNull Context context) {
    if (e != null) {
      if (e instanceof IOException) {
        ToastManager.getInstance().showLongToast(context, R.string.error_io);
      } else {
        ToastManager.getInstance().showLongToast(context, ixlevel.play.R.string.error_title);
      }
    }
  }
}
