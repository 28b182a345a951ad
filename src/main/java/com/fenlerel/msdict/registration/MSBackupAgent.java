package com.fenlerel.msdict.registration;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * Backs up the bookmark tree (the preference files MSDictApp#bookmarks and #bookmarks.dirty)
 * with Android's backup service. Named by the manifest's android:backupAgent.
 */
public class MSBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        addHelper("bookmarks", new SharedPreferencesBackupHelper(this,
                MSDictApp.class.getName() + "#bookmarks",
                MSDictApp.class.getName() + "#bookmarks.dirty"));
    }

    /**
     * Asks for a backup after the bookmarks changed.
     */
    public static void notifyDataChanged(Context context) {
        new BackupManager(context).dataChanged();
    }
}
