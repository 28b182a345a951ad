package app.options;

import java.io.IOException;

/** An {@link IOException} that indicates a bad HTTP response status code. */
public final class HttpException extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * Kept apart from the message so callers can branch on the code.
   */
  private final int statusCode;

  public HttpException(int statusCode) {
    this("Http request failed", statusCode);
  }

  public HttpException(String message, int statusCode) {
    this(message, statusCode, null);
  }

  public HttpException(String message, int statusCode, Throwable cause) {
    // The code is appended to the message, e.g. 404 gives "Http request failed, status code: 404".
    super(message + ", status code: " + statusCode, cause);
    this.statusCode = statusCode;
  }

  /** Returns the HTTP status code of the failed response. */
  public int getStatusCode() {
    return statusCode;
  }

}
