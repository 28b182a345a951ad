/*
 * Requests the notification permission only on the third eligible call on a helper instance, and
 * only once across app runs through a shared-preferences flag. The action handed in with that
 * request is kept for runPendingAction, which runs it once and then drops it.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.ActivityCompat;

import app.context.BaseApplication;

import com.fenlerel.msdict.notifications.Notificator;

class NotificationPermissionHelper {

    private Runnable pendingAction;
    private int askCount = 0;

    private final SharedPreferences prefs;

    public NotificationPermissionHelper() {
        prefs = BaseApplication.getInstance()
                .getSharedPreferences("notification_permission", Context.MODE_PRIVATE);
    }

    private boolean isAlreadyAsked() {
        return prefs.getBoolean("notification_permission_already_asked", false);
    }

    private void setAlreadyAsked(boolean asked) {
        prefs.edit().putBoolean("notification_permission_already_asked", asked).apply();
    }

    public boolean requestIfNeeded(Activity activity, Runnable action) {
        if (Notificator.isNotificationPermissionDenied(activity) && !isAlreadyAsked()) {
            // While the permission is denied and was never asked for, the first two calls only
            // count up and return false. askCount lives in the instance, so a new helper starts
            // counting from zero.
            if (askCount != 2) {
                askCount++;
                return false;
            }
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 321);
            pendingAction = action;
            setAlreadyAsked(true);
            // Returns true only when the system request was issued on this call.
            return true;
        }
        return false;
    }

    public void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
