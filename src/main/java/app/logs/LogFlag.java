/*
 * Each constant reads its flag once, when the enum is first initialized, by passing its own
 * constant name to FeatureFlags.isEnabled. The result is fixed in the final field, so a flag that
 * changes later in the process is not seen.
 */
package app.logs;

import app.auth2.FeatureFlags;

/**
 * Log switches; each one is enabled through the feature flag of the same name.
 */
public enum LogFlag {
    BROADCAST_RECEIVER_ERRORS,
    PRINT_AD_LOGS,
    GO_PREMIUM_PROMOTION_LOGS,
    DORMANT_USER_NOTIFICATION_LOGS,
    URI_OPS_LOGS,
    TRACE_UTILS_LOGS,
    ACTIVITY_LIFECYCLE_LOGS,
    ANDROID_N_ACTIVE_WINDOW_LOGS,
    EDITOR_LAUNCHER_DEBUG,
    SERIAL_NUMBER_2_LOGS,
    FENLEREL_CONNECT_LOGS,
    FONTS_LOGS,
    TRACK_EULA_LOGS,
    ENUMERATE_FILES_SERVICE_LOGS,
    ENGAGEMENT_NOTIFICATION_LOGS,
    CHECK_FOR_UPDATES_LOGS,
    ANON_UTILS_LOGS,
    MODALTASK_MANAGER_LOGS,
    EULA_ACTIVITY_LOGS,
    FANALYTICS_PRINT_LOGS,
    FLURRY_LOGS,
    CONNECT_UI_LOGS,
    MSCLOUD_LOGS,
    FC_STRICT_MODE,
    FIREBASE_ANALYTICS_PRINT_LOGS,
    LIB2_LOGS,
    LIB2_SKYDRIVE,
    LIB2_NO_CLOUDS,
    SPELLCHECK_LOGS,
    MARKED_RANGES_LOGS,
    THUMBS_MGR_LOGS,
    BANDEROL_LOGS,
    SLOW_PASTE,
    NEW_ANALYZER,
    FONT_REFRESH_CACHES,
    RECENT_LOGS,
    INPUT_CONNECTION_LOGS,
    JSON_LOGGER_LOGS,
    ANON_DEVICE_DATA_LOGS,
    DUMMY;

    public final boolean enabled;

    LogFlag() {
        // Renaming a constant changes the flag that is looked up; for example, FONTS_LOGS queries
        // "FONTS_LOGS".
        this.enabled = FeatureFlags.isEnabled(name());
    }
}
