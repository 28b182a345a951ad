/*
 * Runs a network action only when the device reports being online. Otherwise it shows the
 * no-connection dialog for the given activity and skips the action.
 */
package com.fenlerel.connect.client.utils;

import android.app.Activity;

import app.context.BaseApplication;
import app.util.DeviceUtils;

public abstract class NetworkActionRunner {
    public static void executeWithConnection(Activity activity, NetworkAction networkAction) {
        if (!isNetworkAvailable()) {
            BaseApplication.getInstance().getFeatures().showNoConnectionDialog(activity);
            return;
        }

        try {
            networkAction.execute();
        } catch (Throwable e) {
            ConnectLog.log("error executing network action", e);
        }
    }

    public static boolean isNetworkAvailable() {
        return DeviceUtils.isOnline();
    }

    public interface NetworkAction {
        void execute();
    }
}
