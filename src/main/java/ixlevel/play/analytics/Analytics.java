package ixlevel.play.analytics;

import android.content.Context;
import android.support.annotation.XmlRes;

/**
 * App tracker of the play library: one per process.
 */
public final class Analytics {
  private static Analytics instance;

  private Analytics() {
  }

  /**
   * Later calls return the same instance.
   */
  public static synchronized Analytics getInstance(Context appContext, boolean enabled,
                                                   @XmlRes int trackerConfigResId) {
    if (instance == null) {
      instance = new Analytics();
    }
    return instance;
  }
}
