// Stands in for the ad SDK (no ad server here): only the members its callers use.
package com.facebook.ads.core;

public enum AdErrorType {
    NETWORK_ERROR(1000),
    LOAD_TOO_FREQUENTLY(1002),
    AD_REQUEST_FAILED(1111),
    ERROR_MESSAGE(2000),
    UNKNOWN_RESPONSE(2001),
    PARSER_FAILURE(2002);

    private final int code;

    AdErrorType(final int code) {
        this.code = code;
    }

    public static AdErrorType fromErrorCode(final int code, final AdErrorType defaultType) {
        for (AdErrorType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return defaultType;
    }

    public AdError createError(final String message) {
        return new AdError(this, message);
    }
}
