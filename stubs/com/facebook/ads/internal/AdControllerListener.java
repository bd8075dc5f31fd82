// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.internal;

import android.view.View;

import com.facebook.ads.internal.adapters.AdAdapter;

public interface AdControllerListener {

    void onAdClicked();

    void onAdViewLoaded(View view);

    void onAdapterLoaded(AdAdapter adAdapter);

    void onError(AdErrorInfo error);

    void onImpression();
}
