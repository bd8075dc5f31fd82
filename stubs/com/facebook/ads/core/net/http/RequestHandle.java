// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.core.net.http;

public class RequestHandle {

    public HttpRequest newRequest() {
        return new HttpRequest();
    }

    /**
     * There is no ad server here: every request fails at once with a network error and no
     * response, and no network call is made.
     */
    public void send(final String userAgent, final HttpRequest request, final HttpCallback callback) {
        callback.onError(new NetworkException("No ad server", null));
    }

    public void cancelRequests(final int flags) {
    }

    public void clearRequests(final int flags) {
    }
}
