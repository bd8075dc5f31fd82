// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.internal.view;

import android.content.Context;
import android.view.View;

public class BannerView extends View {

    public BannerView(final Context context) {
        super(context);
    }
}
