package com.fenlerel.office.ui;

/**
 * Told by ConfigurationHandlingLinearLayout when the configuration of its views changed.
 */
public interface ConfigurationListener {
    void onConfigurationChanged();
}
