// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.core.net.http;

public class NetworkException extends Exception {

    private final HttpResponse response;

    public NetworkException(final String message, final HttpResponse response) {
        super(message);
        this.response = response;
    }

    public HttpResponse getResponse() {
        return response;
    }
}
