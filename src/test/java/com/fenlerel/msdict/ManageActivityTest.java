/*
 * Tests the two delete buttons of ManageActivity. Each test presses one button and confirms its
 * dialog, then runs the main looper until NoExit turns the activity's exit call into a
 * SecurityException. The files and preferences made beforehand are then checked. The offline
 * button removes the download under the dictionary root but keeps the copied sample. The all-data
 * button keeps the billing preferences and a file named firebase-heartbeat. The security manager
 * is installed only after the clicks and removed after each test.
 */
package com.fenlerel.msdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;

import app.lookup.WordLookup;
import com.fenlerel.msdict.viewer.InstalledSample;
import com.fenlerel.msdict.viewer.R;

/** Manage space: the system's settings open ManageActivity, which deletes the offline data or all data and exits. */
@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest {

    /** Turns the activity's System.exit into an exception the test sees. */
    static class NoExit extends SecurityManager {
        /**
         * Both permission checks are left empty, so every permission other than exit passes.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // Thrown from System.exit, it escapes the looper's idle call in confirm, where
            // assertThrows expects it.
            throw new SecurityException("exit " + status);
        }
    }

    @After
    public void allowExit() {
        // Removed so the next test and the runner start with no security manager.
        System.setSecurityManager(null);
    }

    private static File file(File folder, String name) throws IOException {
        // Creates any missing folders; an existing folder is fine, since the result is not
        // checked.
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes 1024 zero bytes, so the file exists and is not empty.
            out.write(new byte[1024]);
        }
        return file;
    }

    /** Presses the button, then OK in the dialog it shows. */
    private static ManageActivity confirm(int button) {
        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        manage.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Installed only now, after setup and both clicks, so only the work that the confirmation
        // queued meets it.
        System.setSecurityManager(new NoExit());
        // Idling runs the work posted to the main looper. That work must end in the exit call, or
        // assertThrows fails.
        assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        return manage;
    }

    @Test
    public void deletingTheOfflineDatabaseRemovesTheDownloadsOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File copied = InstalledSample.copy(app);
        // The file en.part sits directly in the dictionary root, beside the copied sample.
        File download = file(new File(WordLookup.getInstance(app).getRootDir()), "en.part");

        ManageActivity manage = confirm(R.id.button_delete_offline_db);

        assertFalse(download.exists());
        // The copied sample's HEADER file is still there, so the offline delete spares it.
        assertTrue(new File(copied, "HEADER").exists());
        assertTrue(manage.isFinishing());
    }

    @Test
    public void deletingAllDataKeepsOnlyThePurchaseAndTrialRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cache folder's parent is the app's data folder, which holds shared_prefs and
        // databases.
        File data = app.getCacheDir().getParentFile();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LastOpenDict", "en").commit();
        // With the default preferences written above, shared_prefs holds two XML files before the
        // delete.
        app.getSharedPreferences("BILLING_PREFS_FILE", 0).edit().putBoolean("bought", false).commit();
        File notes = file(app.getFilesDir(), "notes");
        File firebase = file(app.getFilesDir(), "firebase-heartbeat");
        File database = file(new File(data, "databases"), "history.db");

        confirm(R.id.button_delete_app_data);

        String[] prefs = new File(data, "shared_prefs").list();
        // Exactly one preference file is left, the billing one. The default preferences holding
        // LastOpenDict are gone.
        assertEquals(1, prefs.length);
        assertEquals("BILLING_PREFS_FILE.xml", prefs[0]);
        assertFalse(notes.exists());
        // firebase-heartbeat is kept, while notes in the same folder and history.db under
        // databases are deleted.
        assertTrue(firebase.exists());
        assertFalse(database.exists());
    }
}
