/*
 * Base activity that makes sure dictionary data files exist under the lookup root folder, copying
 * them from bundled assets when they are missing, and then completes start-up. startLoad either
 * queues a DictLoadTask or calls initApp directly. initApp records install data, initialises the
 * app, may restore subscriptions and then runs updateAfterRemoteConfig, which reaches onUpdate
 * either at once or after a remote config fetch. onUpdate copies the whole asset set when the
 * lookup is not ready and its cache is invalid, then starts notification checks and the
 * word-of-the-day service. configLoaded is static, so one fetch serves every instance in the
 * process; it is also carried through saved instance state.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import app.codec.FormatException;
import app.util.FileCleaner;
import app.flavor.FeatureFlags;
import app.flavor.RemoteConfigListener;
import app.lookup.LookupTask;
import app.lookup.WordLookup;
import app.offer.BillingHub;
import app.startup.AppInitializer;
import app.startup.InstallDays;
import app.dictionary.TttPreferences;

import com.fenlerel.msdict.notifications.Notificator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class DictBaseActivity extends SubscriptionActivity {
    /**
     * Reset to false only on a fresh creation, meaning no saved state.
     */
    protected boolean initialized;
    private static boolean configLoaded;

    protected boolean shouldRestorePurchases() {
        return RestoreChecker.shouldRestore(this);
    }

    /**
     * Stops at the first dictionary whose files are missing and copies the three core files for
     * every asset dictionary at once. One missing dictionary is enough to refresh them all.
     */
    private void verifyDictionaries() {
        WordLookup wordLookup = WordLookup.getInstance(this);
        DictionaryInfo[] dictionaries = wordLookup.getDictionaries();
        for (final DictionaryInfo dictionary : dictionaries) {
            if (!isDictionaryInstalled(dictionary.shortName)) {
                copyDictionaryFiles();
                return;
            }
        }
    }

    private void updateAfterRemoteConfig() {
        // When the config was already fetched and clear-data is off, onUpdate runs right away;
        // otherwise a new fetch starts and onUpdate follows its result.
        if (configLoaded && !MSDictApp.isClearDataEnabled(this)) {
            onUpdate();
        } else {
            fetchRemoteConfig();
        }
    }

    /**
     * Copies every file of every asset dictionary folder into a folder of the same name under
     * getRootDir(), overwriting existing files. An unreadable top-level asset list copies
     * nothing.
     */
    private void copyAllAssets() {
        String dictAssetstring = getString(R.string.i);
        String[] assetDicts = null;
        try {
            assetDicts = listAssetFolders(dictAssetstring);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (assetDicts != null) {
            String rootFolder = WordLookup.getInstance(this).getRootDir();
            for (String assetDictName : assetDicts) {
                String outDirectory = rootFolder + "/" + assetDictName + "/";
                File rootDir = new File(outDirectory);
                if (!rootDir.exists()) {
                    rootDir.mkdirs();
                }
                String currDict = dictAssetstring + "/" + assetDictName;
                String[] assetFiles = null;
                try {
                    assetFiles = getAssets().list(currDict);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                for (String assetFile : assetFiles) {
                    copyAssetFile(currDict, assetFile, outDirectory);
                }
            }
        }
    }

    /**
     * Same walk as copyAllAssets, but only HEADER, REC_0 and REC_1 are copied, the three files
     * isDictionaryInstalled looks for.
     */
    private void copyDictionaryFiles() {
        String dictAssetstring = getString(R.string.i);
        String[] assetDicts = null;
        try {
            assetDicts = listAssetFolders(dictAssetstring);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (assetDicts != null) {
            String rootFolder = WordLookup.getInstance(this).getRootDir();
            for (String assetDictName : assetDicts) {
                String outDirectory = rootFolder + "/" + assetDictName + "/";
                File rootDir = new File(outDirectory);
                if (!rootDir.exists()) {
                    rootDir.mkdirs();
                }
                String currDict = dictAssetstring + "/" + assetDictName;
                String[] assetFiles = null;
                try {
                    assetFiles = getAssets().list(currDict);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                for (String assetFile : assetFiles) {
                    if (("HEADER").equals(assetFile) || ("REC_0").equals(assetFile) || ("REC_1").equals(assetFile)) {
                        copyAssetFile(currDict, assetFile, outDirectory);
                    }
                }
            }
        }
    }

    /**
     * The dictionary folders in the asset folder. Some asset managers list the
     * files below a folder ("en/HEADER") rather than its folders ("en"); each folder counts once.
     */
    private String[] listAssetFolders(String root) throws IOException {
        // A LinkedHashSet keeps the listing order while dropping repeats, so "en/HEADER" and
        // "en/REC_0" yield the single entry "en".
        Set<String> folders = new LinkedHashSet<>();
        for (String name : getAssets().list(root)) {
            int slash = name.indexOf('/');
            folders.add(slash < 0 ? name : name.substring(0, slash));
        }
        return folders.toArray(new String[0]);
    }

    /**
     * Adds a trailing slash when outpath lacks one, then streams the asset in 65535-byte chunks
     * until read returns no more data. An IOException is printed and ends the copy of that one
     * file only.
     */
    private void copyAssetFile(String root, String filename, String outpath) {
        try (InputStream input = getAssets().open(root + "/" + filename)) {
            if(!outpath.endsWith("/")) {
                outpath +="/";
            }
            try (OutputStream output = new FileOutputStream(outpath + filename)) {
                byte data[] = new byte[65535];
                int count;
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void fetchRemoteConfig() {
        // Failure and success are handled alike: in both cases the config counts as loaded and
        // onUpdate runs, so a failed fetch does not hold up start-up.
        FeatureFlags.fetchRemoteConfig(new RemoteConfigListener() {
            @Override
            public void onFetchFailed() {
                configLoaded = true;
                onUpdate();
            }

            @Override
            public void onFetchComplete() {
                configLoaded = true;
                onUpdate();
            }
        });
    }

    /**
     * A dictionary counts as installed only when its folder holds all three of HEADER, REC_0 and
     * REC_1, or a downloaded database took the folder's place. The folder name is appended to
     * getRootDir() with no separator added here.
     */
    private boolean isDictionaryInstalled(String dictionaryShortName) {
        WordLookup wordLookup = WordLookup.getInstance(this);
        File file = new File(wordLookup.getRootDir() + FileCleaner.getFolderName(dictionaryShortName));
        if (file.exists()) {
            boolean hasHeader = new File(file, "HEADER").exists();
            boolean hasRec0 = new File(file, "REC_0").exists();
            boolean hasRec1 = new File(file, "REC_1").exists();
            if (hasHeader && hasRec0 && hasRec1) {
                return true;
            }
        }
        return file.isFile();
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Assets are copied here only when MainActivity.hasNoDownloadedDictionary reports false,
        // the lookup has dictionaries, it is not ready and its cache is invalid.
        if (!MainActivity.hasNoDownloadedDictionary(this)) {
            WordLookup wordLookup = WordLookup.getInstance(this);
            if (wordLookup.hasDictionaries()) {
                if (!wordLookup.isReady() && !WordLookup.isCacheValid(this)) {
                    copyAllAssets();
                }
            }
        }
        // These two calls run on every update, whether or not anything was copied.
        Notificator.checkNotifications(this);
        FeaturedWordsWidget.startWordOfTheDayService(this);
    }

    @Override
    protected void onFreeTierEntered() {
        // Resumes the lookup queue and resets the lookup before checking the cache. With an
        // invalid cache it copies the core files and then every asset file.
        WordLookup wordLookup = WordLookup.getInstance(this);
        wordLookup.resumeQueue();
        WordLookup.reset(this);
        if (!WordLookup.isCacheValid(this)) {
            copyDictionaryFiles();
            copyAllAssets();
        }
    }

    protected void initApp(boolean proceed) {
        InstallDays.record(this);
        AppInitializer.init(this);
        // Subscriptions are restored only when nothing is purchased and billing is not yet ready.
        if (!BillingHub.isPurchased() && !BillingHub.isReady()){
            super.restoreSubscriptions();
        }
        // With proceed false, start-up stops after recording, initialising and the possible
        // restore.
        if (proceed) {
            updateAfterRemoteConfig();
        }
    }

    /**
     * Queued by startLoad when no dictionary is loaded. A load finishes start-up through
     * initApp(true) unless an error was reported first.
     */
    private class DictLoadTask extends LookupTask {
        private boolean retryable = true;
        private boolean finished = false;

        DictLoadTask(String name) {
            super(name);
        }

        @Override
        protected Context getContext() {
            return com.fenlerel.msdict.viewer.DictBaseActivity.this;
        }

        @Override
        public void onLoaded() {
            if (!finished) {
                initApp(true);
            }
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            // Set to false only for a FormatException.
            retryable = !(error instanceof FormatException);
            // Marking the task finished keeps a later onLoaded from running initApp.
            finished = true;
        }
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        // Only a fresh creation resets initialized and checks the dictionaries; a recreation with
        // saved state skips both.
        if (state == null) {
            initialized = false;
            if (!WordLookup.isCacheValid(this)) {
                verifyDictionaries();
            }
        }
    }

    @Override
    public void onPause() {
        // The tap-to-translate service starts as the activity leaves the foreground; onResume
        // hides it again.
        MSDictApp.startTapToTranslateService(this);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The key is present only when onSaveInstanceState wrote it. The restored value replaces
        // the static flag for every instance.
        if (state.containsKey("configurationLoaded")) {
            configLoaded = state.getBoolean("configurationLoaded");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MSDictApp.hideTttService(this);
        // On Android 10 and later, an overlay permission requested earlier and now granted turns
        // tap-to-translate on. The pending flag is cleared so this happens only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean overlayRequestPending = TttPreferences.isOverlayRequestPending(this);
            if (overlayRequestPending && Settings.canDrawOverlays(this)) {
                TttPreferences.setOverlayRequestPending(this, false);
                TTTSettingsFragment.setTttEnabled(this, true);
            }
        }

        // On resume, word-of-the-day starts only after a config fetch has completed or failed.
        if(configLoaded){
            FeaturedWordsWidget.startWordOfTheDayService(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("configurationLoaded", configLoaded);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void startLoad() {
        // add a loading task
        WordLookup wordLookup = WordLookup.getInstance(this);
        if (!wordLookup.hasDictionaries()) {
            DictLoadTask loadTask = new DictLoadTask(MSDictApp.getLastOpenDict(this));
            wordLookup.enqueue(loadTask);
        } else {
            initApp(true);
        }
    }

}
