/*
 * Turns a JSON ad server reply into an AdResponse subclass chosen by its "type" field. "ads"
 * builds placement data plus one adapter entry per ad. "error" builds an ErrorResponse, with
 * placement data when it can be read. Any other type falls back to a nested "error" object or an
 * UNKNOWN response. One shared instance is used, and it keeps no state between calls.
 */
package com.facebook.ads.request;

import android.text.TextUtils;

import com.facebook.ads.core.AdAdapterData;
import com.facebook.ads.core.PlacementData;
import com.facebook.ads.core.PlacementDefinition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * Created eagerly, so getInstance has no lazy setup to guard.
     */
    private static ResponseParser instance = new ResponseParser();

    public static synchronized ResponseParser getInstance() {
        return instance;
    }

    private AdsResponse parseAds(JSONObject jsonObject) throws JSONException {
        JSONArray placements = jsonObject.getJSONArray("placements");
        // Only the first placement is read; a missing or empty array throws JSONException to the
        // caller.
        JSONObject placement = placements.getJSONObject(0);
        PlacementDefinition definition = PlacementDefinition.fromJson(placement.getJSONObject("definition"));
        // optString yields "" when feature_config is absent.
        String featureConfig = placement.optString("feature_config");
        PlacementData placementData = new PlacementData(definition, featureConfig);

        if (placement.has("ads")) {
            JSONArray ads = placement.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                JSONObject adObject = ads.getJSONObject(i);
                // Missing data or trackers become null, and a missing adapter name becomes "".
                String adapter = adObject.optString("adapter");
                JSONObject data = adObject.optJSONObject("data");
                JSONArray trackers = adObject.optJSONArray("trackers");
                placementData.addAdapterData(new AdAdapterData(adapter, data, trackers));
            }
        }

        return new AdsResponse(placementData);
    }

    private ErrorResponse parseError(JSONObject jsonObject) {
        try {
            JSONArray placements = jsonObject.getJSONArray("placements");
            JSONObject placement = placements.getJSONObject(0);
            PlacementDefinition definition = PlacementDefinition.fromJson(placement.getJSONObject("definition"));
            String featureConfig = placement.optString("feature_config");
            PlacementData placementData = new PlacementData(definition, featureConfig);
            // A missing message or code defaults to "" or 0.
            return new ErrorResponse(jsonObject.optString("message", ""), jsonObject.optInt("code", 0), placementData);
        } catch (JSONException e) {
            // When the placement part is absent or malformed, the code and message are still
            // returned, without placement data.
            return parseErrorMessage(jsonObject);
        }
    }

    private ErrorResponse parseErrorMessage(JSONObject jsonObject) {
        return new ErrorResponse(jsonObject.optString("message", ""), jsonObject.optInt("code", 0), null);
    }

    public AdResponse parse(String jsonString) throws JSONException {
        // Null or empty input skips parsing and returns UNKNOWN; invalid JSON throws JSONException
        // to the caller.
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject jsonObject = new JSONObject(jsonString);
            String type = jsonObject.optString("type");
            int typeIndex = -1;
            // Each case matches on the hash first and confirms with equals. typeIndex stays -1 for
            // any other value, including a missing type, which optString returns as "".
            switch (type.hashCode()) {
                case 96432:
                    if (type.equals("ads")) {
                        typeIndex = 0;
                    }
                    break;
                case 96784904:
                    if (type.equals("error")) {
                        typeIndex = 1;
                    }
            }
            switch (typeIndex) {
                case 0:
                    return parseAds(jsonObject);
                case 1:
                    return parseError(jsonObject);
            }

            // For other types, a nested "error" object is still reported as an error, with its
            // message and code but no placement.
            JSONObject err = jsonObject.optJSONObject("error");
            if (err != null) {
                return parseErrorMessage(err);
            }
        }

        return new AdResponse(AdResponse.ResponseType.UNKNOWN, null);
    }

}
