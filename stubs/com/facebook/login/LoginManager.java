// Stand-in for Facebook Login's LoginManager (com.facebook.android:facebook-login, not served
// here). There is no Facebook login service: it signs nobody in, and every login attempt ends with
// an error to the registered callback (on the main thread).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onError(new FacebookException("Facebook login is not available")));
        }
    }

    /**
     * Nobody was signed in here, so there is nothing to sign out.
     */
    public void logOut() {
    }
}
