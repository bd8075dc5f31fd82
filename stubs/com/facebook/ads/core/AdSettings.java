// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.core;

import android.content.Context;

public class AdSettings {

    public static void update(final Context context) {
    }
}
