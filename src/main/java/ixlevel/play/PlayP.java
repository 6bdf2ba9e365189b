package ixlevel.play;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

/**
 * Play store values kept in the default preferences: the localised price of the premium item.
 */
public final class PlayP {
  private static final String KEY_PREMIUM_PRICE = "premium_price";

  private PlayP() {
  }

  public static void setPremiumPrice(@NonNull Context context, String price) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(KEY_PREMIUM_PRICE, price).apply();
  }

  /**
   * Empty until the billing inventory has reported a price.
   */
  public static String getPremiumPrice(@NonNull Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PREMIUM_PRICE, "");
  }
}
