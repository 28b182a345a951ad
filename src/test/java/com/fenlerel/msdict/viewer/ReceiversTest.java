/*
 * Sends system broadcasts to the app's receivers and checks what they leave behind. A boot, or an
 * update of this package, must leave job 1201 pending in JobScheduler, and the install referrer
 * must be stored URL-decoded in the billing preferences. Each test first copies the sample
 * dictionary and closes the lookup, so the receivers run as they would in a fresh process.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.lookup.WordLookup;

/** Boot, package update and install referrer broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        InstalledSample.copy(app);
        // the process Android starts for the broadcast has no dictionary open
        WordLookup.getInstance(app).cleanup();
    }

    private void deliver(String action) {
        // Limiting the intent to this package reaches only the app's own receivers, and idling the
        // main looper runs their onReceive before any assertion.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JobScheduler scheduler() {
        return app.getSystemService(JobScheduler.class);
    }

    @Test
    public void afterABootTheWordOfTheDayIsScheduledAgain() {
        deliver(Intent.ACTION_BOOT_COMPLETED);

        assertNotNull(scheduler().getPendingJob(1201));
    }

    @Test
    public void theUpdateReceiverReschedulesOnlyForItsOwnPackagesUpdate() {
        // An explicit PACKAGE_REPLACED sent to UpdateReceiver must schedule nothing; only
        // MY_PACKAGE_REPLACED, below, leads to the job.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED).setClass(app, UpdateReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scheduler().getAllPendingJobs().isEmpty());

        deliver(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNotNull(scheduler().getPendingJob(1201));
    }

    @Test
    public void theInstallReferrerIsStoredDecoded() {
        // URL decoding turns %3D into = and %26 into &, which gives the value expected below.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dsample%26utm_medium%3Dtest"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=sample&utm_medium=test",
                MSDictApp.getBillingPreferences(app).getString("referrer", null));
    }
}
