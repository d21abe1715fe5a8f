package com.zaldezo.selfiecamera.ads;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.zaldezo.apps.AdConfig;
import com.zaldezo.apps.DensityUtil;

/**
 * The banner ad at the bottom of an activity's content view: 90 dp high on tablets, 50 dp
 * otherwise.
 */
public class AdManager implements AdListener {

    private static final String PLACEMENT_ID = "selfiecamera_banner";

    private final Activity activity;
    private AdView adView;
    private boolean adLoaded;
    /**
     * Remembered so that a banner created later starts with the current visibility.
     */
    private boolean shown = true;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Loads a banner when none is held, placing the banner view on first use.
     */
    public void scheduleCheck() {
        // Once loaded, the banner is kept and not reloaded. onError clears the flag so a later
        // call retries.
        if (adLoaded) {
            return;
        }
        if (adView == null) {
            boolean large = AdConfig.useLargeBanner(activity);
            adView = new AdView(activity, PLACEMENT_ID,
                    large ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
            adView.setAdListener(this);
            // The view is created only once, then reused for retries until releaseAds.
            adView.setVisibility(shown ? View.VISIBLE : View.GONE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtil.dpToPx(activity, large ? 90 : 50),
                    Gravity.BOTTOM);
            // The content view is a FrameLayout, so Gravity.BOTTOM pins the banner over the bottom
            // of the screen's content.
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(adView, params);
        }
        // The first call on a view loads and each later call reloads.
        adView.loadAd();
    }

    /**
     * True when a banner ad was loaded and is held.
     */
    public boolean hasAd() {
        return adLoaded;
    }

    public void showAds() {
        shown = true;
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    public void hideAds() {
        shown = false;
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Destroys the banner and removes its view; the next scheduleCheck makes a new one.
     */
    public void releaseAds() {
        if (adView != null) {
            // The view was added to the content view in scheduleCheck, so it has a parent here.
            adView.destroy();
            ((ViewGroup) adView.getParent()).removeView(adView);
            adView = null;
        }
        // Cleared so the next scheduleCheck builds and loads a new banner.
        adLoaded = false;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        adLoaded = true;
    }

    @Override
    public void onError(Ad ad, AdError error) {
        adLoaded = false;
        Log.d("AdManager", "No banner: " + error.getErrorCode() + " " + error.getErrorMessage());
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
}
