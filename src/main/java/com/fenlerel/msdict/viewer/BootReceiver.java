/*
 * On any broadcast it receives, fetches remote configuration, then rechecks notifications and
 * refreshes tap-to-translate. Both steps run from the listener, in the same way whether the fetch
 * completes or fails.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.flavor.FeatureFlags;
import app.flavor.RemoteConfigListener;
import com.fenlerel.msdict.notifications.Notificator;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		FeatureFlags.fetchRemoteConfig(new RemoteConfigListener() {

			@Override
			public void onFetchComplete() {
				Notificator.checkNotifications(context);
				MSDictApp.updateTapToTranslate(context);
			}

			@Override
			public void onFetchFailed() {
				Notificator.checkNotifications(context);
				MSDictApp.updateTapToTranslate(context);
			}

		});
	}
}
