/*
 * Exercises the paid and free features from the home screen: the banner's fallback to the app's
 * own picture and a served banner chain. It also covers the partner-app offer, the free-word
 * counter, a recorded purchase, and the trial and promo notifications. Tests steer the app through
 * the install day, values served via FirebaseRemoteConfig.setTestServedValues and purchases signed
 * by TestPurchase. Setup and teardown reset these and the cached singletons. read looks a word up
 * and reports whether its article opened. runJob sends a Notificator broadcast and polls for the
 * notification with a given id.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.offer.TestPurchase;
import app.lookup.PurchaseChecker;
import app.experiment.ExperimentConfig;
import app.offer.OfferManager;
import app.util.TimeUtils;
import com.fenlerel.msdict.notifications.Notificator;

/**
 * The ad and counter jobs from the launcher: the banner's no-fill path and the app's own
 * cards, the partner-app offer, the free-word counter, the trial notifications; then their rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsAndCounterTest {

    /**
     * Eleven words read in this order. The counter tests refuse WORDS[9] after ten free words, and
     * WORDS[4] from day seven.
     */
    private static final String[] WORDS = {"apple", "bank", "book", "bread", "cake", "cat", "city", "cloud",
            "dog", "garden", "house"};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A fresh install whose user allowed notifications. PurchaseChecker keeps the first context it
     * gets, OfferManager the offer state it first loaded and ExperimentConfig a failed banner: all
     * start again with this test's.
     */
    @Before
    public void allowNotifications() throws Exception {
        // Granted so the trial and promo notifications can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        for (Class<?> kept : new Class<?>[] {PurchaseChecker.class, OfferManager.class}) {
            Field cached = kept.getDeclaredField("instance");
            cached.setAccessible(true);
            // Each class keeps its singleton in a static field named instance; setting it to null
            // makes the next getInstance build a new one.
            cached.set(null, null);
        }
        Field bannerFailed = ExperimentConfig.class.getDeclaredField("bannerFailed");
        bannerFailed.setAccessible(true);
        // ExperimentConfig itself is kept and only its failed-banner flag is cleared. Otherwise a
        // failure in one test could hide the banner in the next.
        bannerFailed.set(ExperimentConfig.getInstance(), false);
    }

    @After
    public void forgetPurchasesAndCampaigns() {
        // Calling it with no purchases clears those a test set, and the empty map clears the
        // served values.
        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP);
        FirebaseRemoteConfig.setTestServedValues(Map.of());
    }

    /** The app was installed that many days ago. */
    private void installedDaysAgo(int days) {
        // The install day is today's day number minus days, so 7 means a week ago.
        app.getSharedPreferences("install_days", Context.MODE_PRIVATE).edit()
                .putInt("install-day", TimeUtils.getCurrentDay() - days).commit();
    }

    private static boolean shows(View view, String text) {
        // Absent or hidden views never match. The recursion stops at a hidden group, so its
        // children never match either.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares the characters, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // The loop condition checks the type too, so a view that is not a group runs no
        // iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The banner's own picture, once the ad networks had nothing to show. */
    private static ImageView ownBanner(MainActivity main) {
        ViewGroup banner = main.findViewById(R.id.k3);
        for (int i = 0; i < banner.getChildCount(); i++) {
            // Returns the first visible ImageView child of banner k3, or null when no child
            // ImageView is visible.
            if (banner.getChildAt(i) instanceof ImageView && banner.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (ImageView) banner.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean offerShown() {
        // The offer counts as shown when the current dialog shows a visible "Subscribe" text.
        return shows(UserSteps.dialog(), "Subscribe");
    }

    /** Looks the word up, closes the offer the article brings and goes back; true if its article opened. */
    private static boolean read(MainActivity main, String word) {
        AppUser.lookUp(main, word);
        // Checked right after the lookup, before any offer is closed and back is pressed.
        boolean opened = AppUser.shown(main) instanceof ArticleFragment2;
        // An offer dialog the article brings is closed first, so back goes to the article.
        if (offerShown()) {
            UserSteps.dialog().findViewById(R.id.close_button).performClick();
            UserSteps.idle();
        }
        main.onBackPressed();
        UserSteps.idle();
        return opened;
    }

    /** What the job of that kind (NotificatorJobService) sends when it runs; the notification it posts. */
    private Notification runJob(String kind, int id) throws InterruptedException {
        // Only the action is set; it names the kind of job that Notificator handles.
        app.sendBroadcast(new Intent(app, Notificator.class).setAction(kind));
        UserSteps.idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 50 times at 20 ms, about a second, idling each time, for a notification that
        // arrives after the first idle. The result is null if none arrives.
        for (int wait = 0; wait < 50 && shadowOf(manager).getNotification(id) == null; wait++) {
            Thread.sleep(20);
            UserSteps.idle();
        }
        return shadowOf(manager).getNotification(id);
    }

    private Notification trialJob() throws InterruptedException {
        // The trial notification is posted under id 4.
        return runJob("Trial", 4);
    }

    private boolean opensTheOffer(Notification notification) {
        // MainActivity is built from the intent saved in the notification's content intent, as a
        // tap would start it.
        Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        UserSteps.idle();
        return offerShown();
    }

    private static String title(Notification notification) {
        // valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void withNoAdToFillTheBannerShowsTheAppsOwnBesideThePremiumCardAndLeadsToTheOffer() {
        MainActivity main = UserSteps.home().get();
        View card = main.findViewById(R.id.premium_card);
        // A fresh install with no purchase shows the premium card with "Try the full version".
        assertTrue(shows(card, "Try the full version"));

        ImageView own = ownBanner(main);
        assertNotNull(own);
        // A click on the app's own banner picture must bring up the offer.
        own.performClick();
        UserSteps.idle();
        assertTrue(offerShown());
    }

    @Test
    public void aServedBannerChainThatStartsWithHuaweiHidesTheBannerWhenItFails() {
        // Remote config serves a banner chain that starts with huawei-ms. When it fails, banner k3
        // must be gone.
        FirebaseRemoteConfig.setTestServedValues(Map.of("banner_type_new", "huawei-ms"));
        MainActivity main = UserSteps.home().get();
        assertEquals(View.GONE, main.findViewById(R.id.k3).getVisibility());
    }

    @Test
    public void aPartnerAppInstalledFromTheOfferRemovesTheAdsForItsDays() throws Exception {
        // Eight days after install, the shown fragment offers "Remove ads for 7"; its dialog names
        // the Translator.
        installedDaysAgo(8);
        ActivityController<MainActivity> controller = UserSteps.home();
        MainActivity main = controller.get();
        UserSteps.tap(AppUser.shown(main).getView(), "Remove ads for 7");
        assertTrue(shows(UserSteps.dialog(), "Translator"));
        UserSteps.tap(UserSteps.dialog(), "Install");
        // "Install" opens the store page of the partner package.
        assertTrue(UserSteps.sent().getDataString().startsWith("market://details?id=com.fenlerel.msdict.embedded.wireless.svcon.tlen.full"));

        // A pause and resume while the partner app is not installed leaves the app's own banner
        // showing.
        controller.pause().resume();
        UserSteps.idle();
        assertNotNull(ownBanner(main));

        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";
        // Adding the package to the package manager shadow makes the partner app count as
        // installed. After the next resume, banner k3 is gone.
        shadowOf(app.getPackageManager()).installPackage(partner);
        controller.pause().resume();
        UserSteps.idle();
        assertEquals(View.GONE, main.findViewById(R.id.k3).getVisibility());
    }

    @Test
    public void pastTheFreeWordsTheCounterStopsTheReadingAndLeadsToTheOffer() {
        // the home card's word of the day is the first of the ten free words
        MainActivity main = UserSteps.home().get();
        // Nine reads plus the home card's word of the day use all ten free words. The lookup of
        // WORDS[9], "garden", opens no article, and "Unlock all words" in its dialog leads to the
        // offer.
        for (int i = 0; i < 9; i++) {
            assertTrue(WORDS[i], read(main, WORDS[i]));
        }
        AppUser.lookUp(main, WORDS[9]);
        assertFalse(AppUser.shown(main) instanceof ArticleFragment2);
        UserSteps.tap(UserSteps.dialog(), "Unlock all words");
        assertTrue(offerShown());
    }

    @Test
    public void theTrialJobSetTheDayBeforeTheTrialEndsTellsItHasEndedAndOpensTheOffer() throws Exception {
        // Six days after install, the home screen schedules job 1204. The install day then moves
        // back to seven days, when the trial job must report the end.
        installedDaysAgo(6);
        UserSteps.home().get().finish();
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1204));
        installedDaysAgo(7);
        Notification ended = trialJob();
        assertEquals("Your trial has ended", title(ended));

        assertTrue(opensTheOffer(ended));
    }

    @Test
    public void aServedPromoCampaignPostsThePersonalAndTheBulkPromoWhichOpenTheOffer() throws Exception {
        Map<String, String> campaign = new HashMap<>();
        campaign.put("personal_promo_title", "Your dictionary, complete");
        campaign.put("personal_promo_body", "All words and sounds");
        campaign.put("bulk_notification_type", "promo");
        campaign.put("bulk_notification_inapp", "premium_lifetime_promo");
        campaign.put("bulk_notification_title", "One day only");
        campaign.put("bulk_notification_text", "Half price");
        // Dated two days ahead at first; it is moved to today before the bulk job runs.
        campaign.put("bulk_notification_date", LocalDate.now().plusDays(2).toString());
        FirebaseRemoteConfig.setTestServedValues(campaign);
        // Seven days since install while the home screen schedules job 1202, and eight when the
        // personal job runs.
        installedDaysAgo(7);
        UserSteps.home().get().finish();
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1202));

        installedDaysAgo(8);
        Notification personal = runJob("Personal", 5);
        assertEquals("Your dictionary, complete", title(personal));
        assertTrue(opensTheOffer(personal));

        // Re-served with today's date, which the bulk job then posts under id 2 with the served
        // title.
        campaign.put("bulk_notification_date", LocalDate.now().toString());
        FirebaseRemoteConfig.setTestServedValues(campaign);
        assertEquals("One day only", title(runJob("Bulk", 2)));
    }

    @Test
    public void withTheirOwnPurchaseRecordedAUserSeesNoAdsNoCardsAndNoCounter() throws Exception {
        // An in-app purchase of "premium", signed with the test key the sample dictionaries name
        // as their purchase source.
        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP, TestPurchase.of("premium"));
        MainActivity main = UserSteps.home().get();
        assertEquals(View.GONE, main.findViewById(R.id.k3).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.premium_card).getVisibility());
        // All eleven words open, past every free limit.
        for (String word : WORDS) {
            assertTrue(word, read(main, word));
        }
    }

    @Test
    public void fromTheChangeDayFiveWordsAreFreeAndAWordReadAgainCountsOnce() {
        // Seven days after install, only five words are free.
        installedDaysAgo(7);
        MainActivity main = UserSteps.home().get();
        for (int i = 0; i < 4; i++) {
            assertTrue(read(main, WORDS[i]));
        }
        // Reading "apple" again still opens, since a repeated word counts once. "cake", the fifth
        // distinct word read, is then refused.
        assertTrue(read(main, WORDS[0]));
        assertFalse(read(main, WORDS[4]));
    }

    @Test
    public void theTrialStagesFollowTheDaysLeft() throws Exception {
        // On a fresh install the trial job announces the start. Five days in, 2 days are left, and
        // at seven days the trial has ended.
        UserSteps.home().get().finish();
        assertEquals("Your free trial has started", title(trialJob()));
        installedDaysAgo(5);
        assertEquals("2 days of your trial left", title(trialJob()));
        installedDaysAgo(7);
        assertEquals("Your trial has ended", title(trialJob()));
    }
}
