/*
 * Shows a full-screen, untitled dialog with a transparent background that holds the loading_dialog
 * layout for one Context. show builds a new dialog on each call, and dismiss closes it if it is
 * showing and drops the reference.
 */
package com.fenlerel.connect.client.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

import com.fenlerel.base.R;

import app.dialogs.DialogUtils;

public class LoadingDialog {

    private Dialog dialog;
    private Context context;

    LoadingDialog(Context context){
        this.context = context;
    }

    public static LoadingDialog create(Context context){
        return new LoadingDialog(context);
    }

    public void dismiss() {
        try {
            // Any exception from dismissing is swallowed, and finally always clears the reference.
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        } finally{
            dialog = null;
        }
    }

    public boolean isFor(Context context){
        // Uses the stored context's equals, so a null argument returns false.
        return this.context.equals(context);
    }

    public void show() {
        dialog = new AppCompatDialog(context);
        // The no-title feature must be requested before setContentView, which is why it comes
        // before the inflation.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setContentView(v);

        Window window = dialog.getWindow();
        // The transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        DialogUtils.showDialog(dialog);
    }

}
