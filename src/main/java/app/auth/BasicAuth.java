package app.auth;

import java.io.UnsupportedEncodingException;

import z7.g_2;

public abstract class BasicAuth {
  public static String basicAuthHeader(String username, String password) {
    try {
      return "Basic " + g_2.t((username + ":" + password).getBytes("ISO-8859-1")).a();
    } catch (UnsupportedEncodingException e) {
      // Java always supports ISO-8859-1, so this branch cannot run.
      throw new AssertionError();
    }
  }
}
