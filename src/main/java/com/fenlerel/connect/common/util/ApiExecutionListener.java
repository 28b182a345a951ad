package com.fenlerel.connect.common.util;

import com.fenlerel.connect.common.io.ApiErrorCode;

/**
 * Told when an API call has run: the error code, or null on success.
 */
public interface ApiExecutionListener {
    void onExecuted(ApiErrorCode error);
}
