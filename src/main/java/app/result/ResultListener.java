package app.result;

/**
 * Generic callback for API results.
 */
public interface ResultListener
{
    /**
     * Gets either outcome; check isSuccess before reading the value.
     */
    void onResult(ApiResult result);
    boolean isCanceled();
}
