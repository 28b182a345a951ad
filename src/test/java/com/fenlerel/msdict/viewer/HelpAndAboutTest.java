/*
 * Drives the main screen's Help and feedback drawer entries through the UserSteps helpers. Tap
 * finds a view by its text, sent gives the outgoing intent (null when none was sent), and dialog
 * gives the dialog shown. The tests check the help and beta links, what happens when help is
 * tapped offline, and the About screen's dictionary texts and version. They also check that the
 * version taps leave the hidden button gone here. In a build flagged debuggable, ten taps on the
 * logo must open a debug panel showing the package and premium state.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.UserSteps.dialog;
import static com.fenlerel.msdict.viewer.UserSteps.home;
import static com.fenlerel.msdict.viewer.UserSteps.sent;
import static com.fenlerel.msdict.viewer.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.fenlerel.msdict.viewer.views.ArticleView;

/** Help and feedback (drawer 504): help, the beta group, and About the dictionary. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpAndAboutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void helpAndTheBetaGroupOpenTheirPages() {
        MainActivity main = home().get();
        tap(main.getWindow().getDecorView(), "Help and feedback");
        tap(main.getWindow().getDecorView(), "Help");
        Intent help = sent();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help address is built from the package name, so the expected string follows the
        // application id used by the test build.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), help.getDataString());

        tap(main.getWindow().getDecorView(), "Join the beta testing group");
        // The beta group uses the market: scheme rather than an https page.
        assertEquals("market://details?id=" + app.getPackageName(), sent().getDataString());
    }

    @Test
    public void offlineHelpSaysThereIsNoConnection() {
        MainActivity main = home().get();
        tap(main.getWindow().getDecorView(), "Help and feedback");
        // The active network is removed only after the drawer is open, so the connection is
        // checked when Help is tapped; a dialog is then shown instead of an intent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(main.getWindow().getDecorView(), "Help");
        assertNull(sent());
        assertNotNull(dialog());
        tap(dialog(), "OK");
    }

    @Test
    public void aboutShowsTheDictionarysTextsAndTheAppsVersion() {
        MainActivity main = home().get();
        tap(main.getWindow().getDecorView(), "Help and feedback");
        tap(main.getWindow().getDecorView(), "About");
        Fragment about = main.getSupportFragmentManager().findFragmentById(R.id.k0);
        assertTrue(about instanceof AboutDictionaryFragment);
        // Both texts come from the sample dictionary's data, shown in the About fragment's article
        // view.
        String text = ((ArticleView) about.getView().findViewById(R.id.article_view)).getText();
        assertTrue(text, text.contains("A small English dictionary"));
        assertTrue(text, text.contains("Written for this app's tests"));
        TextView version = about.getView().findViewById(R.id.version_text);
        assertEquals("Version 1.0", version.getText().toString());

        // the hidden button comes on the tenth tap only where the store can sell (not on Play)
        for (int i = 0; i < 10; i++) {
            version.performClick();
        }
        // All ten taps were made, and the button is still gone in this build.
        assertEquals(View.GONE, about.getView().findViewById(R.id.feedback_button).getVisibility());
    }

    /** In a debuggable build, ten taps on the logo show the debug panel with its fields. */
    @Test
    public void tenTapsOnTheLogoOfADebugBuildShowTheDebugInfo() {
        // The debuggable flag is set on the application's info before the main activity is built,
        // so the About screen sees a debug build.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity main = home().get();
        tap(main.getWindow().getDecorView(), "Help and feedback");
        tap(main.getWindow().getDecorView(), "About");
        View about = main.getSupportFragmentManager().findFragmentById(R.id.k0).getView();
        View panel = about.findViewById(R.id.debug_info_view);
        // Nine taps are one short, so the panel stays hidden until the tenth tap below.
        for (int i = 0; i < 9; i++) {
            about.findViewById(R.id.logo_image).performClick();
        }
        assertEquals(View.GONE, panel.getVisibility());
        about.findViewById(R.id.logo_image).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(app.getPackageName(), ((TextView) panel.findViewById(R.id.build_value_package)).getText().toString());
        // No purchase is set up in this test, so the premium field reads false.
        assertEquals("false", ((TextView) panel.findViewById(R.id.premium_value_is_premium)).getText().toString());
    }
}
