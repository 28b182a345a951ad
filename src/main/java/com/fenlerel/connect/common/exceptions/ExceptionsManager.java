package com.fenlerel.connect.common.exceptions;

import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.io.ServerRetryException;
import com.fenlerel.connect.common.util.UtilLogger;

import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * This is a global repository of exceptions and their behactior when they are thrown:
 * To retry, or not to retry, that is the question.
 * There is defaults default settings implemented
 */

public class ExceptionsManager {

    /**
     * Each entry gives one exception class its retry window in seconds. Null bounds, as for
     * ApiException, mean never retry. Arrays.asList makes the list fixed-size.
     */
    final public static List<RetryAfterException> defaults = Arrays.asList(
        new RetryAfterException(ServerRetryException.class, 1L, 3L),
        new RetryAfterException(CancellationException.class, 1L, 6L),
        new RetryAfterException(SocketException.class, 1L, 10L),
        new RetryAfterException(OutOfMemoryError.class, 1L, 30L),

        // NEVER RETRY ON SEVERE EXCEPTIONS
        new RetryAfterException(ApiException.class, null, null),
        new RetryAfterException(SqlTimeoutRuntimeException.class, 10L, 20L)
    );

    /**
     * Matches on the exact class name, so a subclass of a listed exception does not match. Returns
     * null when nothing matches. The returned object is a new copy of the matching list entry.
     * For an ApiException, the exception's own payload and error code replace the payload
     * argument.
     */
    public static RetryAfterException resolveToRetryable(Throwable t, List<RetryAfterException> retryAfters, Map<String, String> payload) {
        final RetryAfterException match = retryAfters.stream()
                .filter(re -> re.getEClass().getName().equals(t.getClass().getName()))
                .findFirst()
                .orElse(null);
        final RetryAfterException retryAfter = match == null ? null
                : new RetryAfterException(match.getEClass(), match.getMinSeconds(), match.getMaxSeconds());

        if(retryAfter != null) {
            retryAfter.setPayload(payload);
            if(t instanceof ApiException) {
                final ApiException apiE = (ApiException) t;
                retryAfter.setErrorCode(apiE.getApiErrorCode());
                retryAfter.setPayload(apiE.getPayload());
            }

            if(retryAfter.willRetry()) {
                UtilLogger.log("retry?", retryAfter.getEClass(), "min seconds", retryAfter.getMinSeconds(), "max seconds", retryAfter.getMaxSeconds());
            }
        }
        return retryAfter;
    }
}
