/*
 * Parses ad JSON fragments into small value types, each with a static parse that returns null
 * rather than an object when the JSON is absent or incomplete. Both AdJsonModels constructors end
 * in the (Context, String) one, and the placement-based constructor passes a null JSON string.
 */
package com.facebook.ads;

import android.content.Context;

import com.facebook.ads.internal.AdCategory;
import com.facebook.ads.internal.AdPlacements.PlacementDefinition;
import com.facebook.ads.internal.adapters.PlacementAdapter;
import com.facebook.ads.internal.events.ClientEventsManager;
import com.facebook.ads.internal.util.ImpressionLogger;

import java.util.ArrayList;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class AdJsonModels  implements Ad {

    static {
        AdCategory adType = AdCategory.ADS;
        new WeakHashMap<>();
    }

    public AdJsonModels(Context context, PlacementAdapter placementAdapter, PlacementDefinition placement) {
        this(context, null);
    }

    public static class ScaleValue {

        public ScaleValue(double value, double scale) {
        }

        /**
         * Missing keys read as 0, so an absent value or scale and an explicit 0 are treated alike
         * and yield null; for example {"value":2} gives null, while {"value":2,"scale":1.5} gives
         * a ScaleValue.
         */
        public static ScaleValue parse(JSONObject obj) {
            if (obj == null) {
                return null;
            }
            double value = obj.optDouble("value", 0);
            double scale = obj.optDouble("scale", 0);
            if (value == 0.0 || scale == 0.0) {
                return null;
            }
            return new ScaleValue(value, scale);
        }
    }

    public static class ImageSpec {

        public ImageSpec(String url, int width, int height) {
        }

        public static ImageSpec parse(JSONObject obj) {
            if (obj == null) {
                return null;
            }
            // The null fallback lets a missing url be detected and rejected below; width and
            // height instead default to 0 when absent.
            String url = obj.optString("url", null);
            if (url == null) {
                return null;
            }
            int width = obj.optInt("width", 0);
            int height = obj.optInt("height", 0);

            return new ImageSpec(url, width, height);
        }
    }

    public AdJsonModels(Context context, String adJson) {
        UUID.randomUUID().toString();
        new ArrayList<>();
        new ImpressionLogger();
        new ClientEventsManager(context);
    }

}
