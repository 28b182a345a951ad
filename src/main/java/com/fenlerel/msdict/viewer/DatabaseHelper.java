/*
 * Builds the offline database dialogs on the given activity. The two prompts do nothing while the
 * activity is finishing. Their positive buttons start the download in DownloadService or run the
 * caller's update, and the negative button just closes the dialog. The offline notice goes through
 * DialogUtils.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Formatter;

import androidx.fragment.app.Fragment;

import app.dialogs.DialogUtils;

/**
 * The offline database's prompts on the main screen: the size measured by DownloadService, an
 * available update, and a word that needs the internet.
 */
public abstract class DatabaseHelper {

    /**
     * Asks before the download of the measured size starts. An open settings screen shows the
     * download as busy.
     */
    public static void onDatabaseSize(final Activity activity, final Fragment current, long size) {
        // Skipped for a finishing activity so the dialog is never attached to a screen that is
        // going away.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.a2)
                .setMessage(Formatter.formatFileSize(activity, size))
                .setNegativeButton(R.string.r, null)
                .setPositiveButton(R.string.s, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The RESTART action is sent straight to DownloadService by naming its
                        // class.
                        activity.startService(new Intent("com.fenlerel.msdict.RESTART", null, activity, DownloadService.class));
                        // The fragment may have been detached while the dialog was open, so the
                        // settings screen is only marked busy while it is still added.
                        if (current instanceof MainSettingsFragment && current.isAdded()) {
                            ((MainSettingsFragment) current).disableDownloadData();
                        }
                    }
                })
                .show();
    }

    public static void showUpdatePrompt(Activity activity, final Runnable update) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.d2)
                .setMessage(R.string.a2)
                .setNegativeButton(R.string.r, null)
                .setPositiveButton(R.string.s, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The update runs on the click alone; cancelling runs nothing.
                        update.run();
                    }
                })
                .show();
    }

    public static void showOfflineDialog(Activity activity) {
        DialogUtils.showDialog(activity, activity.getString(R.string.q1), activity.getString(R.string.E0), null);
    }
}
