// Stand-in for the Facebook SDK's FacebookCallback (com.facebook.android:facebook-common, not served
// here; FacebookSdk, AccessToken, CallbackManager and FacebookException come from the served
// facebook-core): hears how a Facebook request ended.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
