/*
 * Responds only to ACTION_MY_PACKAGE_REPLACED, ignoring a null intent or any other action. It
 * fetches remote configuration first; whether the fetch completes or fails, it rechecks
 * notifications and reapplies the tap-to-translate state.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlerel.msdict.notifications.Notificator;

import app.flavor.FeatureFlags;
import app.flavor.RemoteConfigListener;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))
            return;

        FeatureFlags.fetchConfig(new RemoteConfigListener() {
            @Override
            public void onFetchFailed() {
                Notificator.checkNotifications(context);
                MSDictApp.updateTapToTranslate(context);
            }

            @Override
            public void onFetchComplete() {
                Notificator.checkNotifications(context);
                MSDictApp.updateTapToTranslate(context);
            }
        });
    }
}
