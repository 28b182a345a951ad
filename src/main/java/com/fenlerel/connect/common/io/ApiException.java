package com.fenlerel.connect.common.io;

import java.util.HashMap;
import java.util.Map;

/**
 * A failed API call: the server's error code and the details it sent with it (e.g. "timeout",
 * the milliseconds a sent code stays valid).
 */
public class ApiException extends RuntimeException {
    private final ApiErrorCode apiErrorCode;
    private final Map<String, String> payload = new HashMap<>();

    public ApiException(ApiErrorCode apiErrorCode) {
        this(apiErrorCode, (String) null);
    }

    public ApiException(ApiErrorCode apiErrorCode, String message) {
        super(message != null ? message : String.valueOf(apiErrorCode));
        this.apiErrorCode = apiErrorCode;
    }

    public ApiException(ApiErrorCode apiErrorCode, Throwable cause) {
        super(String.valueOf(apiErrorCode), cause);
        this.apiErrorCode = apiErrorCode;
    }

    public ApiErrorCode getApiErrorCode() {
        return apiErrorCode;
    }

    public Map<String, String> getPayload() {
        return payload;
    }
}
