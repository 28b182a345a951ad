package com.fenlerel.connect.client.auth;

import android.app.Dialog;
import android.os.Bundle;

import app.context.BaseApplication;
import app.login.BaseLoginActivity;

/**
 * Opened by the system's "add account" (account.session.AccountAuthenticator): shows the sign-in
 * dialog (the settings when already signed in) and closes with it. Signing in also adds the
 * Android account (account.session).
 */
public class AccountAuthenticatorActivity extends BaseLoginActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialog dialog = BaseApplication.getComponent().createDialogNoText(false, false, false);
        if (dialog == null) {
            finish();
            return;
        }
        dialog.setOnDismissListener(d -> finish());
    }
}
