/*
 * Robolectric tests of tap-to-translate: turning it on from the settings fragment, TTTService
 * running in the foreground, and what a clipboard copy does while the app is in the background,
 * either the TTTCircleActivity button or an immediate lookup in MainActivity. They also cover the
 * floating button with its notification actions, the overlay-permission help and the
 * ACTION_PROCESS_TEXT menu entry. Helpers fake the system side: leaveTheApp reports the process as
 * cached, copy sets the clipboard and drains the looper, started finds a recorded service start
 * and startService builds TTTService from the recorded TTT_START intent. The tests rely on shared
 * shadow state, including the overlay permission flag, the application's preferences and the
 * queues of started activities and services, which are read in the order the app filled them.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.UserSteps.editText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

import app.dictionary.TttPreferences;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.views.ArticleView;

/** Tap-to-translate: a word copied in another app is looked up; its modes, permission and menu entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TapToTranslateTest {
    /**
     * Set again before each test, together with the answered first-start offer.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The first-start remove-ads offer was answered.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("choice", true).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Android says of the app's process once the user has gone to another app. */
    private void leaveTheApp() {
        // The cached importance is what makes the app count as being behind another app; the
        // reported list holds only this process.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /**
     * Idling after setting the clip lets the app's clipboard handling run before the caller checks
     * what it started.
     */
    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
        idle();
    }

    /**
     * Walks the adapter of the preference list and clicks the first Preference whose key matches,
     * or fails with the missing key.
     */
    private static void clickPreference(Fragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The clicked row comes from the adapter; position i is also passed as the item
                // id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }


    /**
     * Asserts that the container shows ArticleFragment2, with the fragment in the failure message,
     * and returns its article text.
     */
    private static String articleText(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.k0);
        assertTrue(String.valueOf(shown), shown instanceof ArticleFragment2);
        return ((ArticleView) shown.getView().findViewById(R.id.h)).getText();
    }

    /** The last service start with this action, or null. */
    private Intent started(String action) {
        // Later matches overwrite earlier ones, so for starts START, SHOW, START the last START is
        // returned; it is null if none matches.
        Intent found = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private ServiceController<TTTService> startService() {
        // A TTT_START must already be recorded; the service is created with that intent and
        // receives flags 0 and start id 1.
        return Robolectric.buildService(TTTService.class, started(TTTService.TTT_START)).create().startCommand(0, 1);
    }

    @Test
    public void aWordCopiedInAnotherAppOpensTheButtonThenItsArticle() {
        // The overlay permission is granted, so the switch turns the feature on instead of asking
        // for the permission.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.fenlerel.msdict.intent.action.TTT")).setup();
        idle();
        MainActivity main = controller.get();
        Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.k0);
        assertTrue(settings instanceof TTTSettingsFragment);
        clickPreference(settings, "ttt_translate_switch");
        assertTrue(TttPreferences.isEnabled(app));

        TTTService service = startService().get();
        // The started service runs in the foreground with notification id 6.
        assertEquals(6, shadowOf(service).getLastForegroundNotificationId());

        // Stopping the activity and reporting the process as cached makes the next copy count as
        // one made in another app.
        controller.pause().stop();
        leaveTheApp();
        copy("cat");
        Intent circle = shadowOf(app).getNextStartedActivity();
        assertEquals(TTTCircleActivity.class.getName(), circle.getComponent().getClassName());
        // The copied word reaches the circle activity as the "ttt-text" extra.
        assertEquals("cat", circle.getStringExtra("ttt-text"));

        TTTCircleActivity button = Robolectric.buildActivity(TTTCircleActivity.class, circle).setup().get();
        // The click finishes the circle activity and starts MainActivity with the lookup.
        button.findViewById(R.id.Q0).performClick();
        idle();
        assertTrue(button.isFinishing());
        Intent lookup = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), lookup.getComponent().getClassName());
        // The lookup is handed as a new intent to the existing, stopped activity, which is then
        // started and resumed to show the article.
        controller.newIntent(lookup).start().resume();
        idle();
        assertTrue(articleText(main), articleText(main).contains("a small animal"));
    }

    @Test
    public void inImmediateModeACopyIsLookedUpAtOnceButNotTheAppsOwn() {
        ShadowSettings.setCanDrawOverlays(true);
        // Turning the circle off selects immediate mode; updateTapToTranslate applies the stored
        // switches.
        TttPreferences.setEnabled(app, true);
        TttPreferences.setCircleEnabled(app, false);
        MSDictApp.updateTapToTranslate(app);
        ServiceController<TTTService> controller = startService();

        // Copies made while the app is on screen are its own.
        copy("dog");
        // The process has not been reported as cached yet, so this copy starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        leaveTheApp();
        copy("dog");
        Intent lookup = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), lookup.getComponent().getClassName());
        // The lookup carries the return-to-app extra set to true.
        assertTrue(lookup.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP", false));
    }

    @Test
    public void theFloatingButtonLooksUpTheClipboardAndTheNotificationStops() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        TttPreferences.setEnabled(app, true);
        MSDictApp.updateTapToTranslate(app);
        ServiceController<TTTService> service = startService();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification's first action stops the feature and the second reads the clipboard.
        assertEquals(app.getString(R.string.ttt_stop), notification.actions[0].title.toString());
        assertEquals(app.getString(R.string.ttt_clipboard), notification.actions[1].title.toString());

        // Leaving the app shows the floating button of the running service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // The service is reported as running in the foreground, which this test relies on for the
        // floating button to show once the app is left.
        running.service = new ComponentName(app, TTTService.class);
        running.foreground = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.pause().stop();
        // Leaving MainActivity records a TTT_SHOW start; delivering it with start id 2 adds the
        // button window.
        service.withIntent(started(TTTService.TTT_SHOW)).startCommand(0, 2);
        WindowManager windows = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        View button = null;
        // Keeps the last window view holding the popup background, which is the floating button.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.findViewById(R.id.ttt_popup_background) != null) {
                button = view;
            }
        }

        copy("cat");
        // With "cat" on the clipboard, the button starts MainActivity with the clipboard action.
        button.performClick();
        Intent clipboard = shadowOf(app).getNextStartedActivity();
        assertEquals("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD", clipboard.getAction());
        // The activity receives the intent, resumes and gains window focus; it then starts a
        // further intent, handed to it next, which puts the copied word in the search field.
        controller.newIntent(clipboard).start().resume().windowFocusChanged(true);
        idle();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
        assertEquals("cat", editText(controller.get().findViewById(R.id.c3)).getText().toString());

        // Sending the stop action records a TTT_STOP start; delivered with start id 3, it turns
        // the switch off and the service stops itself.
        notification.actions[0].actionIntent.send();
        service.withIntent(started(TTTService.TTT_STOP)).startCommand(0, 3);
        assertFalse(TttPreferences.isEnabled(app));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutTheOverlayPermissionTheHelpAsksForItFirst() {
        // No overlay permission is set here, so the switch cannot turn the feature on.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.fenlerel.msdict.intent.action.TTT")).setup();
        idle();
        MainActivity main = controller.get();
        clickPreference(main.getSupportFragmentManager().findFragmentById(R.id.k0), "ttt_translate_switch");
        assertFalse(TttPreferences.isEnabled(app));
        // The switch stays off and the service is never started.
        assertNull(started(TTTService.TTT_START));

        // The app instead starts SHOW_LOOKUP; handed back to the activity, it shows the help
        // dialog whose button asks for the overlay settings screen for a result.
        Intent showLookup = shadowOf(app).getNextStartedActivity();
        assertEquals("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", showLookup.getAction());
        controller.newIntent(showLookup);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_proceed_to_settings).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // Once the permission is granted, pausing and resuming the activity turns the feature on
        // and starts the service.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        idle();
        assertTrue(TttPreferences.isEnabled(app));
        assertTrue(started(TTTService.TTT_START) != null);
    }

    @Test
    public void textSelectedInAnotherAppIsLookedUpFromItsMenu() {
        // Without it the lookup shows the help that asks for it first.
        ShadowSettings.setCanDrawOverlays(true);
        PackageManager pm = app.getPackageManager();
        // A text selection shared through the process-text menu, with "cat" as the selected text.
        Intent selected = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "cat");
        MSDictApp.updateTapToTranslate(app);
        // After the update, ActionProcessTextActivity resolves the selection intent, so the menu
        // entry exists.
        assertEquals(ActionProcessTextActivity.class.getName(), pm.resolveActivity(selected, 0).activityInfo.name);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.pause().stop();
        // The process-text activity finishes inside create, having started MainActivity with the
        // lookup.
        assertTrue(Robolectric.buildActivity(ActionProcessTextActivity.class, selected).create().get().isFinishing());
        Intent lookup = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), lookup.getComponent().getClassName());
        controller.newIntent(lookup).start().resume();
        idle();
        assertTrue(articleText(controller.get()), articleText(controller.get()).contains("a small animal"));

        // Devices that cannot draw over other apps get no menu entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        // Running the update again with the low-RAM flag removes the entry, so the intent no
        // longer resolves.
        MSDictApp.updateTapToTranslate(app);
        assertNull(pm.resolveActivity(selected, 0));
    }
}
