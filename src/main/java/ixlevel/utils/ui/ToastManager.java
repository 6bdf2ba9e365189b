/*
 * Keeps the last toast in a single shared instance, and each show cancels that toast before making
 * and showing the new one. The three public methods differ only in where the text comes from and
 * in the duration. The toast field has no locking, so calls belong on the main thread.
 */
package ixlevel.utils.ui;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new toast replaces the one still showing. Call on the main thread.
 */
public final class ToastManager {
  private static final ToastManager instance = new ToastManager();
  private Toast toast;

  private ToastManager() {
  }

  public static ToastManager getInstance() {
    return instance;
  }

  public void showShortToast(Context context, @StringRes int message) {
    show(context, context.getString(message), Toast.LENGTH_SHORT);
  }

  public void showLongToast(Context context, @StringRes int message) {
    show(context, context.getString(message), Toast.LENGTH_LONG);
  }

  public void showLongToast(Context context, String message) {
    show(context, message, Toast.LENGTH_LONG);
  }

  private void show(Context context, String message, int duration) {
    if (toast != null) {
      toast.cancel();
    }
    // The application context is used so that the stored toast does not hold on to an activity.
    toast = Toast.makeText(context.getApplicationContext(), message, duration);
    toast.show();
  }
}
