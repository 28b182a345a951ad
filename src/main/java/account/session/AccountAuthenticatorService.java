package account.session;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the app's account authenticator (AccountAuthenticator) for the system's account manager,
 * which binds here for the account type in res/xml/authenticator.xml.
 */
public class AccountAuthenticatorService extends Service {
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
