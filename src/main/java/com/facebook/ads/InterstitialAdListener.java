/*
 * Interstitial listener type adding no callbacks beyond AdListener's.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
}
