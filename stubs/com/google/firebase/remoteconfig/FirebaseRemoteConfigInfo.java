package com.google.firebase.remoteconfig;

/**
 * Stand-in for FirebaseRemoteConfigInfo of Firebase Remote Config: the settings in force.
 */
public class FirebaseRemoteConfigInfo {
  private final FirebaseRemoteConfigSettings configSettings;

  FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings configSettings) {
    this.configSettings = configSettings;
  }

  public FirebaseRemoteConfigSettings getConfigSettings() {
    return configSettings;
  }
}
