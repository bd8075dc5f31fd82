// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.core;

import org.json.JSONObject;

public class PlacementDefinition {

    public static PlacementDefinition fromJson(final JSONObject json) {
        return new PlacementDefinition();
    }

    public int getCacheSetting() {
        return 0;
    }

    public boolean isCacheable() {
        return false;
    }
}
