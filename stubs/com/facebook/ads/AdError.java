// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads;

public class AdError {

    private final String errorMessage;

    public AdError(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
