/*
 * Holds a crash's stack trace, app version and caught-exception flag, and flattens them into a
 * string map with fixed keys.
 */
package com.facebook.ads.browser.icons;

import java.util.HashMap;
import java.util.Map;

public class CrashReport {

    private final String stackTrace;

    private final String appVersion;

    private final String caughtException;

    public CrashReport(final String stackTrace, final String appVersion) {
        this(stackTrace, appVersion, false);
    }

    public CrashReport(String stackTrace, String appVersion, boolean caughtException) {
        this.stackTrace = stackTrace;
        this.appVersion = appVersion;
        // The flag is stored as "1" or "0" so toMap can put it straight in as a string value; the
        // two-argument constructor always yields "0".
        this.caughtException = caughtException ? "1" : "0";
    }

    public Map<String, String> toMap() {
        Map<String, String> params = new HashMap<>();
        params.put("stacktrace", stackTrace);
        params.put("app_crashed_version", appVersion);
        params.put("caught_exception", caughtException);

        return params;
    }

}
