/*
 * Callbacks for an ad's lifecycle (load, view ready, error, click, impression and close), each
 * naming the EventAdapter that raised it.
 */
package com.facebook.ads.events;

import android.view.View;

import com.facebook.ads.AdError;
import com.facebook.ads.internal.adapters.EventAdapter;

public interface AdEventListener {

  public void onAdLoaded(EventAdapter adapter);
  public void onViewReady(EventAdapter adapter, View view);
  public void onError(EventAdapter adapter, AdError error);
  public void onAdClicked(EventAdapter adapter);
  public void onImpression(EventAdapter adapter);
  public void onAdClosed(EventAdapter adapter);
}
