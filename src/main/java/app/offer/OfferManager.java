/*
 * Keeps one process-wide record of cross-promotion offers: the offer the user picked but has not
 * installed yet, the offer last shown, which of the five offer keys have been accepted, and when
 * the shown offer expires. init builds the single instance, derives an AES key and loads the
 * record from a private file; if the read fails, it resets the record to defaults and rewrites the
 * file. Eligibility checks combine the feature-flag offer list and thresholds, the install age,
 * the accepted flags and the installed packages. Acceptance and reporting update the record, save
 * it through writeState and log analytics events.
 */
package app.offer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import app.flavor.FeatureFlags;

import app.startup.InstallDays;

import app.experiment.ExperimentConfig;

import license.store.LicenseStore;

import app.util.DeviceUtils;
import app.util.TimeUtils;

import promo.PromoAnalytics;

/**
 * findActiveOffer, computeOfferActive and the per-offer eligibility checks use getInstance()
 * without calling init, so init, acceptCurrentOffer, isEligible or reportOffer must have run
 * before them.
 */
public class OfferManager {
    /**
     * Null when Cipher.getInstance fails; readState and writeState then both use the plain file
     * stream, so reads and writes still match.
     */
    private Cipher cipher;
    /**
     * Per-offer accepted flags, restored by readState and set true by acceptCurrentOffer through
     * the matching setter, which also starts the expiry window.
     */
    private boolean fileCommanderAccepted;
    private boolean mediaAccepted;
    private boolean officeAccepted;
    private boolean quickPdfAccepted;
    private boolean translatorAccepted;
    /**
     * Offer the user picked but has not installed; holds the string "null" instead of Java null
     * because writeUTF cannot write null, and getAcceptedOffer maps it back.
     */
    private String acceptedOffer;
    /**
     * Same time units as TimeUtils.getCurrentTime(); set to the current time plus the
     * accepted offer's threshold.
     */
    private int expiryTime;
    /**
     * Offer whose acceptance was last recorded; uses the same "null" convention as acceptedOffer.
     */
    private String shownOffer;
    /**
     * AES key built in initCrypto and used for both reading and writing the state file.
     */
    private SecretKeySpec cipherKey;
    /**
     * Dot followed by the SHA-1/Base64 hash of the package name, computed in initCrypto.
     */
    private String packagePrefix;

    /**
     * volatile so the double-checked locking in init publishes the instance reference safely to
     * other threads.
     */
    private volatile static OfferManager instance;

    /**
     * Last result of computeOfferActive, cached in a static field.
     */
    private static boolean offerActive;

    private OfferManager() {
    }

    /**
     * Returns false when the file does not exist yet, as on first run, so load writes defaults;
     * otherwise returns the result of readState.
     */
    private boolean loadState(Context context) {
        boolean result = false;
        try {
            FileInputStream in = context.openFileInput(".msOfferAppData");
            result = readState(context, in);
        } catch (FileNotFoundException e) {
        }
        return result;
    }

    /**
     * Reads the fields in exactly the order writeState writes them. Any field that fails to read
     * makes the result false, which tells load to reset and rewrite the whole record. The stream
     * passed in is always closed here.
     */
    private boolean readState(Context context, FileInputStream in) {
        boolean result = true;
        DataInputStream inputStream = null;
        InputStream encIn = null;
        try {
            encIn = in;
            if (cipher != null) { /* Could be null if initCrypto failed */
                try {
                    // Re-initialised on every read because the same Cipher object is shared with
                    // writeState, which leaves it in encrypt mode.
                    cipher.init(Cipher.DECRYPT_MODE, cipherKey);
                    encIn = new CipherInputStream(in, cipher);
                } catch (Throwable t) {
                }
            }
            // Read the state from the current file. On a read error the caller resets it.
            inputStream = new DataInputStream(encIn);

            // Each field has its own try, so fields read before a failure keep their values while
            // the read is still marked as failed.
            try {
                officeAccepted = inputStream.readBoolean();
            } catch (Exception exp) {
                result = false;
            }
            try {
                fileCommanderAccepted = inputStream.readBoolean();
            } catch (Exception exp) {
                result = false;
            }
            try {
                mediaAccepted = inputStream.readBoolean();
            } catch (Exception exp) {
                result = false;
            }
            try {
                quickPdfAccepted = inputStream.readBoolean();
            } catch (Exception exp) {
                result = false;
            }
            try {
                // Passing false keeps the setter from writing the file while it is still being
                // read.
                setAcceptedOffer(inputStream.readUTF(), false, context);
            } catch (Exception exp) {
                result = false;
            }
            try {
                setShownOffer(inputStream.readUTF(), false, context);
            } catch (Exception exp) {
                result = false;
            }
            try {
                // Expiry in TimeUtils.getCurrentTime() units, as stored by the accepted setters.
                expiryTime = inputStream.readInt();
            } catch (Exception exp) {
                result = false;
            }

            // An older file may end before this field
            try {
                translatorAccepted = inputStream.readBoolean();
            } catch (Exception exp) {
                // An EOFException here counts as success, so a record that ends before this field
                // still loads, and translatorAccepted keeps its prior value. Any other exception
                // marks failure. The assignment replaces any earlier result.
                result = exp instanceof EOFException;
            }

        } catch (Throwable t) {
        } finally {
            // Close the inner wrapper
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            // Close the outer wrapper if it has been instantiated
            if (in != encIn && encIn != null) {
                try {
                    encIn.close();
                } catch (IOException e) {
                }
            }
            // Closing inputStream already closes the streams it wraps; these closes cover the
            // cases where the wrapper was never built.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Resets the "accepted-app-uninstall-logged" flag in the default preferences to false; apply()
     * writes it asynchronously.
     */
    private static void clearUninstallLogFlag(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("accepted-app-uninstall-logged", false);
        edit.apply();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, which replaces the file's contents. A FileNotFoundException
     * is swallowed, so the in-memory state then stays unsaved.
     */
    private void saveState(Context context) {
        try {
            FileOutputStream out = context.openFileOutput(".msOfferAppData", 0);
            writeState(out);
        } catch (FileNotFoundException e) {
        }
    }

    /**
     * Writes the record in the fixed order readState expects: four booleans, acceptedOffer,
     * shownOffer, expiryTime, then translatorAccepted. Each field has its own try, so a failed
     * write does not skip the fields after it.
     */
    private void writeState(FileOutputStream fos) {
        DataOutputStream out = null;
        OutputStream encOut = null;
        try {
            encOut = fos;
            if (cipher != null) {
                try {
                    // Same shared Cipher as readState, so it must be switched to encrypt mode
                    // before each save.
                    cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
                    encOut = new CipherOutputStream(fos, cipher);
                } catch (Throwable t) {
                }
            }
            out = new DataOutputStream(encOut);
            try {
                out.writeBoolean(officeAccepted);
            } catch (Exception exp) {
            }
            try {
                out.writeBoolean(fileCommanderAccepted);
            } catch (Exception exp) {
            }
            try {
                out.writeBoolean(mediaAccepted);
            } catch (Exception exp) {
            }
            try {
                out.writeBoolean(quickPdfAccepted);
            } catch (Exception exp) {
            }
            try {
                // After any setter call, acceptedOffer and shownOffer hold "null" rather than Java
                // null, which writeUTF needs.
                out.writeUTF(acceptedOffer);
            } catch (Exception exp) {
            }
            try {
                out.writeUTF(shownOffer);
            } catch (Exception exp) {
            }
            try {
                out.writeInt(expiryTime);
            } catch (Exception exp) {
            }

            // Written last so that older files stay readable
            try {
                out.writeBoolean(translatorAccepted);
            } catch (Exception exp) {
            }
        } catch (Throwable t) {
        } finally {
            // Closing out first also closes encOut, and CipherOutputStream.close finishes the
            // cipher and writes the last padded block; without it the file would end mid-block.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            // Close the outer wrapper if it has been instantiated
            if (fos != encOut && encOut != null) {
                try {
                    encOut.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns the SHA-1 digest of the ASCII bytes of in, Base64-encoded with flags 10, which are
     * Base64.URL_SAFE (8) plus Base64.NO_WRAP (2). The 20-byte digest becomes 28 characters, one
     * of them '=' padding, with '-' and '_' in place of '+' and '/'.
     */
    private String hashSha1Base64(String in) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MSDict", "Error initializing SHA1 message digest");
        }
        try {
            md.update(in.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] messageDigest = md.digest();
        return Base64.encodeToString(messageDigest, 10);
    }

    //////////////////////////
    ///Offer logic starts here
    //////////////////////////

    /**
     * Accept the pending offer once its app is installed.
     *
     * @return true if the current offer has been accepted, false otherwise
     */
    public static boolean acceptCurrentOffer(Context appContext) {
        // init loads the record on the first call in the process, so the accepted offer read below
        // comes from disk.
        init(appContext);
        String acceptedOffer = getInstance().getAcceptedOffer();
        boolean acceptedOfferRes = false;
        // Nothing happens until the app behind the picked offer is installed; unknown keys reach
        // the default case of isOfferInstalled and give false.
        if (acceptedOffer != null && isOfferInstalled(appContext, acceptedOffer)) {
            // The flag checks make acceptance one-shot: a repeat call returns false and does not
            // log again. Each setter called with save true also records the shown offer, starts
            // the expiry window and clears acceptedOffer, so the next call finds no pending offer.
            switch (acceptedOffer) {
                case "file_commander":
                    if (!getInstance().getFileCommanderAccepted()) {
                        getInstance().setFileCommanderAccepted(true, true, appContext);
                        PromoAnalytics.logEvent(appContext, "Offer_Accepted_File_Commander");
                        acceptedOfferRes = true;
                    }
                    break;
                case "media":
                    if (!getInstance().getMediaAccepted()) {
                        getInstance().setMediaAccepted(true, true, appContext);
                        PromoAnalytics.logEvent(appContext, "Offer_Accepted_Media");
                        acceptedOfferRes = true;
                    }
                    break;
                case "office":
                    if (!getInstance().getOfficeAccepted()) {
                        getInstance().setOfficeAccepted(true, true, appContext);
                        PromoAnalytics.logEvent(appContext, "Offer_Accepted_Office");
                        acceptedOfferRes = true;
                    }
                    break;
                case "quick_pdf_scanner":
                    if (!getInstance().getQuickPdfAccepted()) {
                        getInstance().setQuickPdfAccepted(true, true, appContext);
                        PromoAnalytics.logEvent(appContext, "Offer_Accepted_Quick_PDF");
                        acceptedOfferRes = true;
                    }
                    break;
                case "translator":
                    if (!getInstance().getTranslatorAccepted()) {
                        getInstance().setTranslatorAccepted(true, true, appContext);
                        PromoAnalytics.logEvent(appContext, "Offer_Accepted_Translator");
                        acceptedOfferRes = true;
                    }
                    break;
            }
        }
        // Only a new acceptance resets the uninstall-logged preference.
        if (acceptedOfferRes) {
            clearUninstallLogFlag(appContext);
        }
        return acceptedOfferRes;
    }

    /**
     * The outer test skips the lock once the instance exists; the inner test stops two threads
     * from both loading. With a null context, load does nothing and the fields keep their
     * defaults, and later calls never reload because the instance already exists.
     */
    public static void init(Context context) {
        if (instance == null)
            synchronized (OfferManager.class) {
                if (instance == null) {
                    instance = new OfferManager();
                    instance.load(context);
                }
            }
    }

    private void initCrypto(Context context) {
        // A 28-character hash plus the leading dot gives a 29-character prefix.
        packagePrefix = "." + hashSha1Base64(context.getPackageName());
        byte[] keyData = "YOUR_ENCRYPTION_KEY".getBytes();

        try {
            // MD5 turns the key bytes into exactly 16 bytes, an AES-128 key. If the digest throws,
            // keyData stays the raw bytes and the second SecretKeySpec below uses them as they
            // are.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            keyData = digest.digest(keyData);
            cipherKey = new SecretKeySpec(keyData, "AES");
            keyData = cipherKey.getEncoded();
        } catch (Throwable ignored) {
        }
        cipherKey = new SecretKeySpec(keyData, "AES");
        try {
            // Plain "AES" lets the provider choose the mode and padding; reads and writes agree
            // because both use this one object. On failure cipher stays null and the state file is
            // handled unencrypted.
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
        }
    }

    /**
     * Given a list of offers (app names) (ex. file_commander-quick_pdf_scanner, etc), return the first one that is eligible,
     * unless an offer has already been chosen.
     *
     * @param context used to find installed apps and the install age
     * @return a string containing the eligible app name as described above
     */
    public static String findActiveOffer(Context context) {
        // A pending accepted offer wins over the flag list, so once the user picks an offer it
        // keeps being returned until acceptance clears it.
        String activeOffer = OfferManager.getInstance().getAcceptedOffer();
        if (activeOffer == null) {
            String strOffers = FeatureFlags.getOfferList();
            String offers[] = null;
            if (!TextUtils.isEmpty(strOffers)) {
                // The offer list is a '-'-separated string; for example "office-translator" splits
                // into "office" and "translator", which are scanned in that order.
                offers = strOffers.split("-");
            }

            if (LicenseStore.getInstance() != null && offers != null) {
                int daysSinceInstall = InstallDays.getDaysSinceInstall(context);
                // The first entry in list order that passes its eligibility check wins, so for
                // "media-office" with both eligible the result is "media". Entries that match no
                // known key are skipped; if nothing qualifies, or the license store or list is
                // missing, the result is null.
                for (String offer : offers) {
                    if (offer.equals("translator") && isTranslatorEligible(context, strOffers, daysSinceInstall)) {
                        activeOffer = "translator";
                        break;
                    }
                    if (offer.equals("quick_pdf_scanner") && isQuickPdfEligible(context, strOffers, daysSinceInstall)) {
                        activeOffer = "quick_pdf_scanner";
                        break;
                    }
                    if (offer.equals("office") && isOfficeEligible(context, strOffers, daysSinceInstall)) {
                        activeOffer = "office";
                        break;
                    }
                    if (offer.equals("file_commander") && isFileCommanderEligible(context, strOffers, daysSinceInstall)) {
                        activeOffer = "file_commander";
                        break;
                    }
                    if (offer.equals("media") && isMediaEligible(context, strOffers, daysSinceInstall)) {
                        activeOffer = "media";
                        break;
                    }
                }
            }
        }
        return activeOffer;
    }

    public static OfferManager getInstance() {
        return instance;
    }

    private void load(Context context) {
        if (context != null) {
            initCrypto(context);
            if (!loadState(context)) {
                // Resets every field and saves at once, so a corrupt or partial file is replaced
                // by a full default record.
                officeAccepted = false;
                fileCommanderAccepted = false;
                quickPdfAccepted = false;
                mediaAccepted = false;
                translatorAccepted = false;
                setAcceptedOffer(null, false, context);
                setShownOffer(null, false, context);
                expiryTime = 0;
                saveState(context);
            }
        }
    }

    /**
     * Updates the static offerActive cache: true only when a shown offer exists and its app is
     * installed.
     */
    private static boolean computeOfferActive(Context context) {
        String shownOffer = getInstance().getShownOffer();
        offerActive = shownOffer != null && isOfferInstalled(context, shownOffer);
        return offerActive;
    }

    /**
     * Maps an offer key to its package check, and keys not listed give false; offer must be
     * non-null because a String switch dereferences it.
     */
    public static boolean isOfferInstalled(Context context, String offer) {

        switch (offer) {
            case "file_commander":
                return isFileCommanderInstalled(context);
            case "media":
                return isMediaInstalled(context);
            case "office":
                return isOfficeInstalled(context);
            case "quick_pdf_scanner":
                return isQuickPdfInstalled(context);
            case "translator":
                return isTranslatorInstalled(context);
            default:
                return false;
        }
    }

    /**
     * Check whether the provided context is eligible to have a special offer dialog
     * shown to them.
     * The result will be true if the license store is available, experiments are enabled
     * and one of the listed offers is eligible: its app is not installed, its offer was not
     * accepted yet, and the install age is unknown or longer than the offer's threshold.
     */
    public static boolean isOfferEligible(Context context) {

        int days = -1;
        // Without the license store the answer is false; otherwise the install age goes to
        // isEligible, where -1 counts as an unknown age.
        if (LicenseStore.getInstance() != null) {
            days = InstallDays.getDaysSinceInstall(context);
            return isEligible(context, days);
        }
        return false;
    }

    /**
     * Tests if the eligibility matrix for the special offer is met.
     */
    public static boolean isEligible(Context context, int daysSinceFirstAppInstall) {
        init(context);
        boolean experimentsEnabled = ExperimentConfig.isEnabled(context);
        String strOffers = FeatureFlags.getOfferList();
        boolean eligible;
        // With experiments off, no offer is eligible whatever the flags say.
        if (experimentsEnabled) {
            // These checks run in a different order from findActiveOffer's list order; that only
            // changes which checks short-circuit, since the result is true as soon as any one
            // offer is eligible.
            eligible = isOfficeEligible(context, strOffers, daysSinceFirstAppInstall) ||
                    isFileCommanderEligible(context, strOffers, daysSinceFirstAppInstall) ||
                    isQuickPdfEligible(context, strOffers, daysSinceFirstAppInstall) ||
                    isTranslatorEligible(context, strOffers, daysSinceFirstAppInstall) ||
                    isMediaEligible(context, strOffers, daysSinceFirstAppInstall);
        } else {
            eligible = false;
        }

        return eligible;
    }

    /**
     * Eligible when the raw list contains "file_commander" as a substring, the threshold is
     * positive, the install age is -1 or strictly above the threshold, the offer was not accepted
     * and no matching package is installed. With threshold 7, age 7 fails while age 8 or -1
     * passes; a threshold of 0 turns the offer off. strOffers must be non-null.
     */
    public static boolean isFileCommanderEligible(Context context, String strOffers, int daysSinceFirstAppInstall) {

        if (strOffers.contains("file_commander")) {
            long threshold = FeatureFlags.getFileCommanderThreshold();
            if (threshold > 0 && (daysSinceFirstAppInstall == -1 || daysSinceFirstAppInstall > threshold) && !getInstance().getFileCommanderAccepted() && !isFileCommanderInstalled(context)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMediaEligible(Context context, String strOffers, int daysSinceFirstAppInstall) {
        // Same rule as isFileCommanderEligible with the "media" key and threshold; because the
        // match is on a substring, any list entry containing "media" counts.
        if (strOffers.contains("media")) {
            long threshold = FeatureFlags.getMediaThreshold();
            if (threshold > 0 && (daysSinceFirstAppInstall == -1 || daysSinceFirstAppInstall > threshold) && !getInstance().getMediaAccepted() && !isMediaInstalled(context)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOfficeEligible(Context context, String strOffers, int daysSinceFirstAppInstall) {
        // Same rule with the "office" key, the office threshold and the office accepted flag and
        // packages.
        if (strOffers.contains("office")) {
            long threshold = FeatureFlags.getOfficeThreshold();
            if (threshold > 0 && (daysSinceFirstAppInstall == -1 || daysSinceFirstAppInstall > threshold) && !getInstance().getOfficeAccepted() && !isOfficeInstalled(context)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isQuickPdfEligible(Context context, String strOffers, int daysSinceFirstAppInstall) {
        // Same rule with the "quick_pdf_scanner" key and its threshold, flag and packages.
        if (strOffers.contains("quick_pdf_scanner")) {
            long threshold = FeatureFlags.getQuickPdfThreshold();

            if (threshold > 0 && (daysSinceFirstAppInstall == -1 || daysSinceFirstAppInstall > threshold) && !getInstance().getQuickPdfAccepted() && !isQuickPdfInstalled(context)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTranslatorEligible(Context context, String strOffers, int daysSinceFirstAppInstall) {
        // Same rule with the "translator" key and its threshold, flag and package.
        if (strOffers.contains("translator")) {
            long threshold = FeatureFlags.getTranslatorThreshold();

            if (threshold > 0 && (daysSinceFirstAppInstall == -1 || daysSinceFirstAppInstall > threshold) && !getInstance().getTranslatorAccepted() && !isTranslatorInstalled(context)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFileCommanderInstalled(Context context) {
        // True if any of these five package names is installed.
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman.dcm") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman.mobiron") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman.sonychina") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman.maxwell");
    }

    public static boolean isMediaInstalled(Context context) {
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.ubreader_west");
    }

    public static boolean isOfficeInstalled(Context context) {
        // True if any of these three package names is installed.
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.office") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.editor.office_registered") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.editor.office_with_reg");
    }

    public static boolean isQuickPdfInstalled(Context context) {
        // True if either of the two package names is installed.
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.mobiscanner") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.mobiscannerpro");
    }

    public static boolean isTranslatorInstalled(Context context) {
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
    }

    /**
     * Returns true while the shown offer is unexpired and its app is still installed. When the
     * shown offer is unexpired but its app is gone, it logs an uninstall event on each such call
     * and returns false. It also refreshes offerActive.
     */
    public static boolean reportOffer(Context context) {
        init(context);
        String shownOffer = OfferManager.getInstance().getShownOffer();
        boolean isExpired = OfferManager.getInstance().isOfferExpired();
        boolean isActiveOffer = computeOfferActive(context);
        if (shownOffer != null && !isExpired && !isActiveOffer) {
            PromoAnalytics.logUninstallOffer(context, shownOffer);
        }
        return shownOffer != null && !isExpired && isActiveOffer;
    }

    public boolean getFileCommanderAccepted() {
        return fileCommanderAccepted;
    }

    public boolean getMediaAccepted() {
        return mediaAccepted;
    }

    public boolean getOfficeAccepted() {
        return officeAccepted;
    }

    public boolean getQuickPdfAccepted() {
        return quickPdfAccepted;
    }

    public boolean getTranslatorAccepted() {
        return translatorAccepted;
    }

    public void setShownOffer(String offer, boolean saveState, Context context) {
        // Null is stored as the string "null" so writeState can write it; pass saveState false to
        // batch several changes into one save.
        this.shownOffer = offer == null ? "null" : offer;
        if (saveState)
            saveState(context);
    }

    public void setFileCommanderAccepted(boolean fileCommanderAccepted, boolean saveState, Context context) {
        // Accepting (true) also marks the offer as shown, sets expiryTime to now plus the
        // threshold and clears the pending offer, all before one optional save. For example, now
        // 1000 and threshold 30 give expiryTime 1030. Passing false changes only the flag.
        this.fileCommanderAccepted = fileCommanderAccepted;
        if (fileCommanderAccepted) {
            setShownOffer("file_commander", false, context);
            int expTime = FeatureFlags.getFileCommanderThreshold();
            this.expiryTime = TimeUtils.getCurrentTime() + expTime;
            this.setAcceptedOffer(null, false, context);
        }
        if (saveState)
            saveState(context);
    }

    /**
     * Sets whether the special offer for the media app installation has been accepted.
     */
    public void setMediaAccepted(boolean mediaAccepted, boolean saveState, Context context) {
        this.mediaAccepted = mediaAccepted;
        if (mediaAccepted) {
            setShownOffer("media", false, context);
            int expTime = FeatureFlags.getMediaThreshold();
            this.expiryTime = TimeUtils.getCurrentTime() + expTime;
            // Clearing acceptedOffer makes findActiveOffer go back to the flag list on its next
            // call.
            this.setAcceptedOffer(null, false, context);
        }
        if (saveState)
            saveState(context);
    }

    /**
     * Sets whether the special offer for the office app installation has been accepted.
     */
    public void setOfficeAccepted(boolean officeAccepted, boolean saveState, Context context) {
        this.officeAccepted = officeAccepted;
        if (officeAccepted) {
            setShownOffer("office", false, context);
            int expTime = FeatureFlags.getOfficeThreshold();
            this.expiryTime = TimeUtils.getCurrentTime() + expTime;
            // Done before the optional save below, so one write covers the flag, shown offer,
            // expiry and cleared pending offer.
            this.setAcceptedOffer(null, false, context);
        }
        if (saveState)
            saveState(context);
    }

    /**
     * Sets whether the special offer for the quick_pdf_scanner installation has been accepted.
     */
    public void setQuickPdfAccepted(boolean quickPdfAccepted, boolean saveState, Context context) {
        this.quickPdfAccepted = quickPdfAccepted;
        if (quickPdfAccepted) {
            setShownOffer("quick_pdf_scanner", false, context);
            int expTime = FeatureFlags.getQuickPdfThreshold();
            this.expiryTime = TimeUtils.getCurrentTime() + expTime;
            this.setAcceptedOffer(null, false, context);
        }
        if (saveState)
            saveState(context);
    }

    /**
     * Sets whether the special offer for the translator app installation has been accepted.
     */
    public void setTranslatorAccepted(boolean translatorAccepted, boolean saveState, Context context) {
        this.translatorAccepted = translatorAccepted;
        if (translatorAccepted) {
            setShownOffer("translator", false, context);
            int expTime = FeatureFlags.getTranslatorThreshold();
            this.expiryTime = TimeUtils.getCurrentTime() + expTime;
            this.setAcceptedOffer(null, false, context);
        }
        if (saveState)
            saveState(context);
    }

    public void setAcceptedOffer(String offer, boolean saveState, Context context) {
        // "null" stands for no offer, so an offer literally named "null" reads back as null.
        this.acceptedOffer = offer == null ? "null" : offer;
        if (saveState)
            saveState(context);
    }

    public String getShownOffer() {
        // Maps the "null" marker back to Java null; a field that is still null also gives null.
        return "null".equals(shownOffer) ? null : shownOffer;
    }

    public int getExpiryTime() {
        return expiryTime;
    }

    public String getAcceptedOffer() {
        return "null".equals(acceptedOffer) ? null : acceptedOffer;
    }

    public boolean isOfferExpired() {
        int et = getExpiryTime();
        int now = TimeUtils.getCurrentTime();
        // Expired only once the current time is strictly past expiryTime and a shown offer exists:
        // expiryTime 1030 is still live at 1030 and expired at 1031. With no shown offer it is
        // never expired.
        return getShownOffer() != null && now > et;
    }
}
