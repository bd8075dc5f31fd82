// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.core;

import java.util.ArrayList;
import java.util.List;

public class PlacementData {

    private final PlacementDefinition definition;
    private final String featureConfig;
    private final List<AdAdapterData> adapterData = new ArrayList<>();

    public PlacementData(final PlacementDefinition definition, final String featureConfig) {
        this.definition = definition;
        this.featureConfig = featureConfig;
    }

    public void addAdapterData(final AdAdapterData data) {
        adapterData.add(data);
    }

    public PlacementDefinition getDefinition() {
        return definition;
    }

    public String getFeatureConfig() {
        return featureConfig;
    }
}
