// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.browser.icons;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.ads.core.net.http.RequestHandle;

public class NetworkUtils {

    public enum ConnectionType {
        NONE,
        CONNECTED
    }

    public static ConnectionType getConnectionType(final Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? ConnectionType.CONNECTED : ConnectionType.NONE;
    }

    public static RequestHandle createRequestHandle(final Context context, final String connectionSettings) {
        return new RequestHandle();
    }
}
