package app.startup;

import android.content.Context;

import app.lookup.DictionaryService;
import app.lookup.WordLookup;
import license.store.LicenseStore;

/**
 * Sets up the LicenseStore once per process, with the codes of the loaded dictionary.
 */
public abstract class AppInitializer {

    /**
     * Same values as AboutDictionaryFragment passes: the dictionary state's size when there is a
     * state, otherwise the lookup's status and progress, and 7. Does nothing once the store
     * exists.
     */
    public static void init(Context context) {
        if (LicenseStore.getInstance() != null) {
            return;
        }
        WordLookup lookup = WordLookup.getInstance(context);
        int width = lookup.getStatusCode();
        int height = lookup.getProgress();
        DictionaryService.State state = lookup.getState();
        if (state != null) {
            width = state.getWidth();
            height = state.getHeight();
        }
        LicenseStore.initialize(context, (short) width, (short) height, (short) 7,
                InstallChecks.getInstallId(context), null);
    }

    public static void initialize(Context context) {
        init(context);
    }

    /**
     * Runs the listener at once when the store exists, otherwise when it is initialized.
     */
    public static void runWhenReady(Context context, LicenseStore.ReadyListener listener) {
        if (LicenseStore.getInstance() != null) {
            listener.onReady();
        } else {
            LicenseStore.addReadyListener(listener);
        }
    }
}
