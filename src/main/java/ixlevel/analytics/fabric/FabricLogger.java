/*
 * Starts Fabric with Crashlytics through a lazily created singleton guarded by a class lock, and
 * forwards caught exceptions to the Crashlytics core for reporting.
 */
package ixlevel.analytics.fabric;

import android.content.Context;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public final class FabricLogger {
  private static FabricLogger instance;

  private FabricLogger(@NonNull Context context) {
    Fabric.with(context, new Crashlytics());
  }

  /**
   * Only the first caller's context reaches Fabric.with; every later call returns that same
   * instance and ignores its context.
   */
  public static FabricLogger fabricLogger(@NonNull Context context) {
    synchronized (FabricLogger.class) {
      if (instance == null) {
        instance = new FabricLogger(context);
      }
      return instance;
    }
  }

  public void logException(@NonNull Exception e) {
    Crashlytics.getInstance().core.logException(e);
  }
}
