/*
 * Loads ads for an AdRequest from a stored response, from preloaded data, or by a network call run
 * on a shared cached thread pool, and reports ads or an AdError to the listener. These paths meet
 * in handleResponse or deliverError. handleResponse parses the JSON with ResponseParser, saves
 * placement config and cache settings, then routes by response type. Each delivery calls cancel,
 * and loadAd cancels any pending request before starting, so a loader tracks one request at a
 * time.
 */
package com.facebook.ads.request;

import android.content.Context;

import com.facebook.ads.core.AdError;
import com.facebook.ads.core.AdErrorType;
import com.facebook.ads.core.AdRequest;
import com.facebook.ads.core.AdSettings;
import com.facebook.ads.core.PlacementData;
import com.facebook.ads.core.PlacementStore;
import com.facebook.ads.core.net.http.HttpCallback;
import com.facebook.ads.core.net.http.HttpRequest;
import com.facebook.ads.core.net.http.HttpResponse;
import com.facebook.ads.core.net.http.NetworkException;
import com.facebook.ads.core.net.http.RequestHandle;
import com.facebook.ads.browser.icons.AdUtils;
import com.facebook.ads.browser.icons.CacheInitializer;
import com.facebook.ads.browser.icons.NamedThreadFactory;
import com.facebook.ads.browser.icons.NetworkUtils;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;

public class AdLoader {

    public interface AdLoadListener {

        void deliverAds(AdsResponse adsResponse);

        void deliverError(AdError adError);

    }

    /**
     * Static, so every loader shares one unbounded cached pool whose threads come from
     * NamedThreadFactory.
     */
    private static final ThreadPoolExecutor executor;
    private static final NamedThreadFactory threadFactory = new NamedThreadFactory();

    static {
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool(threadFactory);
    }

    private final Context context;
    private final PlacementStore placementStore;
    private final ResponseParser responseParser;
    private final String userAgent;
    /**
     * Package-private; set on the worker thread from the request's extras just before they are
     * added to the HTTP request.
     */
    Map<String, String> requestExtras;
    private AdLoadListener listener;
    /**
     * Used by the AdUtils cache and request-finished bookkeeping. loadAd sets it only after the
     * network check, so an early no-network error leaves the previous request here.
     */
    private AdRequest currentRequest;
    /**
     * Written on the pool thread and cleared by the callbacks and cancel; non-null only while a
     * network request is outstanding.
     */
    private RequestHandle requestHandle;

    public AdLoader(final Context context) {
        // Keeps the application context rather than the caller's, so the loader holds no reference
        // to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.responseParser = ResponseParser.getInstance();
        this.placementStore = new PlacementStore(this.context);
        this.userAgent = RequestEndpoint.get();
    }

    /**
     * Notifies the listener if one is set, then drops any outstanding handle; with no listener the
     * error is discarded.
     */
    private void deliverError(final AdError error) {
        if (listener != null) {
            listener.deliverError(error);
        }
        cancel();
    }

    private void deliverAds(final AdsResponse adsResponse) {
        if (listener != null) {
            listener.deliverAds(adsResponse);
        }
        cancel();
    }

    /**
     * Serves stored, preloaded and network bodies alike. Placement config is saved before the type
     * switch, so an error reply that carries a placement still updates the store. Any exception
     * thrown while parsing or storing becomes a PARSER_FAILURE error carrying the exception's
     * message.
     */
    private void handleResponse(final String response) {
        try {
            AdResponse adResponse = responseParser.parse(response);
            final PlacementData placementData = adResponse.getPlacement();
            if (placementData != null) {
                placementStore.save(placementData.getFeatureConfig());
                // Persists the placement's cache setting against the current request.
                AdUtils.store(placementData.getDefinition().getCacheSetting(), currentRequest);
            }

            AdError adError;
            switch (adResponse.getType()) {
                case ADS:
                    final AdsResponse adsResponse = (AdsResponse) adResponse;
                    // Only ads replies whose definition is cacheable are kept as raw JSON; loadAd
                    // replays that text when the request is later blocked.
                    if (placementData != null && placementData.getDefinition().isCacheable()) {
                        AdUtils.store(response, currentRequest);
                    }
                    deliverAds(adsResponse);
                    return;
                case ERROR:
                    final ErrorResponse errorResponse = (ErrorResponse) adResponse;
                    String errorMessage = errorResponse.getMessage();
                    // Example: an error reply with a code and a null message yields an error of
                    // the type mapped from that code, with ERROR_MESSAGE passed as the fallback
                    // type, whose text is the whole raw response.
                    adError = AdErrorType.fromErrorCode(errorResponse.getCode(), AdErrorType.ERROR_MESSAGE).createError(errorMessage != null ? errorMessage : response);
                    break;
                default:
                    // UNKNOWN, and any other type, carries the raw response as the error text.
                    adError = AdErrorType.UNKNOWN_RESPONSE.createError(response);
            }
            deliverError(adError);
        } catch (Exception e) {
            deliverError(AdErrorType.PARSER_FAILURE.createError(e.getMessage()));
        }
    }

    private HttpCallback createCallback() {
        return new HttpCallback() {
            // Tries to read a server error out of the failed response's body. With no body, a type
            // other than ERROR, or unparsable JSON, it falls through to a generic NETWORK_ERROR
            // with the exception's message.
            public void handleNetworkException(final NetworkException e) {
                // The request is marked finished before any delivery happens.
                AdUtils.onRequestFinished(currentRequest);
                requestHandle = null;

                try {
                    HttpResponse response = e.getResponse();
                    if (response != null) {
                        String body = response.getBody();
                        AdResponse adResponse = responseParser.parse(body);
                        if (adResponse.getType() == AdResponse.ResponseType.ERROR) {
                            ErrorResponse errorResponse = (ErrorResponse) adResponse;
                            String errorMessage = errorResponse.getMessage();
                            AdErrorType adErrorType = AdErrorType.fromErrorCode(errorResponse.getCode(), AdErrorType.ERROR_MESSAGE);
                            deliverError(adErrorType.createError(errorMessage != null ? errorMessage : body));
                            return;
                        }
                    }
                } catch (JSONException ignored) {
                    // unparsable body, fall through to a generic network error
                }

                deliverError(new AdError(AdErrorType.NETWORK_ERROR, e.getMessage()));
            }

            @Override
            public void onSuccess(HttpResponse httpResponse) {
                // A null response produces no delivery, and the request is not marked finished.
                if (httpResponse != null) {
                    String response = httpResponse.getBody();
                    AdUtils.onRequestFinished(currentRequest);
                    requestHandle = null;
                    handleResponse(response);
                }
            }

            @Override
            public void onError(final Exception e) {
                // This is an exact class match, so subclasses of NetworkException take the generic
                // branch and their body is not parsed.
                if (NetworkException.class.equals(e.getClass())) {
                    handleNetworkException((NetworkException) e);
                } else {
                    deliverError(new AdError(AdErrorType.NETWORK_ERROR, e.getMessage()));
                }
            }
        };
    }

    /**
     * Does nothing when no request is pending, so it can run repeatedly, as it does after each
     * delivery.
     */
    public void cancel() {
        if (requestHandle != null) {
            requestHandle.cancelRequests(1);
            requestHandle.clearRequests(1);
            requestHandle = null;
        }
    }

    public void loadAd(final AdRequest request) {
        // Cancelling first means a new load replaces any request still in flight.
        cancel();

        if (NetworkUtils.getConnectionType(context) == NetworkUtils.ConnectionType.NONE) {
            deliverError(new AdError(AdErrorType.NETWORK_ERROR, "No network connection"));
            return;
        }

        currentRequest = request;
        // Runs before the AdUtils cache lookups below.
        CacheInitializer.initialize(context);

        if (AdUtils.isRequestBlocked(request)) { //request blocked, try to retrieve the stored response
            String response = AdUtils.getStoredResponse(request);
            // A blocked request with a stored response is answered from the cache with no network
            // call; without one it fails with LOAD_TOO_FREQUENTLY.
            if (response != null) {
                handleResponse(response);
            } else {
                deliverError(AdErrorType.LOAD_TOO_FREQUENTLY.createError(null));
            }
        } else if (request.getPreloadedData().hasData()) { //request preloaded data
            handleResponse(request.getPreloadedData().getData());
        } else {
            // Settings update and handle creation run on the pool, off the caller's thread;
            // results come back through createCallback.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    AdSettings.update(context);
                    requestExtras = request.getExtras();

                    try {
                        requestHandle = NetworkUtils.createRequestHandle(context, request.connectionSettings);
                        // The send below uses this local copy even if cancel nulls the field
                        // meanwhile.
                        RequestHandle handle = requestHandle;
                        HttpRequest httpRequest = requestHandle.newRequest();
                        httpRequest.addParams(requestExtras);
                        handle.send(userAgent, httpRequest, createCallback());
                    } catch (Exception e) {
                        // Any failure while building or sending the request is reported as
                        // AD_REQUEST_FAILED with the exception's message.
                        deliverError(AdErrorType.AD_REQUEST_FAILED.createError(e.getMessage()));
                    }

                }
            });
        }
    }

    /**
     * The listener can be replaced or set to null at any time; a null listener makes deliveries
     * silent.
     */
    public void setListener(final AdLoadListener listener) {
        this.listener = listener;
    }

}
