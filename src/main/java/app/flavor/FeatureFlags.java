package app.flavor;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.SpeechSearchActivity;

/**
 * Product settings of this edition. Most come from RemoteConfig, so without a fetched config they
 * are the defaults in remote_config_defaults; the rest belong to the build flavour, here the plain
 * Google Play edition: billing through Play, with ads, and nothing unlocked before a purchase.
 */
public abstract class FeatureFlags {

    public enum Flavor {
        gplay, bemobi, huawei
    }

    private static final Flavor FLAVOR = Flavor.gplay;

    // App pages of the flavour's store, by application id
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    // Number of free trial days the subscription plans are sold with
    private static final int TRIAL_DAYS = 7;

    // Discount the partner-app promos announce, the same 50 % as the default promo product
    private static final int PROMO_DISCOUNT_PERCENT = 50;

    public static Flavor getFlavor() {
        return FLAVOR;
    }

    /**
     * Registers the default values, so every getter answers before the first fetch.
     */
    public static void initialize() {
        RemoteConfig.setDefaults();
    }

    public static void fetchConfig(RemoteConfigListener listener) {
        RemoteConfig.fetchConfig(listener);
    }

    public static void fetchRemoteConfig(RemoteConfigListener listener) {
        RemoteConfig.fetchConfig(listener);
    }

    // Edition switches

    /**
     * No edition ships without ads; a purchase removes them through the premium checks.
     */
    public static boolean isAdsRemoved() {
        return false;
    }

    /**
     * No edition ships unlocked; the full version needs a purchase or a licence.
     */
    public static boolean isUnlocked() {
        return false;
    }

    public static boolean isDialogsEnabled() {
        return true;
    }

    public static boolean isFeedbackEnabled() {
        return true;
    }

    public static boolean isHomeMenuEnabled() {
        return true;
    }

    public static boolean showSearchMenu() {
        return true;
    }

    public static boolean isMoreDictionariesEnabled() {
        return true;
    }

    /**
     * Beta tests run through Google Play.
     */
    public static boolean isBetaGroupEnabled(Context context) {
        return FLAVOR == Flavor.gplay;
    }

    /**
     * The app's page in the store.
     */
    public static String getPublisherUrl(Context context) {
        return STORE_URL + context.getPackageName();
    }

    public static String getShareFooter(Activity activity) {
        return getPublisherUrl(activity);
    }

    public static Class<?> getMicActivity() {
        return SpeechSearchActivity.class;
    }

    public static int getTrialDays(Activity activity) {
        return TRIAL_DAYS;
    }

    public static int getPromoDiscountPercent() {
        return PROMO_DISCOUNT_PERCENT;
    }

    // Ads

    /**
     * The chain of banner ad types, e.g. "admob-admob_n-ms".
     */
    public static String getBannerAdUnit() {
        return RemoteConfig.getBannerTypeNew();
    }

    public static String getInterstitialAdUnit() {
        return RemoteConfig.getInterstitialTypeNew();
    }

    public static int getCommercialFrequency() {
        return RemoteConfig.getArticlePopupInterval();
    }

    public static String getCommercialOrder() {
        return RemoteConfig.getArticlePopupTypes();
    }

    public static int getInterstitialCount() {
        return RemoteConfig.getArticleInterstitialFirst();
    }

    public static int getDownloadCount() {
        return RemoteConfig.getArticleDownloadFirst();
    }

    public static int getGoPremiumCount() {
        return RemoteConfig.getArticleGoPremiumFirst();
    }

    public static int getLicenseCount() {
        return RemoteConfig.getArticleLicenseFirst();
    }

    public static int getOfferAppCount() {
        return RemoteConfig.getArticleOfferAppFirst();
    }

    public static int getRateCount() {
        return RemoteConfig.getArticleRateFirst();
    }

    public static int getRemoveAdsCount() {
        return RemoteConfig.getArticleRemoveAdsFirst();
    }

    public static boolean isInterstitialInsteadOfGoPremium() {
        return RemoteConfig.isUserNotSpend();
    }

    // Start-up popups

    public static boolean isGoPremiumEnabled() {
        return RemoteConfig.isOnStartBuyScreenEnabled();
    }

    public static boolean isRemoveAdsEnabled() {
        return RemoteConfig.isOnStartRemoveAdsEnabled();
    }

    public static boolean isOfferAppEnabled() {
        return RemoteConfig.isOnStartOfferApp();
    }

    /**
     * "all" or "freemium".
     */
    public static String getRemoveAdsMode() {
        return RemoteConfig.getDictsWithRemoveAds();
    }

    // Rating

    public static boolean isRateEnabled() {
        return RemoteConfig.isRateDialogEnabled();
    }

    /**
     * The home rate card has its own switch for subscription apps.
     */
    public static boolean isRateEnabled(Context context) {
        if ("subscription".equals(getInAppType(context))) {
            return RemoteConfig.isHomeRateEnabledSubscription();
        }
        return RemoteConfig.isHomeRateEnabled();
    }

    /**
     * Which users are asked to rate.
     */
    public static String getRateSetting(Context context) {
        return RemoteConfig.getShowRateForUsers();
    }

    public static String getEdition(Context context) {
        return getRateSetting(context);
    }

    public static int getRateFirstPromptDays() {
        return RemoteConfig.getRateShowFirst();
    }

    public static int getRateRepeatPromptDays() {
        return RemoteConfig.getRateInterval();
    }

    // Cards, help and word lists

    public static String getPremiumCardLevels() {
        return RemoteConfig.getPremiumCards();
    }

    public static boolean isPremiumCardEnabled() {
        return RemoteConfig.isCardPremiumInArticle();
    }

    public static boolean isTranslatorPromoEnabled() {
        return RemoteConfig.isTranslatorCardEnabled();
    }

    public static boolean isHindiPromoEnabled() {
        return RemoteConfig.isHindiCardEnabled();
    }

    /**
     * Invites share the app's store link, so the invite card shows while the flavour has a store.
     */
    public static Object getInviteConfig() {
        return STORE_URL;
    }

    /**
     * "always" or "once".
     */
    public static String getTttHelpMode() {
        return RemoteConfig.getLookupHelpShowDisable();
    }

    /**
     * The free-word counter shows where free words are limited.
     */
    public static boolean isWordCounterEnabled() {
        return RemoteConfig.isLimitWordsUse();
    }

    public static boolean isWordListEnabled() {
        return RemoteConfig.isFixedWotdEnabled();
    }

    // Promo notifications

    public static boolean isBulkPromoEnabled(Context context) {
        return !TextUtils.isEmpty(getBulkPromoType());
    }

    public static String getBulkPromoType() {
        return RemoteConfig.getBulkNotificationType();
    }

    public static String getBulkPromoTitle() {
        return RemoteConfig.getBulkNotificationTitle();
    }

    public static String getBulkPromoText() {
        return RemoteConfig.getBulkNotificationText();
    }

    /**
     * yyyy-MM-dd.
     */
    public static String getBulkPromoDate() {
        return RemoteConfig.getBulkNotificationDate();
    }

    public static String getBulkPromoImageUrl() {
        return RemoteConfig.getBulkNotificationBigPicture();
    }

    /**
     * The in-app product a "promo" bulk notification sells.
     */
    public static String getBulkPromoLink() {
        return RemoteConfig.getBulkNotificationInapp();
    }

    /**
     * The promo product on the bulk promo day; "auto" derives it from the discount.
     */
    public static String getLookupHintOverride() {
        return RemoteConfig.getBulkNotificationInapp();
    }

    public static boolean isPersonalPromoEnabled(Context context) {
        return !TextUtils.isEmpty(getPersonalPromoTitle());
    }

    public static String getPersonalPromoTitle() {
        return RemoteConfig.getPersonalPromoTitle();
    }

    public static String getPersonalPromoText() {
        return RemoteConfig.getPersonalPromoBody();
    }

    public static int getPersonalPromoInterval() {
        return RemoteConfig.getPersonalPromoInterval();
    }

    // Partner-app offers

    /**
     * Offer names separated by '-', e.g. "file_commander-quick_pdf_scanner".
     */
    public static String getOfferList() {
        return RemoteConfig.getOfferApps();
    }

    public static String getNoAdsValue() {
        return String.valueOf(RemoteConfig.getSpecialOfferInterval());
    }

    public static int getFileCommanderThreshold() {
        return RemoteConfig.getAdFreeDaysFc();
    }

    public static int getMediaThreshold() {
        return RemoteConfig.getAdFreeDaysMedia();
    }

    public static int getOfficeThreshold() {
        return RemoteConfig.getAdFreeDaysOffice();
    }

    public static int getQuickPdfThreshold() {
        return RemoteConfig.getAdFreeDaysQpdf();
    }

    public static int getTranslatorThreshold() {
        return RemoteConfig.getAdFreeDaysTranslator();
    }

    // Purchases: "subscription", "one-time" or "not-initialized"

    public static String getInAppType(Context context) {
        return RemoteConfig.getInappTypeNew();
    }

    public static int getYearlyDiscountPercent(Activity activity) {
        return RemoteConfig.getYearlySaving();
    }

    // Product ids that replace the dictionary's own when set. SkuType maps each to its plan,
    // PurchaseType queries them all.

    public static String getWeeklyTestSkuOverride(Context context) {
        return RemoteConfig.getSubscriptionWeekly();
    }

    public static String getMonthlySkuOverride(Context context) {
        return RemoteConfig.getSubscriptionMonthly();
    }

    public static String getYearlySkuOverride(Context context) {
        return RemoteConfig.getSubscriptionYearly();
    }

    public static String getYearlyPromoSkuOverride(Context context) {
        return RemoteConfig.getSubscriptionYearlyPromo();
    }

    /**
     * The one-time product (SkuType.OneTime).
     */
    public static String getWeeklySkuOverride() {
        return RemoteConfig.getInappOneTime();
    }

    public static String getOneTimePromoSkuOverride() {
        return RemoteConfig.getInappOneTimePromo();
    }

    public static String getMonthlySubscriptionId(Context context) {
        return getMonthlySkuOverride(context);
    }

    public static String getYearlySubscriptionId(Context context) {
        return getYearlySkuOverride(context);
    }

    public static String getPremiumSubscriptionId(Context context) {
        return getYearlyPromoSkuOverride(context);
    }

    public static String getBundleSubscriptionId(Context context) {
        return getWeeklyTestSkuOverride(context);
    }

    public static String getOneTimeId() {
        return getWeeklySkuOverride();
    }

    public static String getOneTimeIdAlt() {
        return getOneTimePromoSkuOverride();
    }
}
