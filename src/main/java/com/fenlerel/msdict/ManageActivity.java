/*
 * Shows how much storage the app uses and lets the user wipe either the offline word database or
 * nearly all app data. onCreate shows two sizes and wires both buttons to onClick, which opens a
 * confirmation dialog. Confirming runs deleteOfflineDatabase or deleteAllData, and both finish the
 * activity and exit the process. Full deletion works on the app data directory, taken as the
 * parent of the cache directory, and keeps lib, four named preference files and any files entry
 * whose name contains "firebase".
 */
package com.fenlerel.msdict;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.viewer.R;
import app.lookup.WordLookup;

import java.io.File;

public class ManageActivity extends AppCompatActivity implements View.OnClickListener {

    private Button offlineDbButton;
    private Button deleteDataButton;

    private TextView offlineSizeText;
    private TextView totalSizeText;

    /**
     * Order matters: the prefs and files folders are first thinned selectively, then
     * deleteOtherAppDirs skips those two names and lib, so the entries kept by the selective
     * passes survive.
     */
    private void deleteAllData() {
        deleteDatabaseFiles(this);
        deletePrefsFolder();
        deleteFilesFolder();
        deleteOtherAppDirs();

        // finish() closes the screen and System.exit(0) then ends the process, so the next launch
        // starts from fresh in-memory state.
        finish();

        System.exit(0);
    }

    /**
     * Removes only the database files, leaving settings and other data, then closes and exits the
     * same way as deleteAllData.
     */
    private void deleteOfflineDatabase() {
        deleteDatabaseFiles(this);

        finish();

        System.exit(0);
    }

    public static void deleteDatabaseFiles(Context context) {

        // getRootDir is treated as a directory path. Only plain files at its top level are
        // deleted, and subdirectories are left alone. If the path is not a directory, list()
        // returns null and nothing is deleted.
        String lastSearchDb = WordLookup.getInstance(context).getRootDir();

        //noinspection ConstantConditions
        String[] dbFiles = new File(lastSearchDb).list();
        if (dbFiles != null) {
            for (String name : dbFiles) {
                // deleteRecursive on a plain file just deletes that file.
                File file = new File(lastSearchDb + "/" + name);
                if (!file.isDirectory()) {
                    deleteRecursive(file);
                }
            }
        }
    }

    /**
     * Only the files child is passed on. Nothing happens if the cache directory or its parent is
     * missing, or if the parent cannot be listed.
     */
    private void deleteFilesFolder() {
        File file = this.getCacheDir();
        if ((file != null) && file.exists() && file.getParent() != null) {
            File ourAppData = new File(file.getParent());
            if (ourAppData.exists()) {
                String[] data = ourAppData.list();
                if (data != null) {
                    for (String name : data) {

                        if (name.equals("files")) {
                            deleteFilesRecursive(new File(ourAppData, name));
                        }
                    }
                }
            }
        }
    }

    private void deletePrefsFolder() {
        File file = this.getCacheDir();
        if ((file != null) && file.exists() && file.getParent() != null) {
            File ourAppData = new File(file.getParent());
            if (ourAppData.exists()) {
                String[] data = ourAppData.list();
                if (data != null) {
                    for (String name : data) {

                        if (name.equals("shared_prefs")) {
                            deletePrefsRecursive(new File(ourAppData, name));
                        }
                    }
                }
            }
        }
    }

    /**
     * Works depth-first, deleting children before their directory, because File.delete fails on a
     * non-empty directory. It stops at the first entry that cannot be deleted and returns false,
     * leaving later siblings and the parent in place.
     */
    public static boolean deleteRecursive(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                String[] data = file.list();
                if (data != null) {
                    for (String name : data) {
                        if (!deleteRecursive(new File(file, name))) {
                            return false;
                        }
                    }
                }
            }
        }
        return file.delete();
    }

    /**
     * Counts the same top-level files that deleteDatabaseFiles removes, so the size in the dialog
     * matches what gets deleted. The total is returned in KiB.
     */
    private int getDatabaseSize() {
        long size = 0;
        String lastSearchDb = WordLookup.getInstance(this).getRootDir();
        //noinspection ConstantConditions
        String[] dbFiles = new File(lastSearchDb).list();
        if (dbFiles != null) {
            for (String name : dbFiles) {
                File file = new File(lastSearchDb + "/" + name);
                if (!file.isDirectory()) {
                    size += file.length();
                }
            }
        }
        // Integer division truncates: 1,500 bytes report 1 KiB, and a database under 1,024 bytes
        // reports 0.
        return (int) (size / 1024);
    }

    /**
     * Sums file lengths under a directory recursively. Directory entries add nothing themselves,
     * and a null or unlistable directory counts as 0.
     */
    private long getDirSize(File directory) {
        long size = 0;
        if (directory != null) {
            String[] files = directory.list();
            if (files != null) {
                for (String name : files) {
                    File file = new File(directory, name);
                    if (file.isDirectory()) {
                        size += getDirSize(file);
                    } else {
                        size += file.length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * Matches exact file names; these four files survive deletePrefsRecursive.
     */
    private boolean isPreservedPref(String name) {
        switch (name) {
            case "REDEEM_PREFS.xml":
            case "BILLING_PREFS_FILE.xml":
            case "WORD_COUNTER_PREFS.xml":
            case "TRIAL_PREFS.xml":
                return true;
        }

        return false;
    }

    /**
     * Confirming runs deleteAllData; Cancel has an empty handler, so the dialog just closes.
     */
    private void showDeleteAllDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete app data?");
        builder.setMessage("All this app's data will be deleted permanently. This includes all favourites, recents, settings, offline database, etc.")
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteAllData();
                                }
                            })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showDeleteDatabaseDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete offline database?");
        // Converts KiB to MiB: 5,120 KiB shows "5.00 MB". String.format uses the default
        // locale, so the decimal separator may be a comma.
        float sizeMB = getDatabaseSize() / 1024.0f;
        builder.setMessage(String.format("%.2f", sizeMB) + " MB will be deleted.")
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteOfflineDatabase();
                                }
                            })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes every top-level entry of the app data directory except lib, shared_prefs and files,
     * including the cache directory itself.
     */
    public void deleteOtherAppDirs() {
        File file = this.getCacheDir();

        File ourAppData = new File(file.getParent());
        if (ourAppData.exists()) {
            String[] data = ourAppData.list();

            for (String name : data) {

                if (!name.equals("lib") && !name.equals("shared_prefs") && !name.equals("files")) {
                    deleteRecursive(new File(ourAppData, name));
                }
            }
        }
    }

    /**
     * Post-order walk like deleteRecursive, but it ignores failures and does not delete any entry
     * whose name contains "firebase". A kept file also keeps its parent, since deleting a
     * non-empty directory fails; a directory whose own name contains "firebase" still loses its
     * other contents.
     */
    public void deleteFilesRecursive(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                String[] data = file.list();
                if (data != null) {
                    for (String name : data) {
                         deleteFilesRecursive(new File(file, name));
                    }
                }
            }
        }

        if (file != null && !file.getName().contains("firebase")) {
            file.delete();
        }
    }

    /**
     * Same post-order walk, filtered by isPreservedPref. REDEEM_PREFS.xml stays, and so does the
     * shared_prefs directory holding it, because deleting a non-empty directory fails.
     */
    public void deletePrefsRecursive(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                String[] data = file.list();
                if (data != null) {
                    for (String name : data) {
                        deletePrefsRecursive(new File(file, name));
                    }
                }
            }
        }

        if (file != null && !isPreservedPref(file.getName())) {
            file.delete();
        }
    }

    /**
     * Sizes everything under the app data directory; returns 0 when the cache directory or its
     * parent is missing.
     */
    public long getAppDataSize() {

        long totalSize = 0;

        File file = this.getCacheDir();
        if ((file != null) && file.exists() && file.getParent() != null) {
            File ourAppData = new File(file.getParent());
            if (ourAppData.exists()) {
                totalSize = getDirSize(ourAppData);
            }
        }

        return totalSize;
    }

    /**
     * Dispatches by button identity; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == offlineDbButton) {
            showDeleteDatabaseDialog();
        } else if (v == deleteDataButton) {
            showDeleteAllDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage);

        offlineDbButton = findViewById(R.id.button_delete_offline_db);
        deleteDataButton = findViewById(R.id.button_delete_app_data);

        offlineSizeText = findViewById(R.id.text_offline_db_size);
        totalSizeText = findViewById(R.id.text_total_size);

        // getDatabaseSize returns KiB, so this converts back to bytes to match getAppDataSize. For
        // example, 5,120 KiB becomes 5,242,880 bytes, shown as "5.00 MB".
        float dbSize = getDatabaseSize() * 1024.0f;
        float totalAppSize = dbSize + getAppDataSize();

        offlineSizeText.setText(String.format("%.2f", dbSize / (1024.0f * 1024.0f)) + " MB");
        totalSizeText.setText(String.format("%.2f", totalAppSize / (1024.0f * 1024.0f)) + " MB");

        offlineDbButton.setOnClickListener(this);
        deleteDataButton.setOnClickListener(this);

    }
}
