/*
 * Hosts a layout that forwards configuration changes to one optional listener, after asserting
 * that the change matches the context's current resources. The nested watcher is such a listener:
 * it keeps a snapshot of the configuration and of ViewUtils.getFullscreenFlag() and runs a
 * callback only when a compared field differs. If the context's configuration shows no change, it
 * also checks the application's configuration.
 */
package com.fenlerel.office.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.context.BaseApplication;

import app.util.Assert;

import app.util.ViewUtils;

public class ConfigurationHandlingLinearLayout extends LinearLayout {

    private ConfigurationListener configurationListener;

    public ConfigurationHandlingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfigurationHandlingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The check requires the delivered configuration to equal the context's current
        // configuration, since listeners read it from resources rather than from newConfig.
        Assert.check(newConfig.equals(getContext().getResources().getConfiguration()));

        if (configurationListener != null) {
            configurationListener.onConfigurationChanged();
        }
    }

    public ConfigurationListener getOnConfigurationChangedListener() {
        return this.configurationListener;
    }

    public void setOnConfigurationChangedListener(ConfigurationListener listener) {
        configurationListener = listener;
    }

    /**
     * Runs onChange only when orientation, screen width or height in dp, or the window state of
     * ViewUtils.getFullscreenFlag() differs from the last snapshot.
     */
    public static class ConfigurationChangeWatcher implements ConfigurationListener {

        private final Context context;
        private Configuration lastConfiguration = null;
        /**
         * Replaced in the constructor by the current flag, so the first comparison is against real
         * state.
         */
        private int lastWindowFlags = 1;
        private Runnable onChange = null;

        public ConfigurationChangeWatcher(Context context, Runnable onChange)
        {
            this.context = context;
            lastConfiguration = new Configuration(context.getResources().getConfiguration());
            this.onChange = onChange;
            lastWindowFlags = ViewUtils.getFullscreenFlag();
        }

        @Override
        public void onConfigurationChanged() {
            Configuration newConfig = context.getResources().getConfiguration();
            int windowFlags = ViewUtils.getFullscreenFlag();
            boolean hasChanged = hasConfigurationChanged(newConfig, windowFlags);
            // If the context's resources show no change, the application-level configuration is
            // checked as well, and its value becomes the new snapshot.
            if (!hasChanged) {
                newConfig = BaseApplication.getInstance().getResources().getConfiguration();
                hasChanged = hasConfigurationChanged(newConfig, windowFlags);
            }
            // The snapshot is copied and updated on every call, so each call is compared against
            // the previous call's state.
            lastConfiguration = new Configuration(newConfig);
            lastWindowFlags = windowFlags;
            if (hasChanged && onChange != null) {
                onChange.run();
            }
        }

        /**
         * Only orientation, screen height and width in dp, and the window flag are compared; other
         * configuration fields never trigger the callback.
         */
        private boolean hasConfigurationChanged(Configuration newConfig, int windowFlags) {
            if (newConfig.orientation != lastConfiguration.orientation) {
                return true;
            }
            if (lastConfiguration.screenHeightDp != newConfig.screenHeightDp) {
                return true;
            }
            if (lastConfiguration.screenWidthDp != newConfig.screenWidthDp) {
                return true;
            }
            if (windowFlags != lastWindowFlags) {
                return true;
            }
            return false;
        }
    }
}
