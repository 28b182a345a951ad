package com.fenlerel.msdict.viewer;

import app.flavor.FeatureFlags;
import app.flavor.RemoteConfigListener;

/**
 * Fetches the remote config for a screen and runs onConfigLoaded when the fetch has ended. A
 * failed fetch also ends that way (see RemoteConfigListener), with the defaults still in place.
 */
public class LifecycleHelper {
    private final Runnable onConfigLoaded;

    public LifecycleHelper(Runnable onConfigLoaded) {
        this.onConfigLoaded = onConfigLoaded;
        FeatureFlags.fetchConfig(new RemoteConfigListener() {
            @Override
            public void onFetchComplete() {
                LifecycleHelper.this.onConfigLoaded.run();
            }

            @Override
            public void onFetchFailed() {
            }
        });
    }
}
