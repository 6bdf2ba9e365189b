/*
 * Shows the preference screen built from R.xml.preferences; startActivity is the one entry point
 * other screens use to open it.
 */
package ixlevel.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;

import ixlevel.media.audiorecorder.R;

/**
 * Settings screen. The preferences write straight to the default SharedPreferences that P reads.
 */
public final class SettingsActivity extends PreferenceActivity {

  public static void startActivity(@NonNull Context context) {
    context.startActivity(new Intent(context, SettingsActivity.class));
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // addPreferencesFromResource is deprecated on PreferenceActivity, which is why onCreate
    // suppresses the warning.
    addPreferencesFromResource(R.xml.preferences);
  }
}
