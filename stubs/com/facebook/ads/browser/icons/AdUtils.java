// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.browser.icons;

import com.facebook.ads.core.AdRequest;

public class AdUtils {

    public static void store(final int cacheSetting, final AdRequest request) {
    }

    public static void store(final String response, final AdRequest request) {
    }

    public static void onRequestFinished(final AdRequest request) {
    }

    public static boolean isRequestBlocked(final AdRequest request) {
        return false;
    }

    public static String getStoredResponse(final AdRequest request) {
        return null;
    }
}
