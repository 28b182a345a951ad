/*
 * Describes how to react to one exception class: a retry delay window in seconds, an ApiErrorCode
 * and a string payload. A null minimum or maximum marks the class as not retryable, which
 * willRetry reports and retryAfterMs turns into null. The package-private constructor lets a
 * caller pass explicit or null bounds, while the public one falls back to 1 and 10 seconds.
 */
package com.fenlerel.connect.common.exceptions;

import com.fenlerel.connect.common.io.ApiErrorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RetryAfterException {
    private final static Long defaultMinSeconds = 1L;
    private final static Long defaultMaxSeconds = 10L;

    private Class<? extends Throwable> eClass;
    private Long minSeconds;
    private Long maxSeconds;
    private ApiErrorCode errorCode;
    private Map<String , String> payload = new HashMap<>();

    /**
     * Convenience for defaults
     * @param eClass the exception class
     */
    public RetryAfterException(Class<? extends Throwable> eClass) {
        this(eClass, defaultMinSeconds, defaultMaxSeconds);
    }

    RetryAfterException(Class<? extends Throwable> eClass, Long minSeconds, Long maxSeconds) {
        this.eClass = eClass;
        this.minSeconds = minSeconds;
        this.maxSeconds = maxSeconds;
        // Every instance starts with serverError; only setErrorCode, which is package-private, can
        // replace it.
        this.errorCode = ApiErrorCode.serverError;
    }

    Class getEClass() {
        return eClass;
    }

    public ApiErrorCode getErrorCode() {
        return errorCode;
    }

    public Long getMaxSeconds() {
        return maxSeconds;
    }

    public Long getMinSeconds() {
        return minSeconds;
    }

    public Map<String , String> getPayload() {
        return payload;
    }

    /**
     * Returns a random time of minSeconds plus a random part of up to maxSeconds, in milliseconds
     * @return null means do not retry
     */
    public Long retryAfterMs() {
        // The delay is min plus a random share of max, not a value between them. Example: min 1
        // and max 3 gives 1000 plus 0 to just under 3000, that is 1000 to 3999 ms.
        return ! willRetry() ? null :
                (long) ((
                        TimeUnit.SECONDS.toMillis(minSeconds) + TimeUnit.SECONDS.toMillis(maxSeconds) * Math.random()
                ));
    }

    void setErrorCode(ApiErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setPayload(Map<String ,String> payload) {
        this.payload = payload;
    }

    public boolean willRetry() {
        return minSeconds != null && maxSeconds != null;
    }
}
