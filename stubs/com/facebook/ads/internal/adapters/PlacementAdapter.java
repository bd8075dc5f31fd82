// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.internal.adapters;

public interface PlacementAdapter {
}
