/*
 * Tests the word-of-the-day notification. Notificator.checkNotifications schedules job 1201,
 * runJob calls NotificatorJobService.onStartJob the way JobScheduler would, and the posted
 * notification is read through the notification manager shadow. nextWord fixes the local time of
 * day with a made-up time zone and resets the scheduler and the preferences. It turns the job's
 * minimum latency into an absolute time, which is compared with expected clock times. deliver
 * sends the Notificator broadcast directly, to check the setting switch and unknown actions.
 */
package com.fenlerel.msdict.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.lookup.WordLookup;
import app.startup.InstallDays;
import app.util.TimeUtils;
import com.fenlerel.msdict.viewer.InstalledSample;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

/** Word of the day notification: scheduled through JobScheduler, posted by the job's broadcast. */
@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {
    /**
     * Id under which the word-of-the-day job is looked up in JobScheduler.
     */
    private static final int WOTD_JOB = 1201;

    /**
     * Saved at construction, before clockAt replaces the default zone, and put back by
     * restoreZone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        InstalledSample.copy(app);
        // a process Android starts for the job or the broadcast has no dictionary open
        WordLookup.getInstance(app).cleanup();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private JobScheduler scheduler() {
        return app.getSystemService(JobScheduler.class);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the job as JobScheduler does: binds the service and starts the job with its id. */
    private static boolean runJob(int jobId) {
        NotificatorJobService service = Robolectric.buildService(NotificatorJobService.class).create().get();
        // Only the job id carries a real value; the other arguments are empty bundles, nulls and
        // false flags.
        return service.onStartJob(new JobParameters(null, null, jobId, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null));
    }

    private static long todayAt(int hour, int days) {
        Calendar at = Calendar.getInstance();
        // Today plus the given number of days, at the given hour with minute zero. Seconds and
        // milliseconds are kept from now, and clockAt leaves them near zero.
        at.add(Calendar.DAY_OF_MONTH, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 0);
        return at.getTimeInMillis();
    }

    @Test
    public void theWordOfTheDayJobPostsTheDaysWordWhoseTapOpensIt() throws Exception {
        Notificator.checkNotifications(app);
        JobInfo job = scheduler().getPendingJob(WOTD_JOB);
        assertTrue(job.isPersisted());
        assertEquals(NotificatorJobService.class.getName(), job.getService().getClassName());

        // A false result from onStartJob tells JobScheduler the job needs no further running time.
        // idle then runs the work the job posted.
        assertFalse(runJob(job.getId()));
        idle();

        // The word of the day is looked up under notification id 1.
        Notification posted = shadowOf(notifications()).getNotification(1);
        assertEquals("channel_WOTD", posted.getChannelId());
        assertNotNull(notifications().getNotificationChannel("channel_WOTD"));
        assertEquals(app.getString(R.string.notification_wotd_title), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String word = posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The notification text must be an entry of the sample dictionary, even though setup left
        // the dictionary closed.
        assertTrue(word, WordLookup.getInstance(app).hasEntry(word));

        // Sending the content intent acts as the user's tap, which must start MainActivity with
        // the WOTD action.
        posted.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("com.fenlerel.msdict.intent.action.WOTD", tap.getAction());
    }

    /** Local time of day now: hour h and half an hour. */
    private static void clockAt(int hour) {
        long now = System.currentTimeMillis();
        long day = 24 * 3600000L;
        // now % day is the UTC time of day, because epoch days start at UTC midnight. offset is
        // what brings it to hour:30. For example, at 06:10 UTC and hour 12 it is 12:30 − 06:10 =
        // 6h20m, so local time is then exactly 12:30:00.
        long offset = Math.floorMod(hour * 3600000L + 1800000L - now % day, day);
        // An offset of half a day or more drops by one day, so 20h becomes −4h. Both give the same
        // local time, but the offset stays within ±12h and fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset >= day / 2 ? offset - day : offset), "test"));
    }

    /** When the word of the day job is set to run, installed so many days ago. */
    private long nextWord(int hour, int daysSinceInstall, String lastReceived) {
        clockAt(hour);
        // Cancelled first, so a job left by the previous call cannot be read as this call's job.
        scheduler().cancelAll();
        // Clear leaves only the last-received date in the notification preferences.
        app.getSharedPreferences("preference-notifications", 0).edit().clear()
                .putString("last-wotd-received-on", lastReceived).commit();
        app.getSharedPreferences("install_days", 0).edit()
                .putInt("install-day", TimeUtils.getCurrentDay() - daysSinceInstall).commit();
        long now = System.currentTimeMillis();
        Notificator.checkNotifications(app);
        JobInfo job = scheduler().getPendingJob(WOTD_JOB);
        // The absolute run time is now plus the job's minimum latency. -1 means nothing was
        // scheduled.
        return job == null ? -1 : now + job.getMinLatencyMillis();
    }

    private static void assertAbout(long expected, long actual) {
        // Five seconds cover the time between reading now and the scheduling inside
        // checkNotifications.
        assertTrue(expected + " != " + actual, Math.abs(expected - actual) < 5000);
    }

    @Test
    public void theWordComesFromTheDayAfterInstallAtEightOrHalfAnHourLater() {
        // A received date far in the past, in year-month-day form with a 0-based month.
        String earlier = "2000-0-1";
        // not on the install day
        long next = nextWord(12, 0, earlier);
        // Installed today and now 12:30, so the first word is due tomorrow at 8:00.
        assertAbout(todayAt(8, 1), next);
        // at 8:00 when the day starts before it
        next = nextWord(4, 1, earlier);
        // Installed yesterday and now 4:30, so the word is due today at 8:00.
        assertAbout(todayAt(8, 0), next);
        // after 8:00 half an hour on, unless today's word went out
        next = nextWord(12, 1, earlier);
        // At 12:30, past 8:00, with an old received date, the word is due half an hour from now.
        assertAbout(System.currentTimeMillis() + 1800000, next);
        Calendar today = Calendar.getInstance();
        // Today's date is built from Calendar fields, with MONTH counted from 0. Once today's word
        // is recorded as received, the next one is due tomorrow at 8:00.
        next = nextWord(12, 1, today.get(Calendar.YEAR) + "-" + today.get(Calendar.MONTH) + "-" + today.get(Calendar.DAY_OF_MONTH));
        assertAbout(todayAt(8, 1), next);
    }

    private void deliver(String action) {
        app.sendBroadcast(new Intent(app, Notificator.class).setAction(action)
                .putExtra(Notificator.INSTALL_DAY, InstallDays.getInstallDay(app)));
        // Idling runs the receiver's work on the main looper before the checks.
        idle();
    }

    @Test
    public void withTheSettingOffNoWordIsPostedButTheNextDayIsScheduled() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("word_day", false).commit();
        // Records today as the install day, which deliver then sends as the INSTALL_DAY extra.
        InstallDays.record(app);

        deliver("WOTD");

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertNotNull(scheduler().getPendingJob(WOTD_JOB));
    }

    @Test
    public void anUnknownActionIsIgnored() {
        deliver("Ad");

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // An unknown action neither posts a word nor schedules the job.
        assertNull(scheduler().getPendingJob(WOTD_JOB));
    }
}
