/*
 * Hosts a platform preference hierarchy inside a support-library Fragment by creating and driving
 * a PreferenceManager through reflection on its non-public constructor and methods. onCreate
 * builds the manager, and addPreferencesFromResource or setPreferenceScreen installs a
 * PreferenceScreen into it. Once a screen is set and the activity is created, the screen is bound
 * to the ListView that onCreateView supplies. Binding and list focus are deferred through a
 * Handler (message 1 binds, message 2 requests focus), and lifecycle callbacks forward stop,
 * destroy and activity results to the manager. Every reflective call swallows its exceptions, so
 * failures are silent: if onCreate's constructor call fails, preferenceManager stays null and
 * later calls degrade to null results or to the exception in requirePreferenceManager.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class LegacyPreferenceFragment extends Fragment {
    /**
     * Created reflectively in onCreate. It is null before that or if construction failed; then
     * findPreference returns null and addPreferencesFromResource throws.
     */
    private PreferenceManager preferenceManager;
    /**
     * Cached by ensureList from the view tree and cleared in onDestroyView, so getListView
     * re-resolves it against each newly created view.
     */
    private ListView listView;
    /**
     * Uses the Looper of the thread that constructs the fragment. Message 1 binds the current
     * screen to the list, and message 2 asks the list to take focus. Posting the bind lets several
     * setPreferenceScreen calls in one pass collapse into a single bind through
     * postBindPreferences.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    bindPreferences();
                    break;
                case 2:
                    listView.focusableViewAvailable(listView);
                    break;
            }
        }
    };
    /**
     * Raised only when a non-null screen was accepted by the manager; onActivityCreated binds
     * immediately only if this is true.
     */
    private boolean preferencesSet;
    /**
     * Until this is true, setPreferenceScreen only records the screen, and the bind is left to
     * onActivityCreated.
     */
    private boolean activityCreated;

    /**
     * Inflates the XML resource through the manager, passing the current screen as the third
     * argument, then installs the result through setPreferenceScreen. This must run after
     * super.onCreate. A reflection failure is swallowed and nothing is installed.
     */
    public void addPreferencesFromResource(int id) {
        requirePreferenceManager();

        try {
            Method inflateFromResource = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
                    Context.class, int.class, PreferenceScreen.class);
            inflateFromResource.setAccessible(true);
            setPreferenceScreen((PreferenceScreen) inflateFromResource.invoke(preferenceManager, getActivity(), id,
                    getPreferenceScreen()));
        } catch (Exception ignored) {
        }
    }

    /**
     * getListView throws if the view does not exist, so this must only run between onCreateView
     * and onDestroyView. A null screen is skipped.
     */
    private void bindPreferences() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.bind(getListView());
        }
    }

    /**
     * Resolves the list by the platform list id from the fragment's root view. onCreateView makes
     * the root itself that list, and findViewById also matches the view it is called on. Throws if
     * there is no view yet, if no view has the id, or if the view with that id is not a ListView.
     */
    private void ensureList() {
        if (listView != null) {
            return;
        }

        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }

        View rawListView = root.findViewById(android.R.id.list);
        if (rawListView == null) {
            throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
        }

        if (!(rawListView instanceof ListView)) {
            throw new RuntimeException("Content has view with id attribute 'android.R.id.list' that is not a ListView class");
        }

        listView = (ListView) rawListView;
        // Focus is requested on a later turn of the handler's looper rather than inside this
        // lookup.
        handler.sendEmptyMessage(2);
    }

    /**
     * Returns null instead of throwing when the manager was never created.
     */
    public Preference findPreference(CharSequence key) {
        return preferenceManager == null ? null : preferenceManager.findPreference(key);
    }

    // The names the settings screens use for findPreference and getPreferenceScreen.
    public Preference findPref(CharSequence key) {
        return findPreference(key);
    }

    public Preference findPreferenceByKey(CharSequence key) {
        return findPreference(key);
    }

    public PreferenceScreen getPrefScreen() {
        return getPreferenceScreen();
    }

    public PreferenceScreen getRootScreen() {
        return getPreferenceScreen();
    }

    /**
     * Throws IllegalStateException if called before onCreateView or after onDestroyView has
     * cleared the cache.
     */
    public ListView getListView() {
        ensureList();
        return listView;
    }

    /**
     * Reads the manager's current screen reflectively. Any failure yields null, including a null
     * manager, where invoke on a null receiver throws.
     */
    public PreferenceScreen getPreferenceScreen() {
        try {
            Method getPreferenceScreen = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
            getPreferenceScreen.setAccessible(true);
            return (PreferenceScreen) getPreferenceScreen.invoke(preferenceManager);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A screen set earlier is bound now, because setPreferenceScreen skipped binding while
     * activityCreated was false. After binding, saved hierarchy state is restored from the key
     * onSaveInstanceState writes.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (preferencesSet) {
            bindPreferences();
        }

        activityCreated = true;
        if (savedInstanceState != null) {
            Bundle container = savedInstanceState.getBundle("android:preferences");
            if (container != null) {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                if (preferenceScreen != null) {
                    preferenceScreen.restoreHierarchyState(container);
                }
            }
        }
    }

    /**
     * Forwards results to the manager so preferences that started activities through it can
     * receive them. Reflection failures are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            Method dispatchActivityResult = PreferenceManager.class.getDeclaredMethod("dispatchActivityResult",
                    int.class, int.class, Intent.class);
            dispatchActivityResult.setAccessible(true);
            dispatchActivityResult.invoke(preferenceManager, requestCode, resultCode, data);
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the manager for the hosting activity. addPreferencesFromResource depends on this
     * having run and enforces that through requirePreferenceManager.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Constructor<PreferenceManager> cons = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            cons.setAccessible(true);
            preferenceManager = cons.newInstance(getActivity(), 100);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a bare ListView as the whole content, tagged with the platform list id so that
     * ensureList finds it. The horizontal padding is 16 dp and the cast truncates: density 2.0
     * gives 32 px, and density 1.33 gives 21.28, stored as 21.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView lst = new ListView(getActivity());
        lst.setVerticalScrollBarEnabled(false);
        lst.setId(android.R.id.list);
        float density = getResources().getDisplayMetrics().density;
        int p = (int) (16 * density);
        lst.setPadding(p, 0, p, 0);

        return lst;
    }

    /**
     * Lets the manager release its resources after the fragment itself is destroyed. Failures are
     * ignored.
     */
    public void onDestroy() {
        super.onDestroy();
        try {
            Method dispatchActivityDestroy = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
            dispatchActivityDestroy.setAccessible(true);
            dispatchActivityDestroy.invoke(preferenceManager);
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops the cached list and removes any queued bind or focus message, so neither runs against
     * a destroyed view.
     */
    public void onDestroyView() {
        listView = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Saves the screen's hierarchy state under the same key that onActivityCreated reads back.
     * Nothing is written when no screen is set.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            Bundle container = new Bundle();
            preferenceScreen.saveHierarchyState(container);
            outState.putBundle("android:preferences", container);
        }
    }

    /**
     * Notifies the manager of the stop after the fragment's own onStop. Failures are ignored.
     */
    public void onStop() {
        super.onStop();
        try {
            Method dispatchActivityStop = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
            dispatchActivityStop.setAccessible(true);
            dispatchActivityStop.invoke(preferenceManager);
        } catch (Exception e) {
        }
    }

    /**
     * Skips posting when a bind is already queued, so repeated screen changes result in one bind.
     */
    private void postBindPreferences() {
        if (handler.hasMessages(1)) {
            return;
        }

        handler.sendEmptyMessage(1);
    }

    private void requirePreferenceManager() {
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
    }

    /**
     * Acts only when the reflective setPreferences returns true and the screen is non-null. It
     * then posts a bind if the activity exists; otherwise onActivityCreated performs the bind. A
     * null manager or a reflection failure leaves every flag unchanged.
     */
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        try {
            Method setPreferences = PreferenceManager.class.getDeclaredMethod("setPreferences",
                    new Class[]{PreferenceScreen.class});
            setPreferences.setAccessible(true);

            if ((Boolean) setPreferences.invoke(preferenceManager, preferenceScreen) && preferenceScreen != null) {
                preferencesSet = true;
                if (activityCreated) {
                    postBindPreferences();
                }
            }
        } catch (Exception e) {
        }
    }
}
