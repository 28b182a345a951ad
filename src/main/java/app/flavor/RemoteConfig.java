/*
 * Reads feature flags, ad settings, product identifiers and promo texts from Firebase Remote
 * Config through static getters. Each getter passes a fixed key to one of three private typed
 * readers, and those readers query the shared FirebaseRemoteConfig instance. The getters return
 * whatever values are active at call time: those from the last activated fetch, else the in-app
 * defaults from remote_config_defaults, else the library's own false, 0 or empty string.
 * fetchConfig installs the fetch settings and defaults, starts fetchAndActivate and reports to a
 * RemoteConfigListener; setDefaults installs only the defaults, and no getter starts a fetch.
 */
package app.flavor;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.fenlerel.msdict.viewer.R;

/**
 * Abstract with only static members, so it is never instantiated and serves as a namespace for the
 * keys.
 */
public abstract class RemoteConfig {


    /**
     * Each public getter hard-codes its key, and that key must match the one in the server
     * configuration and in remote_config_defaults; otherwise the getter falls back to the library
     * default.
     */
    public static boolean isTranslatorCardEnabled() {
        return getBooleanFlag("enabled_translator_card");
    }


    public static boolean isFixedWotdEnabled() {
        return getBooleanFlag("fixed_wotd_enabled");
    }


    /**
     * The seconds value is stored as a number in Remote Config and narrowed to int by getIntFlag.
     */
    public static int getAppOpenAdsTimeoutSeconds() {
        return getIntFlag("app_open_ads_timeout_seconds");
    }

    /**
     * getBoolean interprets the active string value; a key with no fetched or default value yields
     * false.
     */
    private static boolean getBooleanFlag(String key) {
        return FirebaseRemoteConfig.getInstance()
                .getBoolean(key);
    }

    /**
     * Returned as the raw string; any list format inside it is left for callers to parse.
     */
    public static String getDictsWithRemoveAds() {
        return getStringFlag("dicts_with_remove_ads");
    }

    /**
     * Remote Config stores numbers as long, and the cast keeps only the low 32 bits, so a value
     * outside the int range wraps: 4294967297 becomes 1. A missing key gives 0.
     */
    private static int getIntFlag(String key) {
        return (int) FirebaseRemoteConfig.getInstance()
                .getLong(key);
    }

    /**
     * Returns the empty string, not null, when the key has neither a fetched nor a default value.
     */
    private static String getStringFlag(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    public static int getSubscriptionOption() {
        return getIntFlag("subscription_option");
    }

    public static boolean isHindiCardEnabled() {
        return getBooleanFlag("hindi_card_enabled");
    }

    public static boolean isHomeRateEnabled() {
        return getBooleanFlag("home_rate_enabled");
    }


    public static boolean isHomeRateEnabledSubscription() {
        return getBooleanFlag("home_rate_enabled_subscription");
    }

    public static String getInappOneTime() {
        return getStringFlag("inapp_one_time");
    }

    public static String getInappOneTimePromo() {
        return getStringFlag("inapp_one_time_promo");
    }

    public static String getInappTypeNew() {
        return getStringFlag("inapp_type_new");
    }

    public static String getInterstitialTypeNew() {
        return getStringFlag("interstitial_type_new");
    }

    public static boolean isAppOpenAdsEnabledOnForeground() {
        return getBooleanFlag("app_open_ads_enabled_on_entering_foreground");
    }

    public static boolean isLimitWordsUse() {
        return getBooleanFlag("limit_words_use");
    }

    public static String getLookupHelpShowDisable() {
        return getStringFlag("lookup_help_show_disable");
    }

    public static String getOfferApps() {
        return getStringFlag("offer_apps");
    }

    public static boolean isOnStartBuyScreenEnabled() {
        return getBooleanFlag("on_start_buy_screen_enabled");
    }

    public static boolean isOnStartOfferApp() {
        return getBooleanFlag("on_start_offer_app");
    }

    public static boolean isOnStartRemoveAdsEnabled() {
        return getBooleanFlag("on_start_remove_ads_enabled");
    }

    public static String getPersonaNotificationDiscount() {
        return getStringFlag("persona_notification_discount");
    }

    public static String getPersonalPromoBody() {
        return getStringFlag("personal_promo_body");
    }

    public static int getPersonalPromoInterval() {
        return getIntFlag("personal_promo_interval");
    }

    public static String getPersonalPromoTitle() {
        return getStringFlag("personal_promo_title");
    }

    public static int getAdFreeDaysFc() {
        return getIntFlag("ad_free_days_fc");
    }

    public static String getPremiumCards() {
        return getStringFlag("premium_cards");
    }

    public static int getAdFreeDaysMedia() {
        return getIntFlag("ad_free_days_media");
    }

    public static boolean isRateDialogEnabled() {
        return getBooleanFlag("rate_dialog_enabled");
    }

    public static int getAdFreeDaysOffice() {
        return getIntFlag("ad_free_days_office");
    }

    public static int getRateInterval() {
        return getIntFlag("rate_interval");
    }

    public static int getAdFreeDaysQpdf() {
        return getIntFlag("ad_free_days_qpdf");
    }

    public static int getRateShowFirst() {
        return getIntFlag("rate_show_first");
    }

    public static int getAdFreeDaysTranslator() {
        return getIntFlag("ad_free_days_translator");
    }

    /**
     * Configures the shared instance and starts one fetch-and-activate cycle, then returns at once
     * and reports through listener, which may be null. Getters called before the task completes
     * still see the previously active or default values.
     */
    public static void fetchConfig(final RemoteConfigListener listener) {
        FirebaseRemoteConfig fbConfig = FirebaseRemoteConfig.getInstance();
        // With a 3600-second minimum interval, a fetchAndActivate inside that window reuses the
        // cached values instead of contacting the server.
        fbConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L).build());
        // Defaults are installed on every fetch, so getters have values from
        // remote_config_defaults even when the network fetch fails.
        fbConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // The Boolean result tells whether new values were activated; neither listener inspects
        // it.
        Task<Boolean> task = fbConfig.fetchAndActivate();
        // onComplete runs after both success and failure, so a failed fetch reports
        // onFetchComplete as well as onFetchFailed.
        task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (listener != null) {
                    listener.onFetchComplete();
                }
            }
        });
        // Runs only when the fetch task fails, for instance when there is no network.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (listener != null) {
                    listener.onFetchFailed();
                }
            }
        });
    }

    public static int getArticleChangeDay() {
        return getIntFlag("article_change_day");
    }

    /**
     * Installs only the in-app defaults, with no fetch or activation. The returned task is not
     * awaited, so getters called right after this may still see the library defaults.
     */
    public static void setDefaults() {
        FirebaseRemoteConfig.getInstance()
                .setDefaultsAsync(R.xml.remote_config_defaults);
    }

    public static int getArticleDownloadFirst() {
        return getIntFlag("article_download_first");
    }

    public static String getShowRateForUsers() {
        return getStringFlag("show_rate_for_users");
    }

    public static int getArticleGoPremiumFirst() {
        return getIntFlag("article_go_premium_first");
    }

    public static int getSpecialOfferInterval() {
        return getIntFlag("special_offer_interval");
    }

    public static int getArticleInterstitialFirst() {
        return getIntFlag("article_interstitial_first");
    }

    public static String getSubscriptionMonthly() {
        return getStringFlag("subscription_monthly");
    }

    public static int getArticleLicenseFirst() {
        return getIntFlag("article_license_first");
    }

    public static String getSubscriptionWeekly() {
        return getStringFlag("subscription_weekly");
    }

    public static int getArticleOfferAppFirst() {
        return getIntFlag("article_offer_app_first");
    }

    public static String getSubscriptionYearly() {
        return getStringFlag("subscription_yearly");
    }

    public static int getArticlePopupInterval() {
        return getIntFlag("article_popup_interval");
    }

    public static String getSubscriptionYearlyPromo() {
        return getStringFlag("subscription_yearly_promo");
    }

    public static String getArticlePopupTypes() {
        return getStringFlag("article_popup_types");
    }

    public static boolean isUserNotSpend() {
        return getBooleanFlag("user_not_spend");
    }

    public static int getArticleRateFirst() {
        return getIntFlag("article_rate_first");
    }

    public static int getYearlySaving() {
        return getIntFlag("yearly_saving");
    }

    public static int getArticleRemoveAdsFirst() {
        return getIntFlag("article_remove_ads_first");
    }

    public static int getFreeWordsAfterChangeDay() {
        return getIntFlag("free_words_after_change_day");
    }

    public static int getFreeWordsBeforeChangeDay() {
        return getIntFlag("free_words_before_change_day");
    }

    public static String getBannerTypeNew() {
        return getStringFlag("banner_type_new");
    }

    public static String getBulkNotificationBigPicture() {
        return getStringFlag("bulk_notification_big_picture");
    }

    public static String getBulkNotificationDate() {
        return getStringFlag("bulk_notification_date");
    }

    public static String getBulkNotificationDiscount() {
        return getStringFlag("bulk_notification_discount");
    }

    public static String getBulkNotificationInapp() {
        return getStringFlag("bulk_notification_inapp");
    }

    public static String getBulkNotificationText() {
        return getStringFlag("bulk_notification_text");
    }

    public static String getBulkNotificationTitle() {
        return getStringFlag("bulk_notification_title");
    }

    public static String getBulkNotificationType() {
        return getStringFlag("bulk_notification_type");
    }

    /**
     * Like every getter here, this reads the active value on each call, so a later activated fetch
     * changes the result without a restart.
     */
    public static boolean isCardPremiumInArticle() {
        return getBooleanFlag("card_premium_in_article");
    }
}
