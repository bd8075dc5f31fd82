/*
 * Banner view that shows an ad loaded by an AdController built from the placement id and size. The
 * controller reports back through a listener installed in the constructor: a loaded view replaces
 * this layout's children and, if it is a BannerView, is sized to the AdSize, while clicks, errors
 * and impressions go to the optional AdListener. loadAd runs through fetchAd. Window visibility
 * resumes or pauses the controller. destroy drops the controller, and later loads, visibility
 * changes and adapter callbacks then do nothing.
 */
package com.facebook.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.AdCategory;
import com.facebook.ads.internal.AdController;
import com.facebook.ads.internal.AdControllerListener;
import com.facebook.ads.internal.AdErrorInfo;
import com.facebook.ads.internal.InternalAdSize;
import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.request.AdPlacementType;
import com.facebook.ads.internal.util.AdSizeUtils;
import com.facebook.ads.internal.view.BannerView;

public class AdView extends RelativeLayout implements Ad {

    private static final AdCategory adType = AdCategory.ADS;
    private AdListener adListener;

    private View adContentView;
    private final AdSize adSize;
    private final String placementId;
    private final DisplayMetrics displayMetrics;
    private AdController adController;
    /**
     * Volatile so a load started on one thread is seen by calls from another, deciding between
     * loadAd and reloadAd.
     */
    private volatile boolean adRequested;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);

        // Identity comparison: only the INVALID_SIZE constant itself is rejected; a separately
        // built AdSize(0, 0) passes because equals is not used here.
        if (adSize == null || adSize == AdSize.INVALID_SIZE) {
            throw new IllegalArgumentException("adSize");
        }

        // Cached for sizing the content view both when an ad loads and on every configuration
        // change.
        this.displayMetrics = getContext().getResources().getDisplayMetrics();
        this.adSize = adSize;
        this.placementId = placementId;

        final InternalAdSize internalAdSize = AdSizeUtils.toInternalAdSize(adSize);
        // Built only here; destroy nulls it and nothing rebuilds it, so a destroyed AdView cannot
        // load again.
        adController = new AdController(context, placementId, internalAdSize, AdPlacementType.BANNER, adSize, adType, 1, false);
        adController.setListener(new AdControllerListener() {
            @Override
            public void onAdClicked() {
                if (adListener != null) {
                    adListener.onAdClicked(AdView.this);
                }
            }

            @Override
            public void onAdViewLoaded(View view) {
                if (view == null) {
                    throw new IllegalStateException("Cannot present null view");
                }

                adContentView = view;
                // Clearing first makes a reload replace the previous ad view instead of adding a
                // second child.
                removeAllViews();
                addView(adContentView);
                // Banner views are laid out to the requested ad size
                if (adContentView instanceof BannerView) {
                    AdSizeUtils.applyAdSize(displayMetrics, adContentView, adSize);
                }

                if (adListener != null) {
                    adListener.onAdLoaded(AdView.this);
                }
            }

            @Override
            public void onAdapterLoaded(AdAdapter adAdapter) {
                // The null check covers adapter callbacks that arrive after destroy has cleared
                // the controller.
                if (adController != null) {
                    adController.handleAdapterLoaded();
                }
            }

            @Override
            public void onError(AdErrorInfo error) {
                if (adListener != null) {
                    // The internal error info is unwrapped so listeners receive the public AdError
                    // type.
                    adListener.onError(AdView.this, error.getAdError());
                }
            }

            @Override
            public void onImpression() {
                if (adListener != null) {
                    adListener.onLoggingImpression(AdView.this);
                }
            }
        });
    }

    /**
     * To be called when the {@link #AdView} is no longer being used. It will free up resources and cleanup explicitly.
     */
    public void destroy() {

        if (adController != null) {
            adController.destroy();
            adController = null;
        }

        removeAllViews();
        adContentView = null;
    }

    /**
     * Starts loading the ad in this banner ad view object, an instance of {@link AdView}.
     */
    public void loadAd() {
        fetchAd(null);
    }

    /**
     * Get the placement id associated with this object.
     */
    public String getPlacementId() {
        return placementId;
    }

    private void fetchAd(String adJson) {
        // The first call loads and later calls reload; a destroyed view loads nothing.
        if (!adRequested && adController != null) {
            adController.loadAd(adJson);
            adRequested = true;
        } else if (adController != null) {
            adController.reloadAd(adJson);
        }
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (adContentView != null) {
            // Runs only once an ad view has loaded; it reapplies the same AdSize with the cached
            // display metrics so the ad follows layout changes such as rotation.
            AdSizeUtils.applyAdSize(displayMetrics, adContentView, adSize);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (adController == null) {
            return;
        }

        // INVISIBLE matches neither branch, so the controller keeps its current state; only
        // VISIBLE resumes and only GONE pauses.
        if (visibility == VISIBLE) {
            adController.resume();
        } else if (visibility == GONE) {
            adController.pause();
        }
    }

    /**
     * Callbacks read this field when they fire, so the listener can be set or replaced at any
     * time, and null silences them.
     */
    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

}
