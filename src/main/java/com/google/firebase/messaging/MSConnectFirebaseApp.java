/*
 * Returns FirebaseMessaging for the FirebaseApp named "msc". It returns null after reporting any
 * throwable, such as when that app is not initialized.
 */
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;

import app.util.Assert;

public class MSConnectFirebaseApp {

    public static FirebaseMessaging getFirebaseMessaging() {
        try {
            return FirebaseMessaging.getInstance(FirebaseApp.getInstance("msc"));
        } catch (Throwable t) {
            Assert.checkNonFatalThrowable(t);
            return null;
        }
    }

}
