// Stand-in for Facebook Login's LoginResult (com.facebook.android:facebook-login, not served here):
// the result of a successful login. The stand-in LoginManager signs nobody in, so none is ever made.
package com.facebook.login;

public final class LoginResult {
    private LoginResult() {
    }
}
