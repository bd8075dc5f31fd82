// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.browser.icons;

import android.content.Context;

public class CacheInitializer {

    public static void initialize(final Context context) {
    }
}
