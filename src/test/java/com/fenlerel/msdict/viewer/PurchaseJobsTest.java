/*
 * Drives the launcher through Robolectric to check the licence agreement, code redemption, the
 * premium offer and the remove-ads offer as a user meets them. firstStart stores a value in the
 * EulaActivity preferences, starts EulaActivity from the launcher intent, then builds MainActivity
 * from the intent UserSteps.sent() reports, so the main screen opens as it does after the first
 * screen. shown looks up an offer's DialogFragment by tag and hands back its window root only
 * while it is visible, and closeOffer and the tests tap views inside that root. After each test
 * the in-app test purchases are set back to none, so a purchase recorded by one test is not seen
 * by the next.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.UserSteps.editText;
import static com.fenlerel.msdict.viewer.UserSteps.dialog;
import static com.fenlerel.msdict.viewer.UserSteps.home;
import static com.fenlerel.msdict.viewer.UserSteps.idle;
import static com.fenlerel.msdict.viewer.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialog.BuyFragment;
import app.dialog.RemoveAdsFragment;
import app.offer.TestPurchase;
import license.store.LicenseStore;

/**
 * The purchase jobs from the launcher: the app's licence agreement, a registration
 * key, the premium offer and its billing flow, the remove-ads offer; the stand-ins refuse every key
 * and end every flow unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseJobsTest {

    /**
     * JUnit makes a new instance for each test, so this is the application of the test that is
     * running.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetPurchases() {
        // Passing the in-app type with no purchases leaves billing with nothing recorded, undoing
        // the premium purchase set in aRecordedPurchaseIsRestoredAndPremiumIsOn.
        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP);
    }

    /** The launcher after the first screen's agreement, the popups of the first start left open. */
    private MainActivity firstStart() {
        // commit writes synchronously, so the value is stored before EulaActivity reads its
        // preferences during setup.
        app.getSharedPreferences(EulaActivity.class.getCanonicalName(), 0).edit().putInt("eula", 1).commit();
        // Started from the launcher intent, EulaActivity moves on to the main screen, and the
        // intent it sends is the one UserSteps.sent() returns on the next line.
        Robolectric.buildActivity(EulaActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, UserSteps.sent()).setup().get();
        // Idling lets posted work run, such as the popups of the first start, before the caller
        // looks for dialogs.
        idle();
        return main;
    }

    /**
     * Returns the decor view of the tagged fragment's dialog, or null when there is no such
     * fragment, it has no dialog yet, or the dialog is hidden, so a null result means the offer is
     * not on screen.
     */
    private static View shown(MainActivity main, String tag) {
        DialogFragment offer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return offer != null && offer.getDialog() != null && offer.getDialog().isShowing()
                ? offer.getDialog().getWindow().getDecorView() : null;
    }

    private static void closeOffer(MainActivity main) {
        // If the offer is not showing, shown returns null and this throws NullPointerException,
        // failing the test at the step that expected the offer.
        shown(main, BuyFragment.TAG).findViewById(R.id.close_button).performClick();
        idle();
    }

    private static String toast() throws InterruptedException {
        // Idles the main looper and sleeps 20 ms per round for up to five seconds until a toast
        // exists, since the toast may come from work that finishes later; after the timeout it
        // returns whatever the latest toast text is.
        for (long end = System.currentTimeMillis() + 5000;
             ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }


    @Test
    public void theFirstStartShowsTheLicenceAgreementAndAcceptingItIsKept() {
        MainActivity main = firstStart();
        // The agreement has to be the most recent dialog, so no other dialog may open after it
        // during the first start.
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Licence agreement", shadowOf(agreement).getTitle());
        assertTrue(shadowOf(agreement).getMessage().toString().startsWith("This dictionary is licensed to you"));

        // Accepting must close the dialog, keep the launcher running and store false under
        // show_license_agreement, whose default in this read is true.
        tap(dialog(), "Accept");
        assertFalse(agreement.isShowing());
        assertFalse(main.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_license_agreement", true));
    }

    /** Settings "Redeem a code": a malformed key is not sent; the licence server refuses the rest. */
    @Test
    public void aRegistrationKeyIsRefusedAndTheAppStaysLocked() throws Exception {
        MainActivity main = home().get();
        tap(main.getWindow().getDecorView(), "Settings");
        tap(main.getWindow().getDecorView(), "Redeem a code");
        // The five-digit code gets no answer at all, so no toast exists, while the thirteen-digit
        // code below gets the refusal toast.
        editText(dialog()).setText("12345");
        tap(dialog(), "OK");
        assertNull(ShadowToast.getLatestToast());

        tap(main.getWindow().getDecorView(), "Redeem a code");
        editText(dialog()).setText("1234567890123");
        tap(dialog(), "OK");
        // After the refusal the store is still unregistered, premium is still off, and the main
        // activity is finishing.
        assertEquals("This code was not accepted. The full version is still locked.", toast());
        assertFalse(LicenseStore.getInstance().isRegistered());
        assertFalse(MSDictApp.isPremium(main));
        assertTrue(main.isFinishing());
    }

    /** The home card, a purchase notification and the drawer open the offer; buying ends unpaid. */
    @Test
    public void theOfferRunsTheBillingFlowWhichEndsUnpaid() throws Exception {
        ActivityController<MainActivity> controller = home();
        MainActivity main = controller.get();
        // The offer is opened three ways in turn: the premium card, a BUY intent given to the
        // running activity through newIntent, and drawer item 104. Closing it after the first two
        // means each check sees a newly opened offer, not one still on screen.
        main.findViewById(R.id.premium_card_button).performClick();
        idle();
        closeOffer(main);
        controller.newIntent(new Intent("com.fenlerel.msdict.intent.action.BUY"));
        idle();
        closeOffer(main);
        AppUser.drawer(main, 104);

        // Buying from the offer opened by the drawer runs the billing flow; the test waits for the
        // failure toast and then checks premium is still off.
        shown(main, BuyFragment.TAG).findViewById(R.id.buy_button).performClick();
        idle();
        assertEquals("The purchase was not completed. The full version is still locked.", toast());
        assertFalse(MSDictApp.isPremium(main));
    }

    /** At the start the app asks billing for past purchases. */
    @Test
    public void aRecordedPurchaseIsRestoredAndPremiumIsOn() throws Exception {
        // The purchase is recorded before home() starts the activity, so it is there when the app
        // asks billing for past purchases at start.
        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP, TestPurchase.of("premium"));
        assertTrue(MSDictApp.isPremium(home().get()));
    }

    @Test
    public void theFirstStartOffersToRemoveAdsAndKeepsTheChoice() {
        MainActivity main = firstStart();
        tap(dialog(), "Accept");
        // Choosing Remove ads must close that offer and put the premium offer on screen in its
        // place.
        tap(shown(main, RemoveAdsFragment.TAG), "Remove ads");
        assertNull(shown(main, RemoveAdsFragment.TAG));
        assertTrue(shown(main, BuyFragment.TAG) != null);

        // On a second start from the launcher, the intent EulaActivity sends has no action, which
        // shows the first start's choice was kept.
        Robolectric.buildActivity(EulaActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        assertNull(UserSteps.sent().getAction());
    }
}
