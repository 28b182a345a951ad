/*
 * Checks that the account's timestamped preferences meet the server's copy on sign-in, per key,
 * with the newer value winning in each direction. A signed-up user commits two values; the
 * server's timestamp for one of them becomes the reference. While signed out, local values are
 * written just older and just newer than that stamp; after sign-in the older local value loses to
 * the server and the newer one reaches it. Clearing the preferences must then empty the server's
 * copy too.
 */
package app.connect.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlerel.connect.common.beans.AccountData;
import com.fenlerel.connect.server.ConnectServer;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth2.AccountManager2;
import app.login.Prefs;

/** The account's preferences (CloudSyncBase): synced with the account on sign-in, the newest value wins; cleared ones go from the account too. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceSyncTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the account server keeps for the signed-in account. */
    private static Map<String, AccountData> onServer(AccountManager2 account) {
        // Fetches the account's stored configuration synchronously and keys it by name.
        return AccountData.convertToMap(account.getCurrentUser().listApi().fetchConfig(null).executeSync(false).getValue());
    }

    @Test
    public void preferencesMeetTheAccountOnSignInAndTheNewestValueWins() throws Exception {
        ConnectServer.start();
        AccountManager2 account = AccountManager2.getInstance();
        // the program's account manager outlives an earlier test's application
        if (account.isLoggedIn()) {
            account.signOut(null, null);
            waitFor(() -> !account.isLoggedIn());
        }
        account.signUpWithName("sam@example.com", "Sam", "pw", null, null);
        waitFor(account::isLoggedIn);
        String accountId = account.getAccountId();
        long now = System.currentTimeMillis();
        account.getState().edit().put("theme", "dark", now).put("size", "small", now).commit();
        // Waits for the second key as well, so both values are on the server before the stamp is
        // read.
        waitFor(() -> onServer(account).containsKey("size"));
        long stamp = onServer(account).get("theme").getUpdated().getTime();
        account.signOut(null, null);
        waitFor(() -> !account.isLoggedIn());

        // Written under the account id while signed out: theme 1000 ms older than the server's,
        // size 1000 ms newer.
        new Prefs.SharedPrefs(accountId).edit()
                .put("theme", "light", stamp - 1000)
                .put("size", "large", stamp + 1000)
                .commit();
        account.signIn("sam@example.com", "pw", null, null);
        // The server's dark wins over the older light; the newer local large is kept.
        waitFor(() -> account.isLoggedIn() && "dark".equals(account.getState().get("theme").getValue()));
        assertEquals("large", account.getState().get("size").getValue());
        // The newer local value is then pushed to the server.
        waitFor(() -> "large".equals(onServer(account).get("size").getValue()));
        account.getState().edit().clear().commit();
        waitFor(() -> onServer(account).isEmpty());
    }
}
