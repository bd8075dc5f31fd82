// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.browser.icons;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(runnable, "AdLoader");
    }
}
