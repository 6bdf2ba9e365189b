/*
 * Exposes two boolean feature flags backed by Firebase Remote Config, with local defaults taken
 * from an XML resource. getInstance lazily builds a single instance, which turns developer mode
 * off, applies the defaults and starts one fetch. The getters return defaults or earlier activated
 * values until that fetch succeeds and is activated.
 */
package ixlevel.remoteconfig;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.concurrent.TimeUnit;

import ixlevel.media.audiorecorder.R;

public final class RemoteConfig {

  private final static String SHOW_LAST_RECORDING_KEY = "show_last_recording";
  private final static String USE_MIC_ICON_FOR_RECORDING = "use_mic_icon_for_recording";


  private final FirebaseRemoteConfig firebaseRemoteConfig;

  private static RemoteConfig remoteConfig;

  private RemoteConfig() {
    firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    firebaseRemoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder()
      .setDeveloperModeEnabled(false)
      .build());
    firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
    fetchConfig();
  }

  private void fetchConfig() {
    // Six hours, which is 21600 seconds; a fetch within that window can be served from the cache.
    long cacheExpiration = TimeUnit.HOURS.toSeconds(6);
    FirebaseRemoteConfigInfo configInfo = firebaseRemoteConfig.getInfo();
    if (configInfo.getConfigSettings().isDeveloperModeEnabled()) {
      // Zero bypasses the cache so that every fetch reaches the server.
      cacheExpiration = 0;
    }
    firebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
      @Override
      public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
          // Activation makes the fetched values visible to getBoolean; without it the getters keep
          // returning the defaults or earlier activated values.
          firebaseRemoteConfig.activateFetched();
        }
      }
    });
  }

  /**
   * Synchronized so that concurrent first calls build only one instance and start only one fetch.
   */
  public synchronized static RemoteConfig getInstance() {
    if (remoteConfig == null) {
      remoteConfig = new RemoteConfig();
    }
    return remoteConfig;
  }

  public boolean showLastRecording() {
    return firebaseRemoteConfig.getBoolean(SHOW_LAST_RECORDING_KEY);
  }

  public boolean useMicIconForRecording() {
    return firebaseRemoteConfig.getBoolean(USE_MIC_ICON_FOR_RECORDING);
  }
}
