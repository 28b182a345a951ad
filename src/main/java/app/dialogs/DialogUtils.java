/*
 * Shows alert dialogs and turns errors into messages for the user. handleError sorts a Throwable
 * by type. Dictionary errors map through errorMessageRes, and format errors reset the word lookup
 * first. I/O errors first try showNetworkProblem, which checks connectivity and, in storage mode
 * 0, the external storage state. Text dialogs go through showDialog(Context, ...), which allows
 * one at a time by means of the static dialogShowing flag that dismissListener clears. The Dialog
 * overloads check the owning activity, and submit defers work to the main thread's handler.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.R;

import java.io.IOException;

import app.codec.FormatException;
import app.context.BaseApplication;
import app.logs.Debug2;
import app.lookup.WordLookup;
import app.lookup.DictionaryException;

abstract public class DialogUtils
{
    /**
     * Static, so the one-at-a-time rule covers every caller; it is set only after show succeeds
     * and cleared only by dismissListener.
     */
    static boolean dialogShowing = false;
    static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                dialogShowing = false;
            }
        };

    /**
     * Codes 1 through 8 all map to the same string; any other code hits the debug assertion and
     * returns 0.
     */
    static int errorMessageRes(int errorCode)
    {
        switch(errorCode)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return R.string.b1;
            default:
                Debug2.assertTrue(false);
                return 0;
        }
    }

    public static String getErrorMessage(Context context, DictionaryException e)
    {
        return context.getString(errorMessageRes(e.getCode()));
    }

    public static void showErrorDialog(Context context, String errorMessage, DialogInterface.OnClickListener listener)
    {
        DialogUtils.showDialog(context, context.getString(R.string.g0), errorMessage, listener);
    }

    public static void showDialog(Context context, String title, String message, DialogInterface.OnClickListener listener)
    {
        // A call made while a dialog is open is dropped silently, not queued.
        if (context == null || dialogShowing)
            return;
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setMessage(message);
        dlgBuilder.setTitle(title);
        // With a listener the dialog offers a confirming button wired to it plus Cancel; without
        // one it shows only OK, which just dismisses.
        if (listener != null)
        {
            dlgBuilder.setPositiveButton(R.string.v, listener);
            dlgBuilder.setNegativeButton(android.R.string.cancel, null);
        }
        else
            dlgBuilder.setPositiveButton(android.R.string.ok, null);
        Dialog dlg = dlgBuilder.create();
        dlg.setOnDismissListener(dismissListener);
        // If show throws, the flag stays false, so the next call can try again.
        try
        {
            dlg.show();
            dialogShowing = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog unless the activity behind its context is finishing or destroyed.
     */
    public static void showDialog(Dialog dialog)
    {
        Context context = dialog.getContext();
        // Walks wrapper contexts down to the first Activity; a chain with no Activity falls
        // through and the dialog is shown anyway.
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()))
            return;
        dialog.show();
    }

    /**
     * Shows a dialog that its owner keeps a reference to; the showing is the same as showDialog.
     */
    public static void track(Dialog dialog)
    {
        showDialog(dialog);
    }

    /**
     * Queues the dialog on the main thread and shows it from there.
     */
    public static void submit(Dialog dialog)
    {
        BaseApplication.mainHandler.post(() -> showDialog(dialog));
    }

    /**
     * Queues the command on the main thread and runs it from there.
     */
    public static void submit(Runnable command)
    {
        BaseApplication.mainHandler.post(command);
    }

    public static void showError(Context context, Throwable error)
    {
        handleError(context, error, null);
    }

    public static void handleError(Context context, Throwable error, DialogInterface.OnClickListener listener)
    {
        if (context == null)
            return;
        if (DictionaryException.class.isInstance((error)))
            showErrorDialog(context, getErrorMessage(context, (DictionaryException) error), listener);
        else if (FormatException.class.isInstance(error))
        {
            WordLookup.reset(context);
            showErrorDialog(context, context.getString(R.string.S0), listener);
        }
        else if (!IOException.class.isInstance(error) || !showNetworkProblem(context, listener))
        {
            String msg = error.getMessage();
            if (msg == null)
                msg = error.toString();
            // A null message falls back to toString, e.g. the class name of an exception that has
            // no message; messages containing "index" show no dialog at all.
            if (!TextUtils.isEmpty(msg) && msg.contains("index"))
                return;
            DialogUtils.showErrorDialog(context, msg, listener);
        }
    }

    public static boolean showNetworkProblem(Context context, DialogInterface.OnClickListener listener)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo aInfo = cm.getActiveNetworkInfo();
        // No active network, or one that is not in the CONNECTED state, counts as a network
        // problem.
        if (aInfo == null || aInfo.getState() != NetworkInfo.State.CONNECTED)
        {
            DialogUtils.showDialog(context, context.getString(R.string.d1), context.getString(R.string.c1), listener);
            // Returns true even when showDialog skipped because another dialog was already open.
            return true;
        }
        // Storage state is checked only while the storage mode is 0.
        if (WordLookup.getInstance(context).getStorageMode(context) == 0)
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED))
            {
                DialogUtils.showDialog(context, context.getString(R.string.e2), context.getString(R.string.f1), listener);
                return true;
            }
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                DialogUtils.showDialog(context, context.getString(R.string.e2), context.getString(R.string.e1), listener);
                return true;
            }
        }
        // false tells handleError to show the raw error message instead.
        return false;
    }


}
