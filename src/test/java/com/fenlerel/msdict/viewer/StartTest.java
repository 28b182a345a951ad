/*
 * Robolectric tests of the app's start. A new user ticks the agreement and clicks on, reaches
 * MainActivity with HomeFragment in the container and the sample dictionary loaded, then looks up
 * "cat" and gets its article. A returning user whose acceptance is already stored has EulaActivity
 * finish at once and start MainActivity. idle drains the main looper so that posted work has run
 * before each check, and launcher builds this package's launch intent.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.lookup.WordLookup;
import com.fenlerel.msdict.viewer.views.ArticleView;

/** The start: launcher, licence agreement, home screen with the sample dictionary, a lookup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent launcher(Application app) {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void newUserAcceptsTheAgreementReachesHomeAndLooksUpAWord() {
        Application app = RuntimeEnvironment.getApplication();
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, launcher(app)).setup().get();
        // With no stored acceptance, the agreement activity stays open.
        assertFalse(eula.isFinishing());

        ((CheckBox) eula.findViewById(R.id.W)).setChecked(true);
        // The click comes after the box is ticked; idle then lets the queued acceptance and start
        // of MainActivity run.
        eula.findViewById(R.id.s).performClick();
        idle();
        // Acceptance is stored, so later launches can read it through isEulaAccepted.
        assertTrue(EulaActivity.isEulaAccepted(app));
        assertTrue(eula.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        // Clicks the positive or continue button of each dialog shown on the first start, so none
        // is left over the home screen.
        UserSteps.firstStartPopups();
        // The sample dictionary must be loaded in the WordLookup singleton for the lookup below to
        // find "cat".
        assertTrue(WordLookup.getInstance(app).hasDictionaries());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.k0) instanceof HomeFragment);

        // The lookup swaps the article fragment into the same container that held the home
        // fragment.
        AppUser.lookUp(main, "cat");
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.k0);
        assertTrue(shown instanceof ArticleFragment2);
        ArticleView article = shown.getView().findViewById(R.id.h);
        // The article text is the failure message, so a failed check shows what was displayed.
        assertTrue(article.getText(), article.getText().contains("a small animal"));
    }

    @Test
    public void afterTheAgreementTheLauncherGoesStraightOn() {
        Application app = RuntimeEnvironment.getApplication();
        // The same preference key and value that the first test's acceptance leads to.
        app.getSharedPreferences(EulaActivity.class.getCanonicalName(), 0).edit().putInt("eula", 1).commit();

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, launcher(app)).setup().get();
        idle();
        assertTrue(eula.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
