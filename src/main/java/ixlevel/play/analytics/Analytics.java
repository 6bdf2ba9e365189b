package ixlevel.play.analytics;

import android.content.Context;
import android.support.annotation.XmlRes;

/**
 * App tracker of the play library: one per process, set up from a tracker configuration xml.
 */
public final class Analytics {
  private static Analytics instance;

  private final Context appContext;
  private final boolean enabled;
  @XmlRes private final int trackerConfigResId;

  private Analytics(Context appContext, boolean enabled, @XmlRes int trackerConfigResId) {
    this.appContext = appContext;
    this.enabled = enabled;
    this.trackerConfigResId = trackerConfigResId;
  }

  /**
   * The first call's arguments win; later calls return the same instance.
   */
  public static synchronized Analytics getInstance(Context appContext, boolean enabled,
                                                   @XmlRes int trackerConfigResId) {
    if (instance == null) {
      instance = new Analytics(appContext, enabled, trackerConfigResId);
    }
    return instance;
  }
}
