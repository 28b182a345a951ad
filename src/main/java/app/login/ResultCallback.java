/*
 * Reports an operation's success, or its failure with an API error code.
 */
package app.login;

import com.fenlerel.connect.common.io.ApiErrorCode;

public interface ResultCallback {
    void onSuccess();

    boolean onError(ApiErrorCode errorCode);
}
