package com.facebook.ads.events;

import android.view.View;

import com.facebook.ads.AdError;
import com.facebook.ads.internal.adapters.EventAdapter;

/**
 * Every callback receives the EventAdapter that raised it, so one listener can serve several
 * adapters.
 */
public interface AdEventListener {

  public void onAdLoaded(EventAdapter eventsArticle);
  public void onViewReady(EventAdapter eventsArticle, View view);
  public void onError(EventAdapter eventsArticle, AdError error);
  public void onAdClicked(EventAdapter eventsArticle);
  public void onImpression(EventAdapter eventsArticle);
  public void onAdClosed(EventAdapter eventsArticle);
}
