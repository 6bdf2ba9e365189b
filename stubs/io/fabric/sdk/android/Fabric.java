package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (io.fabric.sdk.android), the kit loader of Fabric Crashlytics. No Fabric
 * service is here: with starts the given kits, which log on the device.
 */
public class Fabric {
  private static Fabric instance;

  private Fabric() {
  }

  public static synchronized Fabric with(Context context, Kit... kits) {
    if (instance == null) {
      instance = new Fabric();
      for (Kit kit : kits) {
        kit.onStart(context.getApplicationContext());
        Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
      }
    }
    return instance;
  }
}
