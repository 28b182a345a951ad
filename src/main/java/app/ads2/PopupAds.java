/*
 * Chooses which popup type to show from static session flags and rotation indexes kept in the
 * "popup_on_article" preferences. getPopupType syncs the experiment flag, resets rotation when the
 * install day count changes and lazily builds an ordered list of eligible ad items. It then
 * prefers GoPremium, the download prompt and the rotating pick in that order, with Rate overriding
 * and a blocked Interstitial turning into None. requestPopup, requestLicensePopup and checkPopup
 * form a separate path that yields a popup only after both request flags are set and before any
 * popup has been shown. resetState clears those session flags.
 */
package app.ads2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.buy.DeviceHelper;
import app.util.DeviceUtils;
import app.dialog.RemoveAdsFragment;
import app.dialogs.RatePrompt;
import app.experiment.ExperimentConfig;
import app.flavor.FeatureFlags;
import app.lookup.PurchaseChecker;
import app.lookup.WordLookup;
import app.network.NetworkUtil;
import app.offer.BillingHub;
import app.offer.OfferManager;
import app.startup.AppInitializer;
import app.startup.InstallDays;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import license.store.LicenseStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Utility methods that decide which popup (ad, prompt or dialog) to show.
 * State: dialogRequested, popupRequested, commercialShown guard the deferred popup;
 *        downloadShown tracks whether the download prompt was already chosen.
 *        adItems caches the ordered list of eligible ad items; currentAd is picked from it by a rotating index.
 */
public abstract class PopupAds {
    /**
     * Set once getPopupType chooses the download prompt, so later calls skip that prompt until
     * resetState.
     */
    public static boolean downloadShown;
    public static boolean shownThisSession;

    /**
     * Set by requestLicensePopup; isDeferredPopupAllowed needs both this flag and popupRequested
     * to be true.
     */
    private static boolean dialogRequested;
    private static boolean popupRequested;
    /**
     * Set once resolvePopup returns any popup. After that isDeferredPopupAllowed is false, and
     * pickPopup skips one rotating pick.
     */
    private static boolean commercialShown;
    /**
     * Makes that skip happen once: after this is set, commercialShown no longer blocks pickPopup
     * until resetState.
     */
    private static boolean skipNextCommercial;
    /**
     * Eligible AdItem entries in the configured order. getPopupType builds the list lazily, and
     * syncAdState rebuilds it when the experiment flag flips; pickPopup, loadCurrentAd and
     * advanceAdIndex index into it.
     */
    private static ArrayList adItems;
    /**
     * The item the rotation will show next. It is cleared on a new install day so that pickPopup
     * reloads it.
     */
    private static AdItem currentAd;
    /**
     * The last license text read by readLicenseText; a failed read leaves the previous value in
     * place.
     */
    public static String licenseText;

    /**
     * Clears only the session flags; adItems, currentAd, licenseText and the stored indexes
     * survive.
     */
    public static void resetState() {
        shownThisSession = false;
        downloadShown = false;
        popupRequested = false;
        dialogRequested = false;
        commercialShown = false;
        skipNextCommercial = false;
    }

    /**
     * Written with commit, so the value is on disk before the method returns. The key is the same
     * one read by isDownloadPromptSuppressed.
     */
    public static void setSuppressDownloadPrompt(Context context,
                                                 boolean suppress) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("suppres-download-prompt", suppress);
        edit.commit();
    }

    public static boolean shouldShowDownloadPrompt(Context context) {
        boolean shouldShowDownloadPrompt = false;
        WordLookup wordLookup = WordLookup.getInstance(context);

        // Any one of these conditions blocks the prompt; the prompt is chosen only when none of
        // them holds.
        if (downloadShown
                || !MSDictApp.isPremium(context)
                || isDownloadPromptSuppressed(context)
                || !wordLookup.isPremiumAvailable(context)
                || MainActivity.hasNoDownloadedDictionary(context)
                || DownloadService.isRunning()) {
            // A missing downloaded dictionary also persists suppression, so getNoInternetPopup and
            // getFallbackPopup stop offering Download as well.
            if (MainActivity.hasNoDownloadedDictionary(context)) {
                setSuppressDownloadPrompt(context, true);
            }
        } else {
            shouldShowDownloadPrompt = true;
        }

        return shouldShowDownloadPrompt;
    }

    /**
     * Reads the license asset on every call, which refreshes licenseText as a side effect. It
     * passes only when the deferred-popup flags allow it; the preference defaults to true.
     */
    private static boolean shouldShowLicense(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean("show_license_agreement", true) &&
                readLicenseText(context) != null &&
                isDeferredPopupAllowed(context);
    }

    private static boolean isItemEligible(Context context, AdItem adItem) {
        // Equivalent to: non-null and either a non-zero count or a type that is first in the
        // configured order. Example: without remote ad settings the order is just "Interstitial",
        // so an Interstitial item with count 0 still qualifies while a GoPremium item with count 0
        // does not.
        return (adItem != null && adItem.count != 0 && !isAdMatching(context, adItem)) ||
                (adItem != null && isAdMatching(context, adItem));
    }

    private static boolean isRateEligible(Context context) {

        // Checked left to right, so RatePrompt is consulted only when the rate feature flag is on.
        return FeatureFlags.isRateEnabled() &&
                RatePrompt.shouldShowRateDialog(context,
                        DeviceUtils.getVersionCode(context),
                        FeatureFlags.getRateSetting(context),
                        MSDictApp.isPremium(context)) &&
                MSDictApp.isMainScreenResumed() &&
                DeviceUtils.isRatingAllowed(context);
    }

    /**
     * The rotating pick in getPopupType runs only for the free edition.
     */
    private static boolean isPopupAllowed(Context context) {
        return MSDictApp.isFreeEdition(context);
    }

    /**
     * Compares the current install day count with the stored one, which defaults to 0. When a
     * license store exists and the counts differ, the three rotation indexes return to 0,
     * currentAd is dropped and the new count is stored. Example: stored 3, now 4 gives a reset and
     * stores 4. getPopupType ignores the returned flag.
     */
    private static boolean refreshInstallCounter(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int days_since_install = prefs.getInt("days-since-install", 0);

        // Both refreshes run before the comparison so that the day count read below is current.
        InstallDays.refresh(context);
        AppInitializer.init(context);

        if (LicenseStore.getInstance() != null &&
                InstallDays.getDaysSinceInstall(context) != days_since_install ) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("index-commercial-type", 0);
            // Set to 0 rather than -1, so the next pickPopup can show an ad at once, because 0 %
            // frequency is 0.
            edit.putInt("index-last-commercial", 0);
            edit.putInt("index-popup", 0);
            currentAd = null;
            days_since_install = InstallDays.getDaysSinceInstall(context);
            edit.putInt("days-since-install", days_since_install);
            edit.commit();
            return true;
        }
        return false;
    }

    /**
     * Requires a ready local install, no purchases, no billing products and an unrestricted
     * network.
     */
    private static boolean isGoPremiumEligible(Context context) {
        PurchaseChecker purchaseChecker = PurchaseChecker.getInstance(context);

        boolean result = WordLookup.getInstance(context).isLocalInstallReady() &&
                purchaseChecker.getPurchaseCount() <= 0 &&
                !BillingHub.hasProducts() &&
                !NetworkUtil.isRestricted(context);
        // Wordnet builds skip the isPurchased check; all other builds also require that nothing
        // was purchased.
        if (MSDictApp.isWordnet(context)) {
            return result;
        }
        return result && !MSDictApp.isPurchased(context);
    }

    /**
     * Reads the LicenseAgreement.txt asset in 1000-byte chunks, converts CRLF to LF, then stores
     * and returns the text. Any IOException, including a missing asset reported by open, yields
     * null.
     */
    private static String readLicenseText(Context context) {
        try {
            InputStream in = context.getAssets().open(
                    "LicenseAgreement.txt");
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int len = 1000;
            byte buf[] = new byte[len];
            try {
                while (true) {
                    int count = in.read(buf);
                    if (count < 0) {
                        break;
                    }
                    out.write(buf, 0, count);
                }
            } catch (IOException e) {
                return null;
            } finally {
                // Closing in finally releases the stream after a read failure too.
                in.close();
            }
            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            licenseText = out.toString().replace("\r\n", "\n");
        } catch (IOException ioe) {
            return null;
        }

        return licenseText;
    }

    /**
     * Decides whether the rotating ad is due using the index stored by the previous call, not the
     * one passed in, then records the passed index for the next call. Example with frequency 3 and
     * indexes 0,1,2,3,4: the first call finds -1 and returns None; the calls that read a stored 0
     * and 3 return the current ad; the others return None.
     */
    private static PopupType pickPopup(Context context, int index) {
        PopupType result = PopupType.None;
        SharedPreferences prefs =
                context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int i, last;

        // Requires a non-empty adItems; getPopupType calls this only after checking isEmpty.
        if(currentAd == null) {
            currentAd = loadCurrentAd(context);
        }

        boolean allow = true;

        // The first pick after resolvePopup showed something is skipped. skipNextCommercial then
        // stays set, so later picks are not blocked again.
        if (commercialShown && !skipNextCommercial) {
            allow = false;
            skipNextCommercial = true;
        }

        if (allow) {
            // advance to the next ad only when one is returned
            allow = false;
            last = prefs.getInt("index-last-commercial", -1);
            if (last != -1) {
                // AdSettings.getFrequency is 1 without remote settings, which makes every call
                // after the first one due.
                i = last % AdSettings.getFrequency(context);
                if (i == 0) {
                    result = currentAd.type;
                    allow = true;
                }
            }
        }

        SharedPreferences.Editor edit = prefs.edit();
        // Stored even when nothing is shown, so the modulo test follows the caller's index
        // sequence.
        edit.putInt("index-last-commercial", index);

        if (allow) {
            // The rotation moves to the next item only when its current item was returned.
            advanceAdIndex(prefs, edit);
        }

        edit.commit();

        // Runs after commit so that loadCurrentAd reads the advanced index from preferences.
        currentAd = loadCurrentAd(context);

        return result;
    }

    /**
     * Reads the stored rotation index and wraps it to 0, persisting the reset, when the list has
     * shrunk. Example: index 4 with three items gives item 0. The list must not be empty.
     */
    private static AdItem loadCurrentAd(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);;
        int adIndex = prefs.getInt("index-commercial-type", 0);

        if (adIndex >= adItems.size()) {
            adIndex = 0;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("index-commercial-type", adIndex);
            edit.commit();
        }
        return (AdItem) adItems.get(adIndex);
    }

    /**
     * Creates one item per popup type in a fixed sequence and keeps the eligible ones. Every type
     * except GoPremium is also dropped for ad-exempt editions and bundles. filterAdsByOrder sets
     * the final order.
     */
    public static ArrayList buildAdList(Context context) {
        ArrayList adList = new ArrayList();
        AdItem adItem;

        //----download ad-----
        adItem = AdItem.create(context, PopupType.Download);
        if (isItemEligible(context, adItem) && !MSDictApp.isAdExemptEdition(context) && !MSDictApp.isAdExemptBundle(context)) {
            adList.add(adItem);
        }
        //----------------------

        //----go premium ad----
        adItem = AdItem.create(context, PopupType.GoPremium);
        if (isItemEligible(context, adItem)) {
            adList.add(adItem);
        }
        //----------------------

        //----interstitial ad----
        adItem = AdItem.create(context, PopupType.Interstitial);
        if (isItemEligible(context, adItem) && !MSDictApp.isAdExemptEdition(context) && !MSDictApp.isAdExemptBundle(context)) {
            adList.add(adItem);
        }
        //-----------------------

        //----license ad----
        adItem = AdItem.create(context, PopupType.LicenseAgreement);
        if (isItemEligible(context, adItem) && !MSDictApp.isAdExemptEdition(context) && !MSDictApp.isAdExemptBundle(context)) {
            adList.add(adItem);
        }
        //------------------

        //----offer adList----
        adItem = AdItem.create(context, PopupType.OfferApp);
        if (isItemEligible(context, adItem) && !MSDictApp.isAdExemptEdition(context) && !MSDictApp.isAdExemptBundle(context)) {
            adList.add(adItem);
        }
        //--------------------

        //----rate adList----
        adItem = AdItem.create(context, PopupType.Rate);
        if (isItemEligible(context, adItem) && !MSDictApp.isAdExemptEdition(context) && !MSDictApp.isAdExemptBundle(context)) {
            adList.add(adItem);
        }
        //-------------------

        //----remove ads adList----
        adItem = AdItem.create(context, PopupType.RemoveAds);
        if (isItemEligible(context, adItem) && !MSDictApp.isAdExemptEdition(context) && !MSDictApp.isAdExemptBundle(context)) {
            adList.add(adItem);
        }
        //-------------------------

        return adList;
    }

    /**
     * Rebuilds the list in the order of the configured type names: for each name, the first
     * remaining item with that enum name moves from ads into the result. Unnamed items are
     * dropped, a null order yields an empty list, and the input list is modified. Interstitial is
     * considered only when the experiment is enabled. Example: "Interstitial-GoPremium" with the
     * experiment off gives only the GoPremium item.
     */
    private static ArrayList filterAdsByOrder(Context context, ArrayList ads) {
        ArrayList result = new ArrayList();
        String[] order = getAdOrder(context);

        if (order != null) {
            for (String orderLine : order) {
                for (AdItem adItem : (ArrayList<AdItem>)ads) {
                    if (ExperimentConfig.isEnabled(context) || (adItem.type != PopupType.Interstitial)) {
                        if (adItem.type.toString().equals(orderLine)) {
                            result.add(adItem);
                            ads.remove(adItem);
                            // Leaving the inner loop right after remove keeps the for-each
                            // iterator off the changed list, where it would throw
                            // ConcurrentModificationException.
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public static PopupType getPopupType(Context context) {
        PopupType resultPopup = PopupType.None;

        // Syncing first lets a flipped experiment flag rebuild adItems before the list is read.
        syncAdState(context);
        refreshInstallCounter(context);

        // Built lazily once; after that only syncAdState rebuilds it.
        if(adItems == null) {
            rebuildAds(context);
        }

        if (isGoPremiumEligible(context)) {
            resultPopup = PopupType.GoPremium;
        } else if (shouldShowDownloadPrompt(context)) {
            resultPopup = PopupType.Download;
            downloadShown = true;
        } else if (!adItems.isEmpty()) {
            if (isPopupAllowed(context)) {
                SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                int index = prefs.getInt("index-popup", 0);
                resultPopup = pickPopup(context, index);
                // index-popup advances on every free-edition call, whether or not an ad was
                // picked.
                index++;
                // The swap happens after the rotation has already advanced past the GoPremium
                // item.
                if(resultPopup == PopupType.GoPremium && FeatureFlags.isInterstitialInsteadOfGoPremium()) {
                    resultPopup = PopupType.Interstitial;
                }
                edit.putInt("index-popup", index);
                edit.commit();
            }
        }

        // Rate overrides whatever was chosen above.
        if (isRateEligible(context)) {
            resultPopup = PopupType.Rate;
        }

        // Checked last, so a Rate result is never replaced, while an Interstitial from the
        // rotation or from the swap becomes None when blocked.
        if(resultPopup == PopupType.Interstitial &&
                MSDictApp.getDataComponent(context).isInterstitialBlocked()) {
            resultPopup = PopupType.None;
        }

        return resultPopup;
    }

    /**
     * Sets dialogRequested; a popup comes back only if popupRequested is also set. Example:
     * calling requestPopup and then requestLicensePopup, the first returns None and the second may
     * return a popup.
     */
    public static PopupType requestLicensePopup(Context context, String tag) {
        dialogRequested = true;

        return resolvePopup(context, tag);
    }

    /**
     * Sets neither flag, so it returns a popup only after both request methods have run and
     * nothing has been shown yet.
     */
    public static PopupType checkPopup(Context context, String tag) {
        return resolvePopup(context, tag);
    }

    /**
     * Download needs a local dictionary, a premium build and no stored suppression; otherwise the
     * no-connection popup is returned.
     */
    public static PopupType getNoInternetPopup(Context context, boolean hasSomeDictLocal) {
        PopupType popupType = PopupType.NoInternetConnection;
        if (hasSomeDictLocal && MSDictApp.isPremium(context) && !isDownloadPromptSuppressed(context)) {
            popupType = PopupType.Download;
        }
        return popupType;
    }

    /**
     * A non-premium build gives GoPremium; a premium build gives Download unless the prompt is
     * suppressed, in which case it gives NoInternetConnection.
     */
    public static PopupType getFallbackPopup(Context context) {
        PopupType popupType = PopupType.GoPremium;
        if (MSDictApp.isPremium(context) && !isDownloadPromptSuppressed(context)) {
            popupType = PopupType.Download;
        } else if (MSDictApp.isPremium(context) && isDownloadPromptSuppressed(context)) {
            popupType = PopupType.NoInternetConnection;
        }
        return popupType;
    }

    public static PopupType requestPopup(Context context, String tag) {
        popupRequested = true;

        return resolvePopup(context, tag);
    }

    /**
     * The license has top priority; the remaining choices apply only to free editions.
     */
    private static PopupType selectPopupType(Context context, String tag) {
        PopupType popupType = PopupType.None;
        if (shouldShowLicense(context)) {
            return PopupType.LicenseAgreement;
        } else if (MSDictApp.isFreeEdition(context)) {
            String config = FeatureFlags.getRemoveAdsMode();
            WordLookup wordLookup = WordLookup.getInstance(context);
            boolean needInstall = wordLookup.needsLocalInstall();
            // && binds tighter than ||, so this means "all", or needInstall together with
            // "freemium".
            boolean favorableCondition = "all".equals(config) || needInstall && ("freemium".equals(config));
            if (FeatureFlags.isRemoveAdsEnabled() && favorableCondition && !RemoveAdsFragment.hasSavedChoice(context)) {
                return PopupType.RemoveAds;
            } else if (FeatureFlags.isOfferAppEnabled() && DeviceHelper.canShowOffer(context) &&
                    OfferManager.isOfferEligible(context)) {
                return PopupType.OfferApp;
            } else if (AdSettings.isEnabled(context)) {
                return PopupType.GoPremium;
            }
        }
        return popupType;
    }

    /**
     * Any non-None result sets commercialShown, which closes the deferred path until resetState
     * and makes pickPopup skip once.
     */
    private static PopupType resolvePopup(Context context, String tag) {
        PopupType popupType = PopupType.None;
        if (canShowPopup(context)) {
            popupType = selectPopupType(context, tag);
        }
        if (popupType != PopupType.None) {
            commercialShown = true;
        }
        return popupType;
    }

    /**
     * Splits the configured order on "-". Example: "Interstitial-GoPremium" gives two names; a
     * null setting stays null.
     */
    private static String[] getAdOrder(Context context) {
        String commercialType = AdSettings.getCommercialType(context);
        return commercialType != null ? commercialType.split("-") : null;
    }

    /**
     * The field is assigned only after filtering. currentAd is not reset here, and loadCurrentAd
     * wraps a stale index.
     */
    private static void rebuildAds(Context context) {
        ArrayList adItems = buildAdList(context);
        adItems = filterAdsByOrder(context, adItems);
        PopupAds.adItems = adItems;
    }

    private static boolean isAdMatching(Context context, AdItem adItem) {
        String[] order = getAdOrder(context);
        // Only the first configured name counts as matching.
        return adItem.type.toString().equals(order[0]);
    }

    private static boolean isDownloadPromptSuppressed(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("suppres-download-prompt", false);
    }

    /**
     * shouldShowLicense itself requires isDeferredPopupAllowed, so both branches need the deferred
     * flags; the first branch also refreshes licenseText.
     */
    private static boolean canShowPopup(Context context) {
        if (shouldShowLicense(context)) {
            return true;
        } else if (isDeferredPopupAllowed(context)) {
            return true;
        }
        return false;
    }

    /**
     * Increments and wraps the rotation index, e.g. 2 becomes 0 with three items. It only writes
     * to edit, so the caller must commit.
     */
    private static void advanceAdIndex(SharedPreferences prefs, SharedPreferences.Editor edit) {
        int adIndex = prefs.getInt("index-commercial-type", 0);
        adIndex++;
        if (adIndex >= adItems.size()) {
            adIndex = 0;
        }

        edit.putInt("index-commercial-type", adIndex);
    }

    /**
     * True only while nothing has been shown, both request methods have run and dictionaries
     * exist.
     */
    private static boolean isDeferredPopupAllowed(Context context) {
        return !commercialShown && popupRequested && dialogRequested
                && WordLookup.getInstance(context).hasDictionaries();
    }

    /**
     * The stored flag defaults to the current value, so a first run counts as unchanged. When the
     * experiment flag flips, adItems is rebuilt, because Interstitial filtering depends on it, and
     * the rotation advances by one.
     */
    public static void syncAdState(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        boolean isExperiment = ExperimentConfig.isEnabled(context);
        boolean isExperimentBefore = prefs.getBoolean("ad_state", isExperiment);
        if (isExperimentBefore != isExperiment) {
            rebuildAds(context);
            advanceAdIndex(prefs, edit);
            edit.putBoolean("ad_state", isExperiment);
        } else {
            edit.putBoolean("ad_state", isExperimentBefore);
        }
        edit.commit();
    }

    /**
     * Without remote ad settings these give an interstitial count of 0, a frequency of 1, the
     * order "Interstitial" and GoPremium enabled.
     */
    private abstract static class AdSettings {
        public static int getInterstitialInterval(Context context) {
            return MSDictApp.hasRemoteAdSettings(context) ? FeatureFlags.getInterstitialCount() : 0;
        }

        public static int getFrequency(Context context) {
            return MSDictApp.hasRemoteAdSettings(context) ? FeatureFlags.getCommercialFrequency() : 1;
        }

        public static String getCommercialType(Context context) {
            String result = PopupType.Interstitial.toString();
            if (MSDictApp.hasRemoteAdSettings(context)) {
                result = FeatureFlags.getCommercialOrder();
            }
            return result;
        }

        public static boolean isEnabled(Context context) {
            return MSDictApp.hasRemoteAdSettings(context) ?
                    FeatureFlags.isGoPremiumEnabled() : true;
        }
    }

    /**
     * Constant names are matched against the configured order strings through toString, so
     * renaming one changes which items are kept.
     */
    public enum PopupType {
        Download,
        GoPremium,
        Interstitial,
        LicenseAgreement,
        NoInternetConnection,
        None,
        OfferApp,
        Rate,
        RemoveAds
    }

    /**
     * Pairs a popup type with a configured count; a count of 0 excludes the item unless its type
     * is first in the order.
     */
    private static class AdItem {
        public PopupType type;
        public int count;

        /**
         * Returns null for None and NoInternetConnection; isItemEligible treats null as
         * ineligible.
         */
        public static AdItem create(Context context, PopupType type) {
            switch (type) {
                case Download:
                    return downloadItem();
                case GoPremium:
                    return goPremiumItem();
                case RemoveAds:
                    return removeAdsItem();
                case Interstitial:
                    return interstitialItem(context);
                case LicenseAgreement:
                    return licenseItem();
                case OfferApp:
                    return offerAppItem();
                case Rate:
                    return rateItem();
            }
            return null;
        }

        private static AdItem downloadItem() {
            return new AdItem(PopupType.Download, FeatureFlags.getDownloadCount());
        }

        private static AdItem goPremiumItem() {
            return new AdItem(PopupType.GoPremium, FeatureFlags.getGoPremiumCount());
        }

        private static AdItem removeAdsItem() {
            return new AdItem(PopupType.RemoveAds, FeatureFlags.getRemoveAdsCount());
        }

        private static AdItem interstitialItem(Context context) {
            return new AdItem(PopupType.Interstitial, AdSettings.getInterstitialInterval(context));
        }

        private static AdItem licenseItem() {
            return new AdItem(PopupType.LicenseAgreement, FeatureFlags.getLicenseCount());
        }

        private static AdItem offerAppItem() {
            return new AdItem(PopupType.OfferApp, FeatureFlags.getOfferAppCount());
        }

        private static AdItem rateItem() {
            return new AdItem(PopupType.Rate, FeatureFlags.getRateCount());
        }

        public AdItem(PopupType type, int count) {
            this.type = type;
            this.count = count;
        }
    }
}
