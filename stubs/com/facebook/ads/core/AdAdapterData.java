// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.core;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdAdapterData {

    public AdAdapterData(final String adapter, final JSONObject data, final JSONArray trackers) {
    }
}
