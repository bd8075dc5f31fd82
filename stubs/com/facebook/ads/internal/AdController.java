// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.AdSize;
import com.facebook.ads.core.AdError;
import com.facebook.ads.core.AdRequest;
import com.facebook.ads.internal.request.AdPlacementType;
import com.facebook.ads.request.AdLoader;
import com.facebook.ads.request.AdsResponse;

/**
 * Runs each load through AdLoader and hands its outcome to the listener on the main looper.
 */
public class AdController implements AdLoader.AdLoadListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final AdLoader adLoader;
    private AdControllerListener listener;

    public AdController(final Context context, final String placementId, final InternalAdSize internalAdSize,
                        final AdPlacementType placementType, final AdSize adSize, final AdCategory adCategory,
                        final int adCount, final boolean preload) {
        this.placementId = placementId;
        adLoader = new AdLoader(context);
        adLoader.setListener(this);
    }

    public void setListener(final AdControllerListener listener) {
        this.listener = listener;
    }

    public void loadAd(final String adJson) {
        adLoader.loadAd(new AdRequest(placementId, adJson));
    }

    public void reloadAd(final String adJson) {
        loadAd(adJson);
    }

    @Override
    public void deliverAds(final AdsResponse adsResponse) {
        // No ad adapter here can show the ads, so nothing is presented.
    }

    @Override
    public void deliverError(final AdError adError) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(new AdErrorInfo(adError));
                }
            }
        });
    }

    public void handleAdapterLoaded() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        adLoader.setListener(null);
        adLoader.cancel();
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
