/*
 * Builds an HTTP Basic authorization header value: "Basic " plus the Base64 of the colon-joined
 * credentials as ISO-8859-1 bytes.
 */
package app.auth;

import java.io.UnsupportedEncodingException;

import okio.ByteString;

public abstract class BasicAuth {
  public static String basicAuthHeader(String username, String password) {
    try {
      return "Basic " + ByteString.of((username + ":" + password).getBytes("ISO-8859-1")).base64();
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support ISO-8859-1, so this cannot be reached.
      throw new AssertionError();
    }
  }
}
