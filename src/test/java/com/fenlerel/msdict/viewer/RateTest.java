/*
 * Checks when and how the app asks for a rating: from the home card and its follow-up dialogs,
 * after an article is searched, and through RatePrompt's decision method called directly. The
 * prompt's state lives in the default shared preferences under dontshowagain, date_firstlaunch and
 * savedVersionCode, which the tests write and read back. Before each test RatePrompt's static
 * cached preferences are cleared by reflection, so it reads this test's application. Store and
 * feedback links are checked through the intent UserSteps.sent() returns.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.UserSteps.editText;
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

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import app.dialogs.RateDialog;
import app.dialogs.RatePrompt;
import app.util.DeviceUtils;

/** Rating the app: the home card, the popup after an article, and when the app asks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateTest {

    /**
     * Milliseconds in a day, used to move date_firstlaunch back by whole days; for example 3 * DAY
     * is 259,200,000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** RatePrompt keeps the preferences of the first context it gets: make it this test's. */
    @Before
    public void forgetTheEarlierApplication() throws Exception {
        // The private static field is named prefs; if RatePrompt renames it, getDeclaredField
        // throws NoSuchFieldException and every test fails here.
        Field cached = RatePrompt.class.getDeclaredField("prefs");
        cached.setAccessible(true);
        // The field is static, so the target object is null, and setting it to null makes
        // RatePrompt load preferences again from the next context it gets.
        cached.set(null, null);
    }


    @Test
    public void theRateCardSendsAUserWhoLikesTheAppToTheStoreOnce() {
        MainActivity main = home().get();
        tap(main.getWindow().getDecorView(), "Rate this app");
        // Liking the app sends a view intent for this package's store page and sets dontshowagain,
        // so the prompt is not repeated.
        tap(dialog(), "Yes, I like it");
        Intent store = sent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }

    @Test
    public void aUserWhoFindsFaultIsOfferedFeedbackOrAskedAgainLater() {
        MainActivity main = home().get();
        tap(main.getWindow().getDecorView(), "Rate this app");
        tap(dialog(), "It could be better");
        // Later sends nothing and leaves dontshowagain false, so the user can be asked again; Send
        // feedback opens the help page and then sets it.
        tap(dialog(), "Later");
        assertNull(sent());
        assertFalse(prefs.getBoolean("dontshowagain", false));

        tap(main.getWindow().getDecorView(), "Rate this app");
        tap(dialog(), "It could be better");
        tap(dialog(), "Send feedback");
        assertTrue(sent().getDataString().startsWith("https://support.example/help-center/support/"));
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }

    @Test
    public void theRatePopupFollowsAnArticleOnceTheFirstDaysArePast() {
        // The activity is registered for the store view intent of this package, so that intent
        // resolves in Robolectric's package manager when the popup is considered.
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store.example";
        storeApp.activityInfo.name = "store.example.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), storeApp);
        MainActivity main = home().get();
        // Three days back is exactly the first wait, as the test below shows, and the saved
        // version code is the one now running.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY)
                .putInt("savedVersionCode", DeviceUtils.getVersionCode(app)).commit();

        // Typing cat and confirming with the search action opens the article, after which the
        // RateDialog fragment must be present.
        EditText query = editText(main.findViewById(R.id.c3));
        query.setText("cat");
        idle();
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Rate Dialog Fragment") instanceof RateDialog);
        // asked now: the wait starts again
        assertTrue(prefs.getLong("date_firstlaunch", 0) > System.currentTimeMillis() - DAY);
    }

    /** First after rate_show_first days (3), then every rate_interval days (10), for show_rate_for_users. */
    @Test
    public void theAppAsksAfterItsDaysAndOnlyTheUsersItIsSetFor() {
        // With no date_firstlaunch stored, and again at two days, the prompt is not due; at three
        // days it is due for the audiences all and free, but not for premium or none.
        assertFalse(RatePrompt.shouldShowRateDialog(app, 1, "all", false));
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
        assertFalse(RatePrompt.shouldShowRateDialog(app, 1, "all", false));
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY).commit();
        assertTrue(RatePrompt.shouldShowRateDialog(app, 1, "all", false));
        assertTrue(RatePrompt.shouldShowRateDialog(app, 1, "free", false));
        assertFalse(RatePrompt.shouldShowRateDialog(app, 1, "premium", false));
        assertFalse(RatePrompt.shouldShowRateDialog(app, 1, "none", false));

        // markShownOnce starts the next wait: the three-day-old date no longer passes, but ten
        // days does, the interval named in the method's comment.
        RatePrompt.markShownOnce(app);
        assertFalse(RatePrompt.shouldShowRateDialog(app, 1, "all", false));
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 10 * DAY).commit();
        assertTrue(RatePrompt.shouldShowRateDialog(app, 1, "all", false));

        // After disableRatePrompts the answer is false whatever the second argument is, shown here
        // for 1 and 2.
        RatePrompt.disableRatePrompts(app);
        assertFalse(RatePrompt.shouldShowRateDialog(app, 1, "all", false));
        assertFalse(RatePrompt.shouldShowRateDialog(app, 2, "all", false));
    }
}
