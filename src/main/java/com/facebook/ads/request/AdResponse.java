/*
 * Base result of parsing an ad server reply: its type and optional placement data, both fixed at
 * construction, with subclasses choosing the type.
 */
package com.facebook.ads.request;

import com.facebook.ads.core.PlacementData;

public class AdResponse {

    public enum ResponseType {
        UNKNOWN,
        ERROR,
        ADS
    }

    private ResponseType type;
    /**
     * Null when the reply carried no placement, as for UNKNOWN replies and bare error messages.
     */
    private PlacementData placement;

    public AdResponse(final ResponseType type, final PlacementData placement) {
        this.type = type;
        this.placement = placement;
    }

    public ResponseType getType() {
        return type;
    }

    public PlacementData getPlacement() {
        return placement;
    }

}
