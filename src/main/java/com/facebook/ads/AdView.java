/*
 * Hosts a banner ad inside a RelativeLayout. The constructor builds a DisplayAdController for a
 * banner placement and gives it a listener that passes its events on to the AdListener from
 * setAdListener. After loadAd, the controller's onAdLoaded starts the adapter. Its onAdViewReady
 * then puts the delivered view in as the only child, sizes it when it is a BannerAdView, and only
 * then reports onAdLoaded. Window visibility pauses and resumes the controller, configuration
 * changes lay the ad view out again, and destroy releases the controller.
 */
package com.facebook.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.AdControllerError;
import com.facebook.ads.internal.AdControllerListener;
import com.facebook.ads.internal.AdRequestType;
import com.facebook.ads.internal.DisplayAdController;
import com.facebook.ads.internal.InternalAdSize;
import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.server.AdPlacementType;
import com.facebook.ads.internal.util.AdSizeUtil;
import com.facebook.ads.internal.view.BannerAdView;

public class AdView extends RelativeLayout implements Ad {
  private static final AdRequestType REQUEST_TYPE = AdRequestType.ADS;

  private final AdSize adSize;
  private final String placementId;

  private final DisplayMetrics displayMetrics;

  private DisplayAdController controller;
  private AdListener adListener;

  private View adView;

  /**
   * Set only after the first controller.loadAd, and it tells loadAd whether to load or reload.
   */
  private volatile boolean loadStarted;

  public AdView(Context context, String placementId, AdSize adSize) {
    super(context);

    // A null size or AdSize.INTERSTITIAL is rejected before any other state is created.
    if (adSize == null || adSize == AdSize.INTERSTITIAL) {
      throw new IllegalArgumentException("adSize");
    }

    displayMetrics = getContext().getResources().getDisplayMetrics();

    this.adSize = adSize;
    this.placementId = placementId;

    InternalAdSize internalAdSize = AdSizeUtil.toInternalAdSize(adSize);

    this.controller = new DisplayAdController(context, placementId, internalAdSize, AdPlacementType.BANNER, adSize, REQUEST_TYPE, 1, false);
    // Each callback reads adListener when it fires, so a listener set after construction still
    // gets events, and with no listener they are dropped.
    this.controller.setListener(new AdControllerListener() {
      public void onAdClicked() {
        if (AdView.this.adListener != null) {
          AdView.this.adListener.onAdClicked(AdView.this);
        }
      }

      public void onAdViewReady(View view) {
        if (view == null) {
          // The view becomes this layout's child, so a null view cannot be presented.
          throw new IllegalStateException("Cannot present null view");
        }

        AdView.this.adView = view;
        // Clearing first keeps at most one ad view as a child, so a reload replaces the previous
        // ad instead of stacking it.
        AdView.this.removeAllViews();
        AdView.this.addView(AdView.this.adView);

        // Only a BannerAdView is sized from the display metrics and the requested AdSize, while
        // other views keep their own layout parameters.
        if (AdView.this.adView instanceof BannerAdView) {
          AdSizeUtil.layoutAdView(AdView.this.displayMetrics, AdView.this.adView, AdView.this.adSize);
        }

        // The listener's onAdLoaded fires here, once the view is attached, not when the controller
        // reports its own onAdLoaded.
        if (AdView.this.adListener != null) {
          AdView.this.adListener.onAdLoaded(AdView.this);
        }
      }

      public void onAdLoaded(AdAdapter adapter) {
        // controller may already be null after destroy(), so it is checked before use.
        if (AdView.this.controller != null) {
          AdView.this.controller.startAdapter();
        }
      }

      public void onError(AdControllerError error) {
        if (AdView.this.adListener != null) {
          // The controller's error is converted with getAdError before it reaches the public
          // listener.
          AdView.this.adListener.onError(AdView.this, error.getAdError());
        }
      }

      public void onLoggingImpression() {
        if (AdView.this.adListener != null) {
          AdView.this.adListener.onLoggingImpression(AdView.this);
        }
      }
    });
  }

  public void loadAd() {
    // The first call loads, every later call reloads. After destroy() released the controller,
    // nothing runs.
    if (!loadStarted && controller != null) {
      controller.loadAd();
      loadStarted = true;
    } else if (controller != null) {
      controller.reloadAd();
    }
  }

  /**
   * Because controller is set to null, a second call skips the release and only clears views.
   */
  public void destroy() {
    if (this.controller != null) {
      this.controller.destroy();
      this.controller = null;
    }

    removeAllViews();

    // With adView null, onConfigurationChanged no longer lays out a removed view.
    this.adView = null;
  }

  public String getPlacementId() {
    return placementId;
  }

  protected void onConfigurationChanged(Configuration newConfiguration) {
    super.onConfigurationChanged(newConfiguration);

    // Nothing is sized until an ad view has been delivered, and nothing after destroy.
    if (adView != null) {
      AdSizeUtil.layoutAdView(displayMetrics, adView, adSize);
    }
  }

  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);

    if (controller != null) {
        // Only VISIBLE and GONE reach the controller. INVISIBLE is ignored.
        if (visibility == View.VISIBLE) {
            controller.resume();
        } else if (visibility == View.GONE) {
            controller.pause();
        }
    }
  }

  /**
   * This can be called at any time, and null silences every callback.
   */
  public void setAdListener(AdListener listener) {
    this.adListener = listener;
  }
}
