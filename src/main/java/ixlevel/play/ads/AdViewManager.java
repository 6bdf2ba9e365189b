package ixlevel.play.ads;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

/**
 * Places one ad in a container and passes the host's life cycle on to it. When ads are not
 * enabled every call does nothing.
 */
public interface AdViewManager {

  /**
   * Puts the ad into the container, moving it there if it sits in another one.
   */
  void maybeCreateAd(@NonNull ViewGroup container);

  void maybeLoadAd();

  void onPause();

  void onResume();

  /**
   * Removes the ad for good. It is safe to call more than once.
   */
  void destroy();

  boolean isEnabled();
}
