/*
 * Forwards every content change it is notified of to a ChangeListener, on the supplied Handler
 * when one is given.
 */
package com.facebook.ads.browser.icons;

import android.database.ContentObserver;
import android.os.Handler;

class SettingsObserver extends ContentObserver {
    private final ChangeListener listener;

    public SettingsObserver(final Handler handler, final ChangeListener listener) {
        super(handler);
        this.listener = listener;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Returning false asks not to receive notifications for changes this observer itself
        // caused.
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        // selfChange is ignored, so the listener learns only that something changed, not what.
        listener.onContentChanged();
    }
}
