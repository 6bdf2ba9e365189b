package ixlevel.play.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A banner ad. The container is hidden while ads are not enabled and after destroy.
 */
public final class BannerAdViewManager implements AdViewManager {

  @NonNull private final Context context;
  private final boolean enabled;
  @NonNull private final String adUnitId;

  private AdView adView;
  private ViewGroup container;
  private boolean loaded;
  private boolean destroyed;

  private BannerAdViewManager(@NonNull Context context, boolean enabled, @NonNull String adUnitId) {
    this.context = context;
    this.enabled = enabled;
    this.adUnitId = adUnitId;
  }

  @NonNull
  public static BannerAdViewManager adViewManager(@NonNull Context context, boolean enabled,
      @NonNull String adUnitId) {
    return new BannerAdViewManager(context, enabled, adUnitId);
  }

  @Override
  public void maybeCreateAd(@NonNull ViewGroup container) {
    if (!enabled || destroyed) {
      container.setVisibility(View.GONE);
      return;
    }

    if (adView == null) {
      adView = new AdView(context);
      adView.setAdSize(AdSize.BANNER);
      adView.setAdUnitId(adUnitId);
    } else if (adView.getParent() != null) {
      // The list may create its ad row again; the one ad moves to the new row.
      ((ViewGroup) adView.getParent()).removeView(adView);
    }
    container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    container.setVisibility(View.VISIBLE);
    this.container = container;
  }

  @Override
  public void maybeLoadAd() {
    if (adView != null && !loaded) {
      loaded = true;
      adView.loadAd(new AdRequest.Builder().build());
    }
  }

  @Override
  public void onPause() {
    if (adView != null) {
      adView.pause();
    }
  }

  @Override
  public void onResume() {
    if (adView != null) {
      adView.resume();
    }
  }

  @Override
  public void destroy() {
    destroyed = true;
    if (adView != null) {
      if (adView.getParent() != null) {
        ((ViewGroup) adView.getParent()).removeView(adView);
      }
      adView.destroy();
      adView = null;
    }
    if (container != null) {
      container.setVisibility(View.GONE);
      container = null;
    }
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }
}
