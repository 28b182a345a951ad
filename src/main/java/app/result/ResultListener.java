package app.result;

/**
 * Generic callback for API results.
 */
public interface ResultListener<T>
{
    /**
     * Gets either outcome; check isSuccess before reading the value.
     */
    void onResult(ApiResult<T> result);
    boolean isCanceled();
}
