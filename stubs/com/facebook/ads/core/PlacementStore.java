// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.core;

import android.content.Context;

public class PlacementStore {

    public PlacementStore(final Context context) {
    }

    public void save(final String featureConfig) {
    }
}
