/*
 * An ADS-typed response; the ads themselves live in the placement data's adapter entries.
 */
package com.facebook.ads.request;

import com.facebook.ads.core.PlacementData;

public class AdsResponse extends AdResponse {

    public AdsResponse(final PlacementData placement) {
        super(ResponseType.ADS, placement);
    }

}
