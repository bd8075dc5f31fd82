// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.core.net.http;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    private final Map<String, String> params = new HashMap<>();

    public void addParams(final Map<String, String> params) {
        this.params.putAll(params);
    }
}
