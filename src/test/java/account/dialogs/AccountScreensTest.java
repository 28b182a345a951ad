/*
 * Drives the account screens that the authenticator's addAccount answer opens, under Robolectric,
 * against ConnectServer started in the test process. The private helpers all act on the most
 * recently shown dialog, so after each step that opens a new dialog they move on to it. Work that
 * runs on other threads is awaited with waitFor, which also keeps running the main looper so
 * results posted back to it take effect. Each test starts signed out, then covers sign-up,
 * renaming, sign-out, sign-in with a wrong and then a right password, the network error, the
 * sign-up offer for an unknown address, a refused taken address and a phone sign-up's SMS code.
 */
package account.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.auth.AccountAuthenticatorActivity;
import com.fenlerel.connect.server.ConnectServer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import account.session.AccountAuthenticator;
import account.session.AccountSessionKt;
import app.auth2.AccountManager2;
import app.context.BaseApplication;

/**
 * The account screens as the system's "Add account" opens them (AccountAuthenticator), against the
 * account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks queued on the main looper; click handlers and results posted back to the main
     * thread take effect only when this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the requests answer on their own threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms each, about ten seconds, before the assertion below fails; a
        // condition that already holds skips the loop.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Robolectric's latest shown dialog: once an error message opens, it replaces the form as the
     * target of the helpers below.
     */
    private static Dialog top() {
        return ShadowDialog.getLatestDialog();
    }

    private static boolean messageShown() {
        // True while the latest dialog is an AlertDialog still on screen, which is how the tests
        // wait for error and prompt messages.
        return top() instanceof AlertDialog && top().isShowing();
    }

    private static String message() {
        return ((TextView) top().findViewById(android.R.id.message)).getText().toString();
    }

    private static void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so that whatever the handler posts has run before the next step.
     */
    private static void click(int id) {
        top().findViewById(id).performClick();
        idle();
    }

    private static void clickOk() {
        ((AlertDialog) top()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Settings, Accounts, Add account: the authenticator answers with the screen to open. */
    private Activity addAccount() {
        // The AccountAuthenticatorResponse constructor reads a binder from the parcel, so a null
        // one is written and the read position is rewound to 0 first.
        Parcel parcel = Parcel.obtain();
        parcel.writeStrongBinder(null);
        parcel.setDataPosition(0);
        Bundle answer = new AccountAuthenticator(app).addAccount(new AccountAuthenticatorResponse(parcel),
                AccountSessionKt.accountType(), null, null, new Bundle());
        // The authenticator's answer carries the screen's intent under KEY_INTENT; setup() takes
        // the activity through create, start and resume.
        Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
        Activity screen = Robolectric.buildActivity(AccountAuthenticatorActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /** The program's account state outlives a Robolectric test: each test starts signed out. */
    @Before
    public void signedOut() throws Exception {
        ConnectServer.start();
        AccountManager2 account = AccountManager2.getInstance();
        // Sign-out finishes asynchronously, so the test waits until isLoggedIn turns false before
        // going on.
        if (account.isLoggedIn()) {
            account.signOut(null, null);
            waitFor(() -> !account.isLoggedIn());
        }
    }

    /** The accounts of the program's application (it keeps the first one a test process makes). */
    private int androidAccounts() {
        // Counts the accounts of this type for BaseApplication's instance rather than the test's
        // application.
        return AccountManager.get(BaseApplication.getInstance()).getAccountsByType(AccountSessionKt.accountType()).length;
    }

    @Test
    public void newUserSignsUpRenamesSignsOutAndSignsInAgain() throws Exception {
        AccountManager2 account = AccountManager2.getInstance();
        Activity screen = addAccount();
        click(R.id.btn_continue);
        type(R.id.C0, "ann@example.com");
        type(R.id.w, "Ann");
        type(R.id.H, "secret1");
        click(R.id.C);
        // A finished sign-up closes the screen; one system account must then exist.
        waitFor(screen::isFinishing);
        assertTrue(account.isLoggedIn());
        assertEquals(1, androidAccounts());

        // With a user signed in, Add account is expected to show UserSettingsDialog, which the
        // cast below relies on.
        addAccount();
        UserSettingsDialog settings = (UserSettingsDialog) top();
        EditText name = settings.findViewById(R.id.name);
        // A touch down at (1, 1) on the name field comes before the edit, and idle lets what it
        // posts run.
        name.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        name.setText("Ann Lee");
        Toolbar toolbar = settings.getToolbar();
        // Clicks every ImageButton in the toolbar, then waits until the profile name on the
        // account reads "Ann Lee".
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        waitFor(() -> "Ann Lee".equals(account.getCurrentUser().getProfile().getName()));

        toolbar.getMenu().performIdentifierAction(R.id.logout, 0);
        // Confirms the logout prompt; the wait needs both the sign-out and the settings dialog
        // closing, and the system account must be gone.
        clickOk();
        waitFor(() -> !account.isLoggedIn() && !settings.isShowing());
        assertEquals(0, androidAccounts());

        screen = addAccount();
        click(R.id.btn_preferlogin);
        // Keeps the form, because the error message becomes the latest dialog and the retry below
        // must reach the form's fields directly.
        Dialog form = top();
        type(R.id.C0, "ann@example.com");
        type(R.id.H, "wrong");
        click(R.id.Y);
        waitFor(AccountScreensTest::messageShown);
        // A wrong password shows string A and leaves the user signed out.
        assertEquals(app.getString(R.string.A), message());
        assertFalse(account.isLoggedIn());

        top().dismiss();
        ((TextView) form.findViewById(R.id.H)).setText("secret1");
        form.findViewById(R.id.Y).performClick();
        waitFor(screen::isFinishing);
        // Signing in again brings back the renamed profile and recreates exactly one system
        // account.
        assertEquals("Ann Lee", account.getCurrentUser().getProfile().getName());
        assertEquals(1, androidAccounts());
    }

    @Test
    public void withNoServerListeningTheFormShowsTheNetworkError() throws Exception {
        // Port 1 on localhost is used as the server address; the old value is restored in finally
        // so later tests reach ConnectServer again.
        String server = System.getProperty("connect.server");
        System.setProperty("connect.server", "http://localhost:1");
        try {
            addAccount();
            click(R.id.btn_preferlogin);
            type(R.id.C0, "ann@example.com");
            type(R.id.H, "secret1");
            click(R.id.Y);
            waitFor(AccountScreensTest::messageShown);
            assertEquals(app.getString(R.string.clientError), message());
        } finally {
            System.setProperty("connect.server", server);
        }
    }

    @Test
    public void anUnknownAddressIsOfferedASignUpAndATakenOneIsRefused() throws Exception {
        // The address is taken first through AccountManager2 directly, then signed out, so that
        // only the screens' path is under test.
        AccountManager2 account = AccountManager2.getInstance();
        account.signUpWithName("taken@example.com", "Taken", "pw", null, null);
        waitFor(account::isLoggedIn);
        account.signOut(null, null);
        waitFor(() -> !account.isLoggedIn());

        addAccount();
        click(R.id.btn_preferlogin);
        type(R.id.C0, "nobody@example.com");
        type(R.id.H, "pw");
        click(R.id.Y);
        waitFor(AccountScreensTest::messageShown);
        assertEquals(app.getString(R.string.signUpPrompt), message());

        clickOk();
        // OK on the sign-up prompt is expected to open MailSignUpDialog with C0 already filled
        // from the sign-in form.
        waitFor(() -> top() instanceof MailSignUpDialog);
        assertEquals("nobody@example.com", ((TextView) top().findViewById(R.id.C0)).getText().toString());
        type(R.id.C0, "taken@example.com");
        type(R.id.w, "Someone Else");
        type(R.id.H, "pw2");
        click(R.id.C);
        waitFor(AccountScreensTest::messageShown);
        // Signing up with the taken address shows string u and leaves the user signed out.
        assertEquals(app.getString(R.string.u), message());
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void aPhoneSignUpTakesOnlyTheCodeSentBySms() throws Exception {
        Activity screen = addAccount();
        click(R.id.btn_continue);
        click(R.id.W);
        type(R.id.C0, "5550100");
        type(R.id.w, "Bob");
        type(R.id.H, "pw1234");
        click(R.id.C);
        waitFor(() -> top() instanceof VerificationSmsDialog);
        Dialog step = top();
        // The typed number 5550100 is expected to become +615550100, the number ConnectServer sent
        // the message to and the profile's number asserted at the end.
        String sms = ConnectServer.lastMessage("+615550100");

        EditText code = step.findViewById(R.id.g);
        // IME_ACTION_DONE submits the code; seven zeros must give the invalidVerificationCode
        // error and no sign-in.
        code.setText("0000000");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(AccountScreensTest::messageShown);
        assertEquals(app.getString(R.string.errorPrefix) + ":invalidVerificationCode", message());
        assertFalse(AccountManager2.getInstance().isLoggedIn());

        top().dismiss();
        // Strips every non-digit from the sent message, leaving the code to submit.
        code.setText(sms.replaceAll("\\D", ""));
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(screen::isFinishing);
        assertEquals("+615550100", AccountManager2.getInstance().getCurrentUser().getProfile().getPhoneNumber());
    }
}
