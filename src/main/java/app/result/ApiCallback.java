package app.result;

import com.fenlerel.connect.common.io.ApiException;

/**
 * Completion callback of an API call: the error (null on success) and whether the result came
 * from the cache. onComplete is the same callback under the name the account code calls.
 */
public interface ApiCallback
{
    void onResult(ApiException e, boolean cached);

    default void onComplete(ApiException e, boolean cached)
    {
        onResult(e, cached);
    }
}
