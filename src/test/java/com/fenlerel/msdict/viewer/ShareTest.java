/*
 * Robolectric tests that drive MainActivity as a user would and check the Intents it hands to the
 * system when sharing. install registers a fake handler for a given intent in the shadow package
 * manager, so the activity either finds an app to share with or finds none. home() yields a home
 * screen with the first-start popups answered and earlier started activities cleared, so sent()
 * then returns what the tap itself started. Each test checks the chooser wrapped around the share
 * or view intent or, with no handler installed, the toast and that no activity was started.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.UserSteps.home;
import static com.fenlerel.msdict.viewer.UserSteps.sent;
import static com.fenlerel.msdict.viewer.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.dialogs.MoreDictionariesUrls;

/** Inviting friends and finding more dictionaries: what is sent to other apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes the shadow package manager resolve the given intent to a made-up activity, whose class
     * name is the package plus ".Main", e.g. "mail.example" gives "mail.example.Main".
     */
    private void install(String packageName, Intent handled) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(handled, info);
    }

    @Test
    public void inviteFriendsSharesTheStoreLinkThroughTheChooser() {
        // A text/plain ACTION_SEND handler must exist for the invite to reach the chooser; the
        // next test leaves it out and gets the toast instead.
        install("mail.example", new Intent(Intent.ACTION_SEND).setType("text/plain"));
        MainActivity main = home().get();
        tap(main.getWindow().getDecorView(), "Invite friends");

        Intent chooser = sent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Invite friends with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The real share intent travels inside the chooser as EXTRA_INTENT, so its fields are read
        // from there.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Subject and text share the prefix, trailing space included; the text then adds the store
        // link built from this app's own package name.
        assertEquals("Download Sample English Dictionary FREE ", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Download Sample English Dictionary FREE https://play.google.com/store/apps/details?id="
                + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAnAppToShareWithTheUserIsTold() {
        MainActivity main = home().get();
        tap(main.getWindow().getDecorView(), "Invite friends");
        // Null means that no activity at all was started, not even a chooser.
        assertNull(sent());
        assertEquals("Sharing is not available on this device.", ShadowToast.getTextOfLatestToast());
    }

    /** The home menu's "More dictionaries" offers the browsers, but none of the maker's own apps. */
    @Test
    public void moreDictionariesOpensTheListInABrowserOfTheUsersChoice() {
        // Both handlers are registered for the same view intent of the first URL in the list, so
        // each could open it.
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(MoreDictionariesUrls.moreDictionariesUrls[0]));
        install("com.fenlerel.office", page);
        install("browser.example", page);
        MainActivity main = home().get();
        shadowOf(main).clickMenuItem(R.id.N1);

        Intent chooser = sent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent browser = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MoreDictionariesUrls.moreDictionariesUrls[0], browser.getDataString());
        // The chooser's main intent is pinned to the browser's package, not to the maker's package
        // that also handles the URL.
        assertEquals("browser.example", browser.getPackage());
        Parcelable[] offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // With two handlers installed, exactly one initial intent is offered alongside the pinned
        // browser intent.
        assertEquals(1, offered.length);
    }
}
