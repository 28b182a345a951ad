/*
 * Runs downloads against a local DictionaryServer that is started before each test and stopped
 * after it. Robolectric does not run started services by itself, so runUntil plays Android's part.
 * It takes each startService intent aimed at DownloadService, creates the service when none is
 * alive, delivers the command, and pumps the main looper until a condition holds. startApp
 * launches past the licence screen and the first-start offer, and accept confirms the alert
 * showing a given text. The tests check the written file, the server's request log and the
 * download notification.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.UserSteps.editText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

import app.dialog.BuyFragment;
import com.fenlerel.msdict.server.DictionaryServer;
import app.lookup.WordLookup;
import app.util.TimeUtils;
import com.fenlerel.msdict.viewer.views.ArticleView;

/**
 * Download the dictionary for offline use from the dictionary server (here DictionaryServer on
 * this machine), and check for updates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DictionaryServer server;
    private ServiceController<DownloadService> service;
    private int startId;

    /** A device with its storage mounted that lets the app post notifications. */
    @Before
    public void startServer() throws Exception {
        server = new DictionaryServer().start();
        // Without this permission the download notification would not be posted, and
        // notification() would return null.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordLookup.reset(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper and hands DownloadService the commands the app sends it, as Android does, until done holds. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // There is a deadline of 20 seconds, and the assertion fails with "timed out" instead of
        // looping forever.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // getNextStartedService takes each intent off the queue. Intents for other services
            // are dropped.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(DownloadService.class.getName())) {
                // A new instance is created only when there is none or the last one stopped
                // itself, so commands sent during a running download reach the same instance.
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = Robolectric.buildService(DownloadService.class, next).create();
                }
                // Start ids increase 1, 2, 3 and so on across the whole test, as Android's do.
                service.withIntent(next).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the service's worker threads and the server time to make progress
            // between passes.
            Thread.sleep(10);
        }
    }

    private ActivityController<MainActivity> launched;

    private MainActivity startApp() {
        // Stores "eula" as 1 in EulaActivity's preferences before launch. The MainActivity intent
        // that EulaActivity starts is then taken from the started-activity queue.
        app.getSharedPreferences(EulaActivity.class.getCanonicalName(), 0).edit().putInt("eula", 1).commit();
        Robolectric.buildActivity(EulaActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Kept in a field so a test can take this activity through pause, stop and destroy before
        // starting the app again.
        launched = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        MainActivity main = launched.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is dismissed only if it has continue_button, which is how the
        // first-start offer is recognised.
        Dialog offer = ShadowDialog.getLatestDialog();
        if (offer != null && offer.findViewById(R.id.continue_button) != null) {
            offer.findViewById(R.id.continue_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    /** Waits for an alert with this text and answers it with its positive button. */
    private void accept(String text) throws InterruptedException {
        // isShowing skips the alert that was just answered, which stays the latest dialog until
        // the next one appears.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A depth-first search for any TextView whose text contains the string. Views that are not
     * groups skip the loop.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }


    private File database() {
        // The finished database is named "en" in the lookup's root directory, and the download in
        // progress is the same path plus ".part".
        return new File(WordLookup.getInstance(app).getRootDir(), "en");
    }

    private Notification notification() {
        // The download notification has id 1001. This returns null until it has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
    }

    /** Taps a button of the download notification. */
    private void tapNotification(int id) {
        // Inflates the notification's custom contentView and clicks the view with that id, which
        // fires the PendingIntent set on it.
        notification().contentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
    }

    @Test
    public void theHomeSwitchDownloadsTheDictionaryAndLookupsReadTheDownload() throws Exception {
        MainActivity main = startApp();
        // The home switch o3 leads to three alerts in turn. The first shows string a2, the next
        // shows the combined size of the en and es databases formatted by formatFileSize, and the
        // last shows T0.
        main.findViewById(R.id.o3).performClick();
        accept(app.getString(R.string.a2));
        accept(android.text.format.Formatter.formatFileSize(app, server.getDatabase("en").length + server.getDatabase("es").length));
        accept(app.getString(R.string.T0));

        // The file on disk must equal the server's bytes exactly, and looking up "cat" must then
        // show an article read from it.
        assertArrayEquals(server.getDatabase("en"), Files.readAllBytes(database().toPath()));
        assertTrue(((Switch) main.findViewById(R.id.o3)).isChecked());
        EditText query = editText(main.findViewById(R.id.c3));
        query.setText("cat");
        shadowOf(Looper.getMainLooper()).idle();
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.k0);
        ArticleView article = shown.getView().findViewById(R.id.h);
        assertTrue(article.getText(), article.getText().contains("a small animal"));
    }

    /** Starts a slow download and pauses it from the notification; the part it keeps. */
    private File pausedDownload() throws InterruptedException {
        // Small 512-byte chunks with a pause after each keep the download running long enough for
        // the pause button to be tapped.
        server.chunk = 512;
        server.pause = 100;
        // The RESTART action starts a download directly, without the home switch's alerts.
        app.startService(new Intent("com.fenlerel.msdict.RESTART", null, app, DownloadService.class));
        File part = new File(database().getPath() + ".part");
        // Waits until some bytes are in the part file and the notification exists, so there is a
        // button to tap.
        runUntil(() -> part.length() > 0 && notification() != null);
        // Button n pauses the download here, and the next test taps n again to resume it.
        tapNotification(R.id.n);
        runUntil(() -> !DownloadService.isRunning());
        return part;
    }

    @Test
    public void pauseAndResumeInTheNotificationGoOnWhereTheDownloadStopped() throws Exception {
        File part = pausedDownload();
        // The part file keeps the bytes received so far, and it must hold some of the database but
        // not all of it.
        long kept = part.length();
        assertTrue(kept > 0 && kept < server.getDatabase("en").length);

        tapNotification(R.id.n);
        runUntil(() -> database().isFile());
        // The resume asks only for the rest of the file. For example, with 1536 bytes kept, the
        // request ends in "bytes=1536-".
        assertTrue(server.requests.contains("GET /dictionaries/en bytes=" + kept + "-"));
        assertArrayEquals(server.getDatabase("en"), Files.readAllBytes(database().toPath()));
        // No part file remains once the database is complete.
        assertFalse(part.exists());
    }

    @Test
    public void retryInThePausedNotificationDownloadsTheWholeFileAgain() throws Exception {
        pausedDownload();

        // Button o fetches the database from the start, so the server log has no request with a
        // byte range.
        tapNotification(R.id.o);
        runUntil(() -> database().isFile());
        assertFalse(server.requests.stream().anyMatch(request -> request.startsWith("GET /dictionaries/en bytes=")));
        assertArrayEquals(server.getDatabase("en"), Files.readAllBytes(database().toPath()));
    }

    @Test
    public void atStartTheUpdateCheckDownloadsOnlyANewerDatabase() throws Exception {
        // Both databases are already installed, with the server's exact bytes.
        database().getParentFile().mkdirs();
        Files.write(database().toPath(), server.getDatabase("en"));
        Files.write(new File(database().getParentFile(), "es").toPath(), server.getDatabase("es"));
        // A server timestamp one day (86400000 ms) in the past makes the installed copy count as
        // current.
        server.timestamp = new Date(System.currentTimeMillis() - 86400000L);
        startApp();
        runUntil(() -> server.requests.contains("GET /dictionaries/es?timestamp&record=1"));
        long checked = System.currentTimeMillis() + 1000;
        runUntil(() -> System.currentTimeMillis() > checked);
        // Waits for the es timestamp query, then one more second for any late request. With
        // exactly two requests logged, nothing was downloaded.
        assertEquals(2, server.requests.size());
        // no update offer (the start's licence agreement may show)
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shows(shown.getWindow().getDecorView(), app.getString(R.string.a2)));
        }
        // The first activity is finished so that the next start runs the update check again.
        launched.pause().stop().destroy();

        // A timestamp one day ahead makes the server's copy newer. The same three alerts follow,
        // and the last request is the en download itself.
        server.timestamp = new Date(System.currentTimeMillis() + 86400000L);
        startApp();
        accept(app.getString(R.string.a2));
        accept(android.text.format.Formatter.formatFileSize(app, server.getDatabase("en").length + server.getDatabase("es").length));
        accept(app.getString(R.string.T0));
        assertEquals("GET /dictionaries/en", server.requests.get(server.requests.size() - 1));
    }

    @Test
    public void aFailedConnectionIsReportedInTheNotification() throws Exception {
        // The address is read before stop() and set again afterwards, so the service tries the
        // same address with nothing listening there.
        String address = System.getProperty("dictionary.server");
        server.stop();
        System.setProperty("dictionary.server", address);
        app.startService(new Intent("com.fenlerel.msdict.RESTART", null, app, DownloadService.class));
        // The service must have been created and then stopped itself after the failed connection.
        runUntil(() -> service != null && shadowOf(service.get()).isStoppedBySelf());
        assertEquals(app.getString(R.string.t1), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(DownloadService.isRunning());
        assertFalse(database().exists());
        // A new server is started so that @After has one to stop.
        server = new DictionaryServer().start();
    }

    @Test
    public void anUnpaidUserPastTheTrialIsOfferedThePurchaseInstead() throws Exception {
        // Sets the install day five days before today, which puts this user past the trial.
        app.getSharedPreferences("install_days", 0).edit().putInt("install-day", TimeUtils.getCurrentDay() - 5).commit();
        MainActivity main = startApp();
        main.findViewById(R.id.o3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The switch stays off, and no DownloadService start was requested.
        assertFalse(((Switch) main.findViewById(R.id.o3)).isChecked());
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertFalse(started.getComponent().getClassName().equals(DownloadService.class.getName()));
        }
        // A BuyFragment among the activity's fragments shows that the purchase was offered.
        boolean offered = false;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            offered |= fragment instanceof BuyFragment;
        }
        assertTrue(offered);
    }
}
