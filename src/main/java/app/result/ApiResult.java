/*
 * Holds either a success value or an ApiException, plus a cached flag and a map of string extras.
 * Success means only that no error is set; a success result may still carry a null value. Every
 * constructor funnels into the four-argument one.
 */
package app.result;

import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import java.util.Hashtable;
import java.util.Map;

/**
 * Result model that represents either a success value or an API error.
 */
public class ApiResult<T>
{
    private final Object value;
    private final ApiException error;
    private final boolean cached;
    /**
     * Starts as an empty Hashtable. setExtras may replace it, even with null, which getExtra
     * answers with null.
     */
    private Map extras;

    public static ApiErrorCode toErrorCode(ApiException e)
    {
        return e == null ? null : e.getApiErrorCode();
    }

    /**
     * Creates a success result.
     */
    public ApiResult(Object value)
    {
        this(value, (ApiException) null, false);
    }

    /**
     * Creates a success or error result based on the provided error code.
     */
    public ApiResult(Object value, ApiErrorCode code)
    {
        // A null code yields a success result; any other code is wrapped in a new ApiException.
        this(value, code == null ? null : new ApiException(code), false);
    }

    public ApiResult(Object value, ApiException e)
    {
        this(value, e, false);
    }

    public ApiResult(Object value, ApiException e, boolean cached)
    {
        this.value = value;
        this.error = e;
        this.cached = cached;
        this.extras = new Hashtable();
    }

    /**
     * Returns whether the result is successful.
     */
    public boolean isSuccess()
    {
        return this.error == null;
    }

    public ApiException getError()
    {
        return this.error;
    }

    public ApiErrorCode getErrorCode()
    {
        return toErrorCode(this.error);
    }

    public String getExtra(String key)
    {
        return (this.extras != null) ? (String) (this.extras.get(key)) : null;
    }

    public T getValue()
    {
        // Unchecked cast: a value of another type fails with ClassCastException only where the
        // caller uses it as T.
        return (T) this.value;
    }

    public boolean isCached()
    {
        return this.cached;
    }

    public void setExtras(Map extras)
    {
        this.extras = extras;
    }

    @Override
    public String toString()
    {
        // Prints the value on success and the error code otherwise, so an error result never shows
        // its value.
        String ret = null;
        if(this.isSuccess())
            ret = "success: [" + this.getValue() + "]";
        else
            ret = "error: [" + this.getErrorCode() + "]";

        return ret;
    }
}
