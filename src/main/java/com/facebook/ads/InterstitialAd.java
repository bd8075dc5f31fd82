/*
 * Interstitial ad that holds an optional AdController; destroy releases it when present and clears
 * the field, so repeated calls do nothing.
 */
package com.facebook.ads;

import android.content.Context;

import com.facebook.ads.internal.AdCategory;
import com.facebook.ads.internal.AdController;

public class InterstitialAd implements Ad {
    private AdController adController;

    static {
        AdCategory adType = AdCategory.ADS;
    }

    public InterstitialAd(Context context, String placementId) {

    }

    public void setAdListener(final InterstitialAdListener adListener) {
    }

    public void destroy() {
        if (adController != null) {
            adController.destroy();
            adController = null;
        }
    }
}
