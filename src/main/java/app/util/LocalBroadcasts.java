package app.util;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.context.BaseApplication;

/**
 * The application's LocalBroadcastManager: broadcasts sent through it reach only receivers
 * registered in this process.
 */
public abstract class LocalBroadcasts {
    public static final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BaseApplication.getInstance());
}
