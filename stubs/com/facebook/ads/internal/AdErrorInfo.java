// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.internal;

import com.facebook.ads.AdError;

public class AdErrorInfo {

    private final com.facebook.ads.core.AdError error;

    public AdErrorInfo(final com.facebook.ads.core.AdError error) {
        this.error = error;
    }

    public AdError getAdError() {
        return new AdError(error.getMessage());
    }
}
