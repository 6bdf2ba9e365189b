package com.crashlytics.android;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics of Fabric Crashlytics (com.crashlytics.android). No crash-report
 * server is here: once Fabric has started it, getInstance gives it, and its core logs.
 */
public class Crashlytics extends Kit {
  private static Crashlytics instance;

  public final CrashlyticsCore core = new CrashlyticsCore();

  /** Null until Fabric.with has started a Crashlytics. */
  public static Crashlytics getInstance() {
    return instance;
  }

  @Override protected void onStart(Context context) {
    instance = this;
  }
}
