// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.core;

public class AdError {

    private final String message;

    public AdError(final AdErrorType type, final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
