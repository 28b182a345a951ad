/*
 * Runs the settings screen through the UI and checks what its entries store or open, how Redeem a
 * code depends on the network, and how the theme setting changes the toolbar colour at once, after
 * a restart and when following the system night mode. toolbarColor reads which resource the
 * current theme gives the toolbarBackground attribute, which tells the applied themes apart. All
 * stored values are read from the default shared preferences of the test's application.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.UserSteps.dialog;
import static com.fenlerel.msdict.viewer.UserSteps.home;
import static com.fenlerel.msdict.viewer.UserSteps.idle;
import static com.fenlerel.msdict.viewer.UserSteps.sent;
import static com.fenlerel.msdict.viewer.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import license.RedeemDialog;

/** Settings (drawer 501) and the theme setting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static int toolbarColor(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resourceId holds the colour resource the theme points to, so the
        // tests compare resource ids rather than colour values.
        activity.getTheme().resolveAttribute(R.attr.toolbarBackground, value, true);
        return value.resourceId;
    }

    @Test
    public void settingsKeepWhatTheUserChoseThere() {
        MainActivity main = home().get();
        tap(main.getWindow().getDecorView(), "Settings");
        // Tapping Settings must put MainSettingsFragment in the content container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.k0) instanceof MainSettingsFragment);

        tap(main.getWindow().getDecorView(), "Share button on entries");
        // The share entry defaults to true in this read, so a single tap must store false.
        assertFalse(prefs.getBoolean("circle_share", true));
        tap(main.getWindow().getDecorView(), "Text size of entries");
        tap(dialog(), "Larger");
        // Larger is stored as the string 5 under TextSize, not as a word.
        assertEquals("5", prefs.getString("TextSize", "normal"));

        // Send feedback on this screen opens the store page of this package, the same intent the
        // rate card's Yes sends.
        tap(main.getWindow().getDecorView(), "Send feedback");
        Intent feedback = sent();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), feedback.getDataString());
    }

    /** Nothing is bought, so the entry stays; the redeem dialog needs the licence server. */
    @Test
    public void redeemingACodeNeedsTheNetwork() {
        MainActivity main = home().get();
        tap(main.getWindow().getDecorView(), "Settings");
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Redeem a code shows only a plain dialog and no RedeemDialog
        // fragment, and OK closes it.
        shadowOf(network).setActiveNetworkInfo(null);
        tap(main.getWindow().getDecorView(), "Redeem a code");
        assertNull(main.getSupportFragmentManager().findFragmentByTag("RedeemDialog"));
        assertTrue(dialog() != null);
        tap(dialog(), "OK");

        // Once a connected Wi-Fi network is active, the same entry shows the RedeemDialog
        // fragment.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tap(main.getWindow().getDecorView(), "Redeem a code");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("RedeemDialog") instanceof RedeemDialog);
    }

    @Test
    public void theDarkThemeAppliesAtOnceAndAfterARestart() {
        ActivityController<MainActivity> main = home();
        tap(main.get().getWindow().getDecorView(), "Settings");
        tap(main.get().getWindow().getDecorView(), "Theme");
        // Choosing Dark stores dark; idling lets the activity be made again before the toolbar and
        // fragment are checked.
        tap(dialog(), "Dark");
        idle();
        assertEquals("dark", prefs.getString("theme", null));
        // the activity was made again in the dark theme, still showing the settings
        assertEquals(R.color.toolbar_dark, toolbarColor(main.get()));
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.k0) instanceof MainSettingsFragment);

        // Destroying the first activity and building a new one shows that the dark theme comes
        // from the stored value, not from the old instance.
        main.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        assertEquals(R.color.toolbar_dark, toolbarColor(again));
    }

    /** "Follow the system" is dark only in the system's night mode, else the edition's theme. */
    @Test
    public void followingTheSystemIsDarkOnlyAtNight() {
        // With auto stored and the day configuration, the toolbar resolves to the light blue
        // colour.
        prefs.edit().putString("theme", "auto").commit();
        MainActivity day = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        assertEquals(R.color.toolbar_blue_light, toolbarColor(day));

        // The +night qualifier switches the configuration to night mode for activities built
        // afterwards, so the second activity gets the dark toolbar while the stored value stays
        // auto.
        RuntimeEnvironment.setQualifiers("+night");
        MainActivity night = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        assertEquals(R.color.toolbar_dark, toolbarColor(night));
        assertEquals("auto", prefs.getString("theme", null));
    }
}
