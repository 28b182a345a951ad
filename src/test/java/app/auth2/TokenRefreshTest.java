/*
 * Checks the signed-in user's session token against Robolectric's shadow clock, which the @Config
 * instrumentation makes the token classes read. After sign-up, moving the clock to the token's
 * about-to-expire point must replace it with a new token object whose token differs and whose
 * expiry is later. Moving past the renewed token's lifetime must then sign the user out.
 */
package app.auth2;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlerel.connect.client.connect.ApiTokenAndExpiration;
import com.fenlerel.connect.server.ConnectServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The session token: renewed before it runs out, and a token that ran out signs the user out. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the token's and the user's System.currentTimeMillis() read the test's clock.
@Config(instrumentedPackages = {"app.auth2", "com.fenlerel.connect.client.connect"})
public class TokenRefreshTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theTokenIsRenewedBeforeItRunsOutAndOneThatRanOutSignsOut() throws Exception {
        ConnectServer.start();
        AccountManager2 account = AccountManager2.getInstance();
        account.signUpWithName("tom@example.com", "Tom", "pw", null, null);
        waitFor(account::isLoggedIn);
        ApiTokenAndExpiration first = account.getCurrentUser().getTokenAndExpiration();

        // computeAboutToExpireDelta gives the time until renewal is due, so this jump lands
        // exactly there.
        ShadowSystemClock.advanceBy(Duration.ofMillis(first.computeAboutToExpireDelta()));
        // Compares by reference: renewal replaces the ApiTokenAndExpiration object.
        waitFor(() -> account.getCurrentUser().getTokenAndExpiration() != first);
        ApiTokenAndExpiration renewed = account.getCurrentUser().getTokenAndExpiration();
        assertNotEquals(first.getToken(), renewed.getToken());
        assertTrue(renewed.getExpiration() > first.getExpiration());

        // One millisecond beyond the renewed token's lifetime, so it has run out.
        ShadowSystemClock.advanceBy(Duration.ofMillis(renewed.getApiToken().getExpiresInMs() + 1));
        waitFor(() -> !account.isLoggedIn());
    }
}
