package com.crashlytics.android.core;

import android.util.Log;

/**
 * Stand-in for CrashlyticsCore of Fabric Crashlytics: logs what would be reported.
 */
public class CrashlyticsCore {
  public void logException(Throwable throwable) {
    Log.e("Crashlytics", "Non-fatal exception", throwable);
  }
}
