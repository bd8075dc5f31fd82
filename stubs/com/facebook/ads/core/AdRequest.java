// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.core;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {

    public static class PreloadedData {

        private final String data;

        PreloadedData(final String data) {
            this.data = data;
        }

        public boolean hasData() {
            return data != null;
        }

        public String getData() {
            return data;
        }
    }

    public String connectionSettings;
    private final String placementId;
    private final PreloadedData preloadedData;

    public AdRequest(final String placementId, final String adJson) {
        this.placementId = placementId;
        this.preloadedData = new PreloadedData(adJson);
    }

    public PreloadedData getPreloadedData() {
        return preloadedData;
    }

    public Map<String, String> getExtras() {
        Map<String, String> extras = new HashMap<>();
        extras.put("placement_id", placementId);
        return extras;
    }
}
