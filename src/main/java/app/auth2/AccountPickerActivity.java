package app.auth2;

import android.app.Activity;
import android.os.Bundle;

/**
 * Picks the Google account to sign in with and answers it as the "account" extra
 * (GoogleSignInAccount) or a web "authorization_code". The app has no Google sign-in service to
 * ask: no account can be picked, so it ends cancelled.
 */
public class AccountPickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
