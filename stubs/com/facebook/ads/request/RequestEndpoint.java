// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.request;

public class RequestEndpoint {

    /**
     * The user agent sent with ad requests.
     */
    public static String get() {
        return System.getProperty("http.agent");
    }
}
