package impl;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.fenlerel.msdict.viewer.R;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

import app.auth2.FeatureFlags;
import app.context.BaseApplication;
import app.login.LoginHost;
import app.login.LoginService;
import app.logs.LogSink;

/**
 * The dictionary's answers to the login service: signing in is offered, never forced, and every
 * other question gets LoginHost's default (payments are saved also without an account).
 */
public class LoginHostImpl implements LoginHost {
    private static final String CHANNEL_ID = "account";
    private static final int NOTIFICATION_ID = 7001;

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * The terms of use the sign-in screen links to, on the account server.
     */
    @Override
    public Intent createIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(FeatureFlags.getServerUrl() + "/terms"));
    }

    /**
     * The sign-in dialog is the app's only login screen, so there is nothing else to start.
     */
    @Override
    public void startLogin(Activity activity) {
    }

    @Override
    public Uri buildUri(String authority, String path, LoginService.AccountPage accountPage) {
        return Uri.parse(path).buildUpon()
                .appendQueryParameter("account", authority)
                .appendQueryParameter("page", accountPage.name().toLowerCase(Locale.ROOT))
                .build();
    }

    /**
     * A push message with a notification part is shown as a notification; a data-only one has
     * nothing to show.
     */
    @Override
    public void onMessage(RemoteMessage message) {
        if (message.getNotification() == null) {
            return;
        }
        Context context = BaseApplication.getInstance();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.user_settings_title), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentText(message.getNotification().getBody())
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Gets the device's new push token.
     */
    @Override
    public void onInfo(String message) {
        LogSink.instance.log(Log.INFO, "LoginHost", "push token updated");
    }

    @Override
    public boolean isLoggedIn() {
        return BaseApplication.getComponent().isSignedIn();
    }

    @Override
    public String getAccountId() {
        return BaseApplication.getComponent().getCurrentUserId();
    }

    @Override
    public String getLoginUrl(boolean save) {
        return FeatureFlags.getServerUrl() + "/login";
    }

    @Override
    public boolean canLogout() {
        return true;
    }
}
