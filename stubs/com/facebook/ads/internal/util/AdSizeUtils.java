// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.internal.util;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.internal.InternalAdSize;

public class AdSizeUtils {

    public static InternalAdSize toInternalAdSize(final AdSize adSize) {
        return new InternalAdSize();
    }

    public static void applyAdSize(final DisplayMetrics displayMetrics, final View view, final AdSize adSize) {
        // A width of -1 means the full width.
        int width = adSize.getWidth() < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(adSize.getWidth() * displayMetrics.density);
        int height = Math.round(adSize.getHeight() * displayMetrics.density);
        view.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    }
}
