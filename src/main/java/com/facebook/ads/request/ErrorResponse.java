/*
 * An ERROR-typed response carrying the server's code and message, with placement data when the
 * parser could read one.
 */
package com.facebook.ads.request;

import com.facebook.ads.core.PlacementData;

public class ErrorResponse extends AdResponse {

    /**
     * Zero when the reply gave no code, because the parser defaults it.
     */
    private final int code;
    private final String message;

    public ErrorResponse(final String message, final int code, final PlacementData placement) {
        super(ResponseType.ERROR, placement);
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

}
