// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.internal.events;

import android.content.Context;

public class ClientEventsManager {

    public ClientEventsManager(final Context context) {
    }
}
