/*
 * Acts as the process-wide front end to a DictionaryService: most methods delegate directly, and
 * the rest pick and load dictionaries, run word lookups and launch MainActivity searches. Article
 * requests are queued as ArticleCallback objects in a singly linked list, and PendingDispatcher,
 * running on the main looper, makes the head the activeCallback that receives every event
 * LookupListener gets from the service. When the service reports onFinished, the active callback
 * is cleared and the next pending one is dispatched, so requests run one after another, newest
 * first. Static helpers reach the object through getInstance, which creates it on first call and
 * then sets up its storage location.
 */
package app.lookup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.codec.RuleCollator;
import app.codec.DecodeException;
import app.ads2.PopupAds;
import app.util.FileCleaner;
import app.flavor.FeatureFlags;
import app.startup.InstallDays;
import license.store.LicenseStore;
import app.text.StringFormatter;
import app.url.AudioRequest;
import app.url.DictUrl;
import app.url.QueryBuilder;
import app.util.DeviceUtils;
import app.util.TimeUtils;
import rtf.Document;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.InputStream;

public class WordLookup {
    /**
     * Set once by getInstance; reset clears the service's data but keeps this object.
     */
    static WordLookup instance;

    DictionaryService service;

    private Activity activity;

    /**
     * Field initializers run before this body, so listener is already built when it is handed to
     * the service as both its dictionary listener and its service listener. The application
     * context keeps the singleton from holding a caller's Activity.
     */
    private WordLookup(Context context) {
        service = new DictionaryService(context.getApplicationContext(),
                listener, listener);
    }

    public int getStatusCode() {
        return service.getStatus();
    }

    public int getProgress() {
        return service.getEdition();
    }

    /**
     * Alias of getStatusCode; getCheckValue likewise aliases getProgress.
     */
    public int getCheckKey() {
        return getStatusCode();
    }

    public int getCheckValue() {
        return getProgress();
    }

    public String getBannerAdUnitId() {
        return service.getProperty("ad.banner");
    }

    public String getNativeAdUnitId() {
        return service.getProperty("ad.native");
    }

    public String getInterstitialAdUnitId() {
        return service.getProperty("ad.interstitial");
    }

    public String getBanner() {
        return service.getProperty("banner");
    }

    public String getOneTimeSku() {
        return service.getProperty("sku.onetime");
    }

    public String getDictId() {
        return service.getProperty("sku.onetime.alt");
    }

    /**
     * Any value other than exactly "0", including a missing property, counts as limited.
     */
    public boolean isLimited() {
        return !"0".equals(service.getProperty("limited"));
    }

    /**
     * Only the exact value "1" enables this; null or any other value leaves it false, as in
     * areLinksDisabled.
     */
    public boolean isCounterHidden() {
        return "1".equals(service.getProperty("counter.hidden"));
    }

    public boolean areLinksDisabled() {
        return "1".equals(service.getProperty("links.disabled"));
    }

    public boolean isDictLoaded() {
        return service.isOpen();
    }

    public String getActiveDatabase() {
        return service.getLocalDir();
    }

    public boolean needsDownload(String key) {
        return service.needsDownload(key);
    }

    public void setOutdated(String key) {
        service.setOutdated(key);
    }

    public void close() {
        cleanup();
    }

    public RuleCollator getCollator() {
        return service.getCollation();
    }

    public String getPrimaryName() {
        return service.getPrimaryName();
    }

    /**
     * Bound to the main looper, so PendingDispatcher always runs on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A single reused Runnable lets removeCallbacks drop an earlier post before each repost, so at
     * most one dispatch is waiting.
     */
    Runnable dispatchRunnable = new PendingDispatcher();

    /**
     * Head of the waiting requests, linked through ArticleCallback.next; the most recent enqueue
     * sits at the head.
     */
    protected ArticleCallback pendingCallbacks;

    /**
     * The request the service is working on, or null when idle. LookupListener sends events only
     * here, and PendingDispatcher refuses to run while it is set.
     */
    protected ArticleCallback activeCallback;

    final LookupListener listener = new LookupListener();

    public String getDictVersionText() {
        return service.getVersionText();
    }

    public int getDictCount() {
        return service.getDictCount();
    }

    public int getWordCount() {
        return service.getWordCount();
    }

    public int getEntryCount() {
        return service.getEntryCount();
    }

    public String getDictSubtitle() {
        return service.getDictSubtitle();
    }

    public String getDrawerTitle() {
        return service.getDrawerTitle();
    }

    public String getDownloadUrl() {
        return service.getDownloadUrl();
    }

    public String getDictLabel() {
        return service.getDictLabel();
    }

    public String getDictUrl() {
        return service.getDictUrl();
    }

    public String getDictNameForUi() {
        return service.getDictNameForUi();
    }

    public String getIndexUrl() {
        return service.getIndexUrl();
    }

    public String getDictRoot() {
        return service.getRemoteRoot();
    }

    public String getLocalDir() {
        return service.getLocalDir();
    }

    public String getDictDir() {
        return service.getDictDir();
    }

    public String getLogo() {
        return service.getLogo();
    }

    public String getHomeAdUnitId() {
        return service.getHomeAdUnitId();
    }

    public String getNotificationText() {
        return service.getNotificationText();
    }

    public boolean isInstalledDict(String path) {
        return service.containsDict(path);
    }

    public String getDictFileName() {
        return service.getDictFileName();
    }

    public String getLastDictName() {
        return service.getLastDictName();
    }

    /**
     * Always formats the fixed value "50"; nothing about the actual cache is measured.
     */
    public String getCacheSizeLabel(Context context) {
        return StringFormatter.formatValue(context, "50");
    }

    public String getUnzipDir() {
        return service.getUnzipDir();
    }

    public void setActivity(Activity a) {
        activity = a;
    }

    public String getCacheDir() {
        return service.getCacheDir();
    }

    public String getSnapshotDir() {
        return service.getSnapshotDir();
    }

    public String getTempPath() {
        return service.getTempPath();
    }

    /**
     * Chooses the hint in this order. When the promo should show and the bulk promo is due, a
     * non-empty override flag wins, with "auto" meaning the formatted default hint and any other
     * text used as is. When the promo shows but is not due, a non-null fallback hint wins. Every
     * other case, including an empty override, returns getLookupText.
     */
    public String getLookupHint(Context context) {
        String lookupHintOverride;
        // Computed up front and returned whenever no promo branch produces a hint.
        String lookupText = getLookupText();
        if (Notificator.shouldShowPromo(context)) {
            if (Notificator.isBulkDue(context, TimeUtils.currentDay())) {
                lookupHintOverride = FeatureFlags.getLookupHintOverride();
                if (!TextUtils.isEmpty(lookupHintOverride)) {
                    if (lookupHintOverride.equals("auto")) {
                        return StringFormatter.formatDefaultHint(context, this);
                    }
                    return lookupHintOverride;
                }
            } else {
                String formatFallbackHint = StringFormatter.formatFallbackHint(context, this);
                if (formatFallbackHint != null) {
                    return formatFallbackHint;
                }
            }
        }
        return lookupText;
    }

    public String getLookupText() {
        // Asks the singleton rather than this, which is the same object once getInstance has run;
        // Wordnet builds at or above the version threshold get the help text.
        if (getInstance(service.context).isLookupHelpAvailable()) {
            return service.getLookupHelpText();
        }
        return service.getDefaultLookupText();
    }

    public String getZipPath() {
        return service.getZipPath();
    }

    public String getLocalePath() {
        return service.getLocalePath();
    }

    public String getMetaPath() {
        return service.getMetaPath();
    }

    public String getAssetPath() {
        return service.getAssetPath();
    }

    public String getDataPath() {
        return service.getDataPath();
    }

    public String getRootDir() {
        return service.getRootDir();
    }

    public String getCachePath() {
        return service.getCachePath();
    }

    public String getCurrentLanguage() {
        return service.getCurrentLanguage();
    }

    /**
     * True when at least one dictionary has an alternate key that differs from its primary key,
     * ignoring case; an empty list or null alt keys give false.
     */
    public boolean hasAltNames() {
        for (DictionaryInfo dict : getDictionaries()) {
            if (dict.getAltKey() != null
                    && !dict.getPrimaryKey().equalsIgnoreCase(dict.getAltKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles three cases. A null url just runs callback. A url already carrying "&idx=" runs
     * callback unless isCachedUrl is true for it. Any other url is queued as an ArticleCallback
     * whose onProgress turns the found index into an indexed url and applies the same isCachedUrl
     * test.
     */
    public static void openUrlOrRun(final Context context, final String url,
                                    final Runnable callback) {
        if (url != null) {
            if (!containsIndex(url)) {
                ArticleCallback indexCallback = new ArticleCallback(url) {
                    @Override
                    protected Context getContext() {
                        return context;
                    }

                    @Override
                    public void onProgress(int index) {
                        openIndexedUrl(context, url, index);
                    }

                    // Replaces the word text in the URL with the index that was found for it
                    private void openIndexedUrl(Context ctx, String link, int index) {
                        if (link != null) {
                            // Example: "d?a=1&txt=cat" with index 42 becomes "d?a=1&idx=42",
                            // cutting from the last "&txt=" to the end. Without "&txt=" the result
                            // is null and callback is not run.
                            int pos = link.lastIndexOf("&txt=");
                            String indexedUrl;
                            if (pos != -1) {
                                indexedUrl = link.substring(0, pos) + "&idx=" + index;
                            } else {
                                indexedUrl = null;
                            }
                            if (callback != null && indexedUrl != null
                                    && !WordLookup.isCachedUrl(ctx, indexedUrl)) {
                                callback.run();
                            }
                        }
                    }
                };
                // Queued like any other request: it starts after the active one finishes and ahead
                // of older pending ones.
                getInstance(context).enqueue(indexCallback);
                return;
            }
            if (callback != null && !isCachedUrl(context, url)) {
                callback.run();
                return;
            }
        } else if (callback != null) {
            callback.run();
        }
    }

    public boolean isSupported() {
        return true;
    }

    public int getFileCount() {
        return service.getFileCount();
    }

    public boolean isReady() {
        return service.isReady();
    }

    public boolean isConnected() {
        return DeviceUtils.isOnline(service.getContext());
    }

    public boolean isPaused() {
        return service.isPaused();
    }

    public boolean isOpen() {
        return service.isOpen();
    }

    public DictionaryService.State getState() {
        return service.getState();
    }

    public String getDictStatus() {
        return service.getDictStatus();
    }

    public String getDictSubName(int i) {
        return service.getDictSubName(i);
    }

    public Document getLastResult() throws DecodeException {
        return service.openDefaultDocument();
    }

    public String getDictPath(int i) {
        return service.getDictPath(i);
    }

    public String getDictNameAt(int i) {
        return service.getDictNameAt(i);
    }

    public boolean isAutoSelectEnabled() {
        return service.isAutoSelectEnabled();
    }

    /**
     * Both conditions must hold: a Wordnet build and an app version code of at least 17980.
     */
    public boolean isLookupHelpAvailable() {
        Context context = service.getContext();
        int versionCode = DeviceUtils.getVersionCode(context);
        return MSDictApp.isWordnet(context) && versionCode >= 17980;
    }

    public final boolean isUpdating() {
        return service.isUpdating();
    }

    public final boolean isInitialized() {
        return service.isInitialized();
    }

    public boolean isDifferentFromCurrent(String name) {
        return !getCurrentLanguage().equals(name);
    }

    // Puts the callback at the head of the pending queue and starts dispatching if idle
    public void enqueue(ArticleCallback callback) {
        // Enqueuing the active callback again does nothing. Otherwise any earlier copy is unlinked
        // first, so the list never holds it twice or forms a cycle. While a request is active no
        // post is made, because onFinished reposts later and PendingDispatcher would throw if it
        // ran now.
        if (callback != activeCallback) {
            removeFromQueue(callback);
            callback.next = pendingCallbacks;
            pendingCallbacks = callback;
            if (activeCallback == null) {
                handler.removeCallbacks(dispatchRunnable);
                handler.post(dispatchRunnable);
            }
        }
    }

    /**
     * Removing the active callback only clears activeCallback: nothing here stops the service's
     * current work, but later events for it are dropped by LookupListener and its onFinished never
     * reaches it.
     */
    public void removeFromQueue(ArticleCallback callback) {
        if (callback == activeCallback) {
            activeCallback = null;
            return;
        }
        // Walks the list keeping the previous node so a middle or tail match can be spliced out; a
        // callback not in the list leaves it unchanged.
        ArticleCallback prev = null;
        ArticleCallback current = pendingCallbacks;
        while (current != null) {
            if (callback == current) {
                if (prev != null) {
                    prev.next = current.next;
                } else {
                    pendingCallbacks = current.next;
                }
                return;
            }
            prev = current;
            current = current.next;
        }
    }

    public void cleanup() {
        service.cleanup();
    }

    public String getDictName() {
        return service.getDictName();
    }

    public int getPromoDays() {
        return service.getPromoDays();
    }

    /**
     * The LookupTask carries query and runnable, and the anonymous subclass only supplies the
     * context; the task starts when PendingDispatcher reaches it.
     */
    public void lookupAsync(final Context context, String query,
                            Runnable runnable) {
        enqueue(new LookupTask(query, runnable) {
            @Override
            protected Context getContext() {
                return context;
            }
        });
    }

    public Document getSearchResult() throws DecodeException {
        return service.openDocument();
    }

    public boolean hasEntry(String link) {
        return service.hasEntry(link);
    }

    /**
     * Records the current app version code, which isCacheValid compares against.
     */
    public static void saveCacheVersion(Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putInt("PREFKEY_DIRTY_CACHE_VERSION",
                DeviceUtils.getVersionCode(context));
        editor.apply();
    }

    /**
     * A missing entry reads as -1, so the cache is invalid until saveCacheVersion runs. After an
     * update from version 100 to 101, the saved 100 is below 101 and the check fails.
     */
    public static boolean isCacheValid(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getInt("PREFKEY_DIRTY_CACHE_VERSION", -1) >= DeviceUtils
                .getVersionCode(context);
    }

    public boolean hasDictionaries() {
        return service.hasDictionaries();
    }

    public void downloadDictionary(int i, Runnable onComplete) {
        service.download(i, onComplete);
    }

    public void downloadDictionary(DictionaryInfo dict, Runnable onComplete) {
        downloadDictionary(service.indexOf(dict), onComplete);
    }

    public void resumeQueue() {
        service.resumeQueue();
    }

    public int getStorageMode(Context context) {
        return service.getStorageMode(context);
    }

    /**
     * Whenever lookup help is available, no local install is required, whatever the service
     * reports.
     */
    public boolean needsLocalInstall() {
        return service.needsLocalInstall() && !isLookupHelpAvailable();
    }

    /**
     * True for premium users. Otherwise it needs an existing LicenseStore, a ready local install
     * and an InstallDays count below 4.
     */
    public boolean isPremiumAvailable(Context context) {
        LicenseStore prefs = LicenseStore.getInstance();
        return MSDictApp.isPremium(context)
                || (prefs != null && isLocalInstallReady()
                && InstallDays.getDays(context) < 4);
    }

    public boolean isDictionaryUpdateAvailable(int i) {
        return service.isUpdateAvailable(i);
    }

    public boolean isDictionaryInstalled(int i) {
        return service.isInstalled(i);
    }

    public boolean isLocalInstallReady() {
        return !needsLocalInstall();
    }

    /**
     * Premium users count as ready even without the local install.
     */
    public static boolean isDictionaryReady(Context context) {
        boolean localReady = getInstance(context).isLocalInstallReady();
        return MSDictApp.isPremium(context) || localReady;
    }

    public DictionaryInfo[] getDictionaries() {
        return service.getDictionaries();
    }

    /**
     * Defaults to the first dictionary. It switches to the second only when there are exactly two,
     * the second is accessible, and the saved LastOpenDict key is non-empty and differs from the
     * first's key, even if it does not match the second's. The list must not be empty, since
     * list[0] is read unconditionally.
     */
    public DictionaryInfo getPreferredDict(Context context) {
        DictionaryInfo[] list = getDictionaries();
        int index = 0;
        if (list.length == 2 && isDictAccessible(context, list[1])) {
            String key = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("LastOpenDict", null);
            if (!TextUtils.isEmpty(key) && !key.equals(list[0].getKey())) {
                index = 1;
            }
        }
        return list[index];
    }

    public DictionaryInfo findDict(String name, String lang) {
        return service.findDict(name, lang);
    }

    /**
     * A required local install overrides the service's limit with a fixed 366.
     */
    public int getDaysLimit() {
        if (needsLocalInstall()) {
            return 366;
        }
        return service.getDaysLimit();
    }

    /**
     * instance is assigned before initStorage runs, so initStorage's own getInstance call returns
     * this object instead of recursing.
     */
    public static WordLookup getInstance(Context context) {
        if (instance == null) {
            instance = new WordLookup(context);
            initStorage(context);
        }
        return instance;
    }

    /**
     * Premium-only dictionaries are accessible in every edition except the free one; all others
     * always are.
     */
    public boolean isDictAccessible(Context context, DictionaryInfo info) {
        if (info.isPremiumOnly()) {
            return !MSDictApp.isFreeEdition(context);
        }
        return true;
    }


    /**
     * The url is parsed into an AudioRequest and its path into a DictUrl, and the index that
     * yields is checked against the installed dictionaries.
     */
    public static boolean hasDictionaryFor(Context context, String url) {
        AudioRequest req = AudioRequest.fromUrl(url);
        DictUrl parsed = DictUrl.parse(req.getPath());
        return getInstance(context).isDictionaryInstalled(parsed.getIndex());
    }

    /**
     * Parses the url the same way as hasDictionaryFor, but returns whether the service reports an
     * update available for that dictionary index.
     */
    public static boolean isCachedUrl(Context context, String url) {
        AudioRequest req = AudioRequest.fromUrl(url);
        DictUrl dictUrl = DictUrl.parse(req.getPath());
        return getInstance(context).isDictionaryUpdateAvailable(
                dictUrl.getIndex());
    }

    /**
     * Opens MainActivity on a dictionary search whose data URI is the dictionary name, then "?",
     * then the QueryBuilder string with mode 2. FLAG_ACTIVITY_NEW_TASK is required when context is
     * not an Activity.
     */
    private void startDictionarySearchActivity(Context context, String name,
                                               String query) {
        QueryBuilder qb = new QueryBuilder();
        qb.setQuery(query);
        qb.setMode((byte) 2);
        name = name + "?" + qb.toString();
        Intent dict = new Intent(
                "com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
                Uri.parse(name), context, MainActivity.class);
        dict.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dict.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN",
                true);
        dict.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP",
                true);
        context.startActivity(dict);
    }

    /**
     * With an external root, storage goes under "/Mobile Systems/<package name>". Without one, the
     * storage mode is 1 if external storage is not mounted and 0 if it is.
     */
    private static void initStorage(Context context) {
        DictionaryService service = getInstance(context).service;
        String root = MSDictApp.getExternalRoot();
        if (root != null) {
            service.setRootDir(root + "/Mobile Systems/" + context.getPackageName());
        } else {
            service.setStorageMode(context, !Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED) ? 1 : 0);
        }
    }

    /**
     * Cleans up the service and deletes the files at its last dictionary path, if any. It then
     * clears the download-prompt suppression and runs initStorage again, so the storage location
     * is set for later loads.
     */
    public static void reset(Context context) {
        DictionaryService d = getInstance(context).service;
        d.cleanup();
        String path = d.getLastDictName();
        if (path != null) {
            FileCleaner.clean(path);
        }
        if (context != null) {
            PopupAds.setSuppressDownloadPrompt(context, false);
            initStorage(context);
        }
    }

    private void startSearchActivity(Context context, String query) {
        Intent search = new Intent(context, MainActivity.class);
        search.setAction(Intent.ACTION_SEARCH);
        search.putExtra("query", query);
        search.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        search.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
        search.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP", true);
        search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(search);
    }

    /**
     * Example with two dictionaries and the second preferred: if only the first has the word,
     * selection falls back to the first; if neither has it, a plain search activity starts. Only
     * indices 0 and 1 are ever tried.
     */
    public void lookupWord(Context context, String query) {
        String preferredName;
        DictionaryInfo pref = getPreferredDict(context);
        if (pref != null) preferredName = pref.getKey();
        else preferredName = getDictionaries()[0].getKey();

        if (getDictionaries().length == 1) {
            if (tryLookup(0, query)) {
                startDictionarySearchActivity(context, preferredName, query);
            } else {
                startSearchActivity(context, query);
            }
            return;
        }
        // Both lookups always run, and each may clean up and load a different dictionary, so which
        // one stays loaded afterwards does not follow the selection.
        boolean prefersFirst = getDictionaries()[0].getKey().equals(preferredName);
        boolean first = tryLookup(0, query);
        boolean second = tryLookup(1, query);
        String selectedName = null;
        // && binds tighter than ||, so this reads as (prefersFirst && first) || (!prefersFirst &&
        // second): the preferred dictionary wins whenever it has the entry.
        if (prefersFirst && first || (!prefersFirst && second)) {
            selectedName = preferredName;
        } else if (first) {
            selectedName = getDictionaries()[0].getKey();
        } else if (second) {
            selectedName = getDictionaries()[1].getKey();
        }
        if (selectedName != null) {
            startDictionarySearchActivity(context, selectedName, query);
        } else {
            startSearchActivity(context, query);
        }
    }

    // Switches to the dictionary at the given index if needed and checks it for the query
    private boolean tryLookup(int i, String query) {
        // The key is compared with getCurrentLanguage to avoid reloading a dictionary that is
        // already open. cleanup comes first so the old one is closed before loadDictionary starts
        // the new one. The result reflects hasDictionaries, isReady and hasEntry at the moment of
        // the check.
        if (!getDictionaries()[i].getKey().equals(getCurrentLanguage())) {
            cleanup();
            loadDictionary(i);
        }
        return hasDictionaries() && isReady() && hasEntry(query);
    }

    /**
     * Keeps the "?" itself: "word?q=1" gives "?q=1", and getPathPart gives "word". Both return
     * null, not the whole string, when there is no "?".
     */
    public static String getQueryPart(String str) {
        int pos = str.indexOf("?");
        if (pos != -1) {
            return str.substring(pos);
        }
        return null;
    }

    public static String getPathPart(String str) {
        int pos = str.indexOf("?");
        if (pos != -1) {
            return str.substring(0, pos);
        }
        return null;
    }

    /**
     * Everything after the first "idx=" must be a number: "d?x&idx=42" gives 42, while
     * "d?idx=42&y=1" makes Integer.valueOf throw NumberFormatException. Returns -1 when "idx=" is
     * absent; unlike containsIndex, it also matches "?idx=" at the start of the query.
     */
    public static int getIndexFromUrl(String url) {
        int pos = url.indexOf("idx=");
        if (pos != -1) {
            return Integer.valueOf(url.substring(pos + "idx=".length()));
        }
        return -1;
    }

    private static boolean containsIndex(String url) {
        return url != null && url.contains("&idx=");
    }

    public void loadFirstDictionaryAsync(Runnable onStatusChanged) {
        loadDictionaryAsync(0, onStatusChanged);
    }

    public void loadFirstDictionary() {
        loadDictionary(0);
    }

    public void loadDictionary(int index) {
        loadDictionaryAsync(index, null);
    }

    /**
     * An index past the end, or a null list, does nothing, and the index must not be negative.
     * onStatusChanged may be null, as loadDictionary passes it.
     */
    public void loadDictionaryAsync(int index, Runnable onStatusChanged) {
        DictionaryInfo[] dicts = getDictionaries();
        if (dicts != null && dicts.length > index) {
            service.loadDictionaryAsync(dicts[index], onStatusChanged);
        }
    }

    /**
     * Every handler copies activeCallback into a local once and drops the event when no request is
     * active.
     */
    class LookupListener implements DictionaryListener,
            DictionaryService.ServiceListener {
        @Override
        public void onResult(String query, Document doc, String index) {
            ArticleCallback active = activeCallback;
            if (active != null) {
                active.onResult(query, doc, index);
            }
        }

        /**
         * With no active request, network errors show a dialog on the Activity last given to
         * setActivity, which is null if none was set; other errors only print their stack trace.
         */
        @Override
        public void onError(Throwable error) {
            ArticleCallback callback = activeCallback;
            if (callback != null) {
                callback.onError(error);
            } else if (ArticleCallback.isNetworkError(error)) {
                ArticleCallback.showNetworkDialog(activity);
            } else {
                error.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            ArticleCallback callback = activeCallback;
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        public void onPause() {
            ArticleCallback callback = activeCallback;
            if (callback != null) {
                callback.onPause();
            }
        }

        @Override
        public void onDone() {
            ArticleCallback callback = activeCallback;
            if (callback != null) {
                callback.onDone();
            }
        }

        @Override
        public void onCancel() {
            ArticleCallback callback = activeCallback;
            if (callback != null) {
                callback.onCancel();
            }
        }

        @Override
        public void onMessage(String message) {
            ArticleCallback callback = activeCallback;
            if (callback != null) {
                callback.onMessage(message);
            }
        }

        @Override
        public void onDownloadProgress(long loaded, long total) {
            ArticleCallback callback = activeCallback;
            if (callback != null) {
                callback.onDownloadProgress(loaded, total);
            }
        }

        @Override
        public void onProgress(int progress) {
            ArticleCallback callback = activeCallback;
            if (callback != null) {
                callback.onProgress(progress);
            }
        }

        /**
         * Ends the active request: its callback is notified and cleared, then the next pending one
         * is dispatched through a fresh post.
         */
        @Override
        public void onFinished() {
            ArticleCallback callback = activeCallback;
            if (callback != null) {
                callback.onFinished();
                activeCallback = null;
            }
            if (pendingCallbacks != null) {
                handler.removeCallbacks(dispatchRunnable);
                handler.post(dispatchRunnable);
            }
        }

        @Override
        public void onStatus(String status) {
            ArticleCallback callback = activeCallback;
            if (callback != null) {
                callback.onStatus(status);
            }
        }

        @Override
        public void onStreamReady(String query, int length, InputStream stream) {
            ArticleCallback callback = activeCallback;
            if (callback != null) {
                callback.onStreamReady(query, length, stream);
            }
        }
    }

    // Takes the next pending callback and hands its request to the service
    class PendingDispatcher implements Runnable {
        /**
         * Keeps one request at a time: finding a request still active is treated as a broken
         * invariant and throws.
         */
        @Override
        public void run() {
            if (activeCallback != null) {
                throw new RuntimeException("OPS");
            }
            activeCallback = pendingCallbacks;
            if (activeCallback != null) {
                pendingCallbacks = activeCallback.next;
                activeCallback.begin();
                DictionaryService svc = WordLookup.this.service;
                // Puts this listener back on the service if the service's listener field holds
                // another one, so the dispatched request's events reach activeCallback.
                if (svc.listener != listener) {
                    svc.listener = listener;
                }
                svc.load(activeCallback.begin());
            }
        }
    }

    public interface Callback {
        void onComplete();
    }
}
