/*
 * Decides when word-of-the-day, trial and promo notifications are due and books a job for each
 * through NotificatorJobService. When a broadcast arrives whose action is a NotificationKind name,
 * it shows the matching notification and books the next round. onReceive first waits for a remote
 * config fetch, then handleIntent dispatches the action, and every handled action ends in
 * scheduleAllTypes, which calls scheduleNotification per kind. State is shared through the
 * "preference-notifications" file and a "notification-state" counter in the default preferences;
 * the file holds year-month-day strings with zero-based months. The due checks depend on each
 * other: personal yields to bulk, and trial yields to both.
 */
package com.fenlerel.msdict.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

import promo.PromoAnalytics;
import app.flavor.FeatureFlags;
import app.flavor.RemoteConfigListener;
import app.startup.AppInitializer;
import app.startup.InstallDays;
import license.store.LicenseStore;
import app.lookup.PurchaseChecker;
import app.lookup.WordLookup;
import app.network.NetworkUtil;
import app.url.DictUrl;
import app.util.TimeUtils;
import app.util.DeviceUtils;
import app.util.DisplayUtils;
import app.util.PendingIntentFlags;
import app.peldania.WotdDispatcher;
import app.peldania.WotdEntry;
import app.peldania.WotdListener;
import app.peldania.WotdRepository;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Schedules, receives and displays the word of the day, trial and promo notifications.
 */
public class Notificator extends BroadcastReceiver
{
    /**
     * Intent extra holding the day handed to scheduleAllTypes after a notification is handled;
     * handleIntent reads it with a default of 0.
     */
    public static final String INSTALL_DAY = "INSTALL_DAY";

    /**
     * Numeric ids passed to NotificationManager.notify, so a later post with the same id replaces
     * the earlier one. channelIdForType maps each id to a channel id, and an id without a case
     * there falls back to the bare "channel_".
     */
    private static final int NOTIFICATION_WOTD = 1;
    private static final int NOTIFICATION_BULK_PROMO = 2;
    private static final int NOTIFICATION_TRIAL = 4;
    private static final int NOTIFICATION_PERSONAL_PROMO = 5;
    private static final int NOTIFICATION_TTT = 6;

    /**
     * Constant names are used as strings in three places: as the broadcast actions handleIntent
     * accepts, as the prefix of the "-scheduled-for" preference keys, and as the suffix of channel
     * ids. Renaming a constant changes all three, and the new name no longer matches keys already
     * stored.
     */
    public enum NotificationKind
    {
        Trial,
        Personal,
        Bulk,
        Ad,
        WOTD,
        TTT,
        None
    }

    /**
     * Looks only at today's day number. When the bulk promo is due today, the answer depends
     * solely on the configured bulk type being "promo", and the personal check is skipped.
     * Otherwise the personal promo decides, using days since install, but only once LicenseStore
     * has an instance; any other path returns false.
     */
    public static boolean shouldShowPromo(Context context)
    {
        int type = TimeUtils.getCurrentDay();

        if (isBulkDue(context, type)) {
            if (FeatureFlags.getBulkPromoType().equals("promo"))
                return true;
        } else {
            if (LicenseStore.getInstance() != null) {
                int day = InstallDays.getDaysSinceInstall(context);
                return isPersonalDue(context, day);
            }
        }
        return false;
    }

    /**
     * Whether today's promo price applies, as shouldShowPromo decides.
     */
    public static boolean isPromoActive(Context context)
    {
        return shouldShowPromo(context);
    }

    /**
     * Checks if a notification of the given kind is scheduled for the given day
     */
    private static boolean wasScheduledToday(Context context, Calendar today, NotificationKind type)
    {
        if (context != null && type != null) {
            String prefKey = type.toString() + "-scheduled-for";
            String stored = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE)
                    .getString(prefKey, "");
            if (!TextUtils.isEmpty(stored)) {
                String[] fields = stored.split("-");
                try {
                    int year = Integer.parseInt(fields[0]);
                    int month = Integer.parseInt(fields[1]);
                    int day = Integer.parseInt(fields[2]);
                    return year == today.get(Calendar.YEAR)
                            && month == today.get(Calendar.MONTH)
                            && day == today.get(Calendar.DAY_OF_MONTH);
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Checks if the trial notification was postponed to the given day
     */
    private static boolean isTrialPostponedTo(Context context, int currentDay)
    {
        String date = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE)
                .getString("postpone-trial-for", "");
        if (!TextUtils.isEmpty(date)) {
            int delayedDay = dateToDays(date, true);

            return delayedDay == currentDay;
        }
        return false;
    }

    /**
     * The received date is saved before any early return. So scheduleNotification's wasSentOn
     * check sees today as handled even when the word is then suppressed, and no half-hour retry is
     * booked for it.
     */
    private void showWordOfDay(final Context context)
    {
        Calendar today = Calendar.getInstance();
        saveDate(context, today, "last-wotd-received-on");

        if (context == null)
            return;
        // Users switch the word of the day off through the "word_day" default preference; an unset
        // value counts as on.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("word_day", true)) {
            PromoAnalytics.logNotificationNotShown(context, "WOTD", "Disabled");
            return;
        }
        // Being offline stops the notification unless hasNoDownloadedDictionary reports true.
        if (!DeviceUtils.isOnline(context) && !MainActivity.hasNoDownloadedDictionary(context)) {
            PromoAnalytics.logNotificationNotShown(context, "WOTD", "No_Internet");
            return;
        }
        // Only onUrlReady acts; the chosen entry itself is ignored.
        WotdDispatcher.showWotd(new WotdListener() {
            @Override
            public void onWordChosen(WotdEntry entry)
            {
            }

            @Override
            public void onUrlReady(String url)
            {
                // When the repository is enabled, the word is whatever follows the last '=' in the
                // URL. A URL ending in "?w=apple" shows "apple", and a URL with no '=' is shown
                // whole because lastIndexOf returns -1.
                if (WotdRepository.getInstance(context).isEnabled()) {
                    String text = url.substring(url.lastIndexOf('=') + 1);
                    String title = context.getString(R.string.notification_wotd_title);
                    Spanned html = Html.fromHtml("<b>" + text + "</b>");
                    postNotification(context, title, html, "com.fenlerel.msdict.intent.action.WOTD", NOTIFICATION_WOTD);
                    PromoAnalytics.logNotificationShow(context, "WOTD");
                } else {
                    // Otherwise the query is parsed into a DictUrl, and the notification shows the
                    // dictionary's sub-name instead of a word. If parsing yields null, nothing is
                    // posted and no show is logged.
                    DictUrl dictUrl = DictUrl.fromQuery(Uri.parse(url).getQuery());
                    if (dictUrl != null) {
                        String text = WordLookup.getInstance(context).getDictSubName(dictUrl.getDictId());
                        String title = context.getString(R.string.notification_wotd_title);
                        Spanned html = Html.fromHtml("<b>" + text + "</b>");
                        postNotification(context, title, html, "com.fenlerel.msdict.intent.action.WOTD", NOTIFICATION_WOTD);
                        PromoAnalytics.logNotificationShow(context, "WOTD");
                    }
                }
            }
        }, context);
    }

    /**
     * Records the day a job is booked for, as formatDate text under "<kind>-scheduled-for".
     * commit() writes before returning, so wasScheduledToday sees the value at once. Null
     * arguments make this a no-op.
     */
    private static void saveScheduledDate(Context context, Calendar date, NotificationKind type)
    {
        if (context != null && date != null && type != null) {
            String prefKey = type.toString() + "-scheduled-for";
            SharedPreferences.Editor editor = context
                    .getSharedPreferences("preference-notifications", Context.MODE_PRIVATE)
                    .edit();
            editor.putString(prefKey, formatDate(date));
            editor.commit();
        }
    }

    /**
     * Writes the same zero-based-month text as formatDate under a caller-chosen key. wasSentOn
     * parses these keys, so the two formats must stay identical.
     */
    private static void saveDate(Context context, Calendar date, String prefName)
    {
        if (context != null && date != null && !TextUtils.isEmpty(prefName)) {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences("preference-notifications", Context.MODE_PRIVATE)
                    .edit();
            String dateString = date.get(Calendar.YEAR) + "-" +
                    date.get(Calendar.MONTH) + "-" +
                    date.get(Calendar.DAY_OF_MONTH);
            editor.putString(prefName, dateString);
            editor.commit();
        }
    }

    /**
     * Loads the promo picture off the main thread and then posts the notification
     */
    private class NotificationThread extends Thread
    {
        private Context context;
        private NotificationCompat.Builder builder;
        private CharSequence summary;
        /**
         * Created in the constructor, so it is bound to the Looper of the thread that builds the
         * NotificationThread, and that thread must have one. run() uses it to post the
         * notification back on that thread.
         */
        private Handler handler;

        /**
         * Downloads the remote-config image scaled to 400 by 256 dp. The big-picture style and
         * PRIORITY_MAX are set only when a bitmap arrives. An empty or malformed URL or a failed
         * load leaves the builder as the plain text notification.
         */
        private void attachPicture(NotificationCompat.Builder builder, CharSequence summary)
        {
            String imageUrl = FeatureFlags.getBulkPromoImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                URL url = null;
                try {
                    url = new URL(imageUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if (url != null) {
                    NotificationCompat.BigPictureStyle big = new NotificationCompat.BigPictureStyle();
                    Bitmap bigBitmap;
                    bigBitmap = BitmapLoader.load(url, (int)DisplayUtils.dpToPx(400.0f), (int)DisplayUtils.dpToPx(256.0f));
                    if (bigBitmap != null) {
                        big.bigPicture(bigBitmap);
                        big.setSummaryText(summary);
                        builder.setStyle(big);
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    }
                }
            }
        }

        @Override
        public void run()
        {
            // The image load runs on this background thread; building and posting are handed back
            // through the handler.
            attachPicture(builder, summary);
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    showNotification(context, builder.build(), NOTIFICATION_BULK_PROMO);
                }
            });
        }

        private NotificationThread(Context context, NotificationCompat.Builder builder, CharSequence summary)
        {
            super();
            this.context = context;
            this.builder = builder;
            this.summary = summary;
            handler = new Handler();
        }
    }

    /**
     * Every notification opens MainActivity with the given action. All kinds use request code 0,
     * so their PendingIntents differ only by action, and FLAG_UPDATE_CURRENT refreshes an existing
     * one with the same action.
     */
    private void postNotification(
            Context context, CharSequence title, CharSequence text, String action, int type)
    {
        final Intent result = new Intent(context, MainActivity.class);
        result.setAction(action);

        final PendingIntent resultPendingIntent;
        resultPendingIntent = PendingIntent.getActivity(context, 0, result, PendingIntentFlags.build(PendingIntent.FLAG_UPDATE_CURRENT, true));

        String channelId = channelIdForType(type);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(resultPendingIntent);

        // Only the bulk promo may carry a downloaded picture, so only it takes the threaded path;
        // the rest are shown immediately with the numeric type as id.
        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
            new NotificationThread(context, builder, text).start();
        } else {
            showNotification(context, builder.build(), type);
        }
    }

    /**
     * Escalates a stage counter kept in "notification-state": 0 before any notice, 1 after the
     * mid-trial notice (4 to 27 days left), 2 after the final-days notice (1 to 3 days left, only
     * when the day limit exceeds 1), and 3 after the expiry notice. The ranges do not overlap, so
     * one call posts at most one notice, and a stage can be skipped. With state 0 and 2 days left,
     * for example, the final-days notice is posted and state jumps to 2. Purchasers get nothing
     * and the state is left untouched.
     */
    private void showTrialNotification(final Context context)
    {
        WordLookup wordLookup = WordLookup.getInstance(context);
        PurchaseChecker purchaseChecker = PurchaseChecker.getInstance(context);
        InstallDays.init(context);
        AppInitializer.init(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int state = preferences.getInt("notification-state", 0);
        int daysLeft = purchaseChecker.getTrialDaysLeft();
        boolean isPurchased;
        if (MSDictApp.isWordnet(context)) {
            isPurchased = MSDictApp.hasEntitlement(context);
        } else {
            isPurchased = MSDictApp.isPremium(context);
        }
        if (isPurchased) {
            return;
        }

        String title;
        String text;
        String intent = "com.fenlerel.msdict.intent.action.BUY";
        if ((daysLeft <= 27) && (daysLeft > 3) && (state == 0)) {
            title = context.getString(R.string.notification_trial_title);
            text = context.getString(R.string.notification_trial_text);
            postNotification(context, title, text, intent, NOTIFICATION_TRIAL);
            state = 1;
        }
        if ((daysLeft <= 3) && (daysLeft > 0) && (state < 2) && (wordLookup.getDaysLimit() > 1)) {
            title = String.format(context.getString(R.string.notification_trial_days_left_title), daysLeft);
            text = context.getString(R.string.notification_trial_days_left_text);
            postNotification(context, title, text, intent, NOTIFICATION_TRIAL);
            state = 2;
        }
        if ((daysLeft <= 0) && (state < 3)) {
            title = context.getString(R.string.notification_trial_expired_title);
            text = context.getString(R.string.notification_trial_expired_text);
            postNotification(context, title, text, intent, NOTIFICATION_TRIAL);
            state = 3;
        }
        // The received date and the analytics show are recorded even when no stage matched and
        // nothing was posted.
        Calendar today = Calendar.getInstance();
        saveDate(context, today, "last-trial-received-on");
        PromoAnalytics.logNotificationShow(context, "Trial");
        preferences.edit().putInt("notification-state", state).apply();
    }

    /**
     * Mark as postponed for a next date a trial promotion
     * (when another more priority promotion from today should be displayed first)
     */
    private static void postponeTrial(Context context, int day)
    {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("preference-notifications", Context.MODE_PRIVATE)
                .edit();
        // The day number is stored as formatDate text; isTrialPostponedTo converts it back with
        // dateToDays.
        editor.putString("postpone-trial-for", dateStringForDay(day));
        editor.commit();
    }

    /**
     * Schedules the notification jobs
     * @param context The context
     */
    public static void checkNotifications(Context context)
    {
        // Passes promo=false, so every kind is considered, not only the promo kinds.
        Notificator.runNotificationChecks(context ,false);
    }

    /**
     * LicenseStore must exist before any due check runs. If it has no instance, initialization is
     * attempted here. If that still fails, scheduling is deferred to a ready listener that reads
     * the install day once the store is ready. With promo set, only bulk, trial and personal are
     * scheduled.
     */
    public static void runNotificationChecks(final Context context, final boolean promo)
    {
        LicenseStore store = LicenseStore.getInstance();
        if (store == null) {
            try {
                InstallDays.init(context);
                AppInitializer.init(context);
                store = LicenseStore.getInstance();
            } catch (Exception e) {
                // store will be null
            }
        }

        if (store != null) {
            scheduleAllTypes(context, InstallDays.getInstallDay(context), promo);
        } else {
            final Context currentContext = context;
            LicenseStore.addReadyListener(new LicenseStore.ReadyListener() {
                @Override
                public void onReady()
                {
                    LicenseStore store = LicenseStore.getInstance();
                    int day = InstallDays.getInstallDay(currentContext);
                    scheduleAllTypes(context, day, promo);
                }
            });
        }
    }

    /**
     * Despite its name, delta is an absolute epoch time in milliseconds. Its calendar date is
     * recorded as the booked day before the job is handed over, with targetDay passed through as
     * role.
     */
    private static void scheduleJob(Context context, int role, long delta, NotificationKind type, int id)
    {
        Calendar scheduled = Calendar.getInstance();
        scheduled.setTimeInMillis(delta);
        saveScheduledDate(context, scheduled, type);
        NotificatorJobService.scheduleNotification(context, role, delta, type);
    }

    /**
     * Picks one trigger time or none. startDay is the current day minus targetDay, except for
     * bulk, whose configured date is an absolute day. If the kind is not due today, or a job is
     * already booked for today, tomorrow's slot is booked when the kind is due then. If it is due
     * and today's slot hour has not passed, today's slot is booked. Past that hour and not yet
     * sent today, a catch-up runs in 30 minutes; already sent, tomorrow's slot is booked when due.
     * Example: a due trial checked at 14:00 and not yet sent gets a job at 14:30.
     */
    private static void scheduleNotification(Context context, int targetDay, NotificationKind type, String date, int id)
    {
        long delta = -1;
        int currentDay = TimeUtils.getCurrentDay();
        int startDay = currentDay - targetDay;
        if (type == NotificationKind.Bulk) {
            startDay = currentDay;
        }
        // isDue is not a pure check: for Trial it can write a postponement, so each call here may
        // change stored state.
        if (!isDue(context, startDay, type) || wasScheduledToday(context, Calendar.getInstance(), type)) {
            if (isDue(context, startDay + 1, type)) {
                delta = getTomorrowTime(type);
            }
        } else if (isBeforeTime(type)) {
            delta = getTodayTime(type);
        } else if (!wasSentOn(context, Calendar.getInstance(), date)) {
            Calendar today = Calendar.getInstance();
            // 1000 * 60 * 30 is 1,800,000 ms, half an hour from now.
            delta = today.getTimeInMillis() + 1000 * 60 * 30;
        } else if (isDue(context, startDay + 1, type)) {
            delta = getTomorrowTime(type);
        }

        if (delta != -1) {
            scheduleJob(context, targetDay, delta, type, id);
        }
    }

    /**
     * Restricted networks skip this kind entirely; the trial and personal wrappers below apply the
     * same rule.
     */
    private static void scheduleBulk(Context context, int startDay)
    {
        if (!NetworkUtil.isRestricted(context)) {
            scheduleNotification(context, startDay, NotificationKind.Bulk, "last-bulk-received-on", NOTIFICATION_BULK_PROMO);
        }
    }

    private static void schedulePersonal(Context context, int startDay)
    {
        if (!NetworkUtil.isRestricted(context)) {
            scheduleNotification(
                    context, startDay, NotificationKind.Personal, "last-personal-received-on",
                    NOTIFICATION_PERSONAL_PROMO);
        }
    }

    private static void scheduleTrial(Context context, int startDay)
    {
        if (!NetworkUtil.isRestricted(context)) {
            scheduleNotification(context, startDay, NotificationKind.Trial, "last-trial-received-on",
                    NOTIFICATION_TRIAL);
        }
    }

    /**
     * Refreshes tap-to-translate and the notification channels on every pass;
     * createNotificationChannels accepts channels that already exist. A forced pass stops after
     * the three promo kinds. A normal pass also books the word of the day and, when auto-select is
     * off, a None job.
     */
    private static void scheduleAllTypes(Context context, int day, final boolean force)
    {
        MSDictApp.updateTapToTranslate(context);

        createChannels(context);

        if (force) {
            scheduleBulk(context, day);
            scheduleTrial(context, day);
            schedulePersonal(context, day);
            return;
        }
        scheduleNotification(context, day, NotificationKind.WOTD, "last-wotd-received-on", NOTIFICATION_WOTD);
        scheduleBulk(context, day);
        scheduleTrial(context, day);
        schedulePersonal(context, day);
        {
            WordLookup wordLookup = WordLookup.getInstance(context);
            if (!wordLookup.isAutoSelectEnabled()) {
                // None is always due and has no last-sent key, so wasSentOn reports true for it.
                // It therefore never gets the half-hour catch-up, only today's 8 o'clock slot or
                // tomorrow's.
                scheduleNotification(context, day, NotificationKind.None, null, -1);
            }
        }
    }

    public static void showNotification(Context context, Notification notification, int id)
    {
        showTaggedNotification(context, notification, id, null);
    }

    /**
     * Posting is silently dropped when notification permission is denied. The tag and id together
     * identify the notification, so a repeat with both equal replaces it.
     */
    public static void showTaggedNotification(Context context, Notification notification, int id, String tag)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (isNotificationPermissionDenied(context)) {
            return;
        }
        notificationManager.notify(tag, id, notification);
    }

    /**
     * Below Android 13 the POST_NOTIFICATIONS runtime permission does not exist, so the check
     * reports not denied.
     */
    public static boolean isNotificationPermissionDenied(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the free edition gets the bulk promo, and its title and text come from remote config.
     * The saved date feeds wasSentOn, so a shown promo suppresses the same-day catch-up.
     */
    private void showBulkPromo(Context context)
    {
        if (NetworkUtil.isRestricted(context)) {
            return;
        }

        if (MSDictApp.isFreeEdition(context)) {
            String title = FeatureFlags.getBulkPromoTitle();
            String text = FeatureFlags.getBulkPromoText();
            Spanned html = Html.fromHtml("<b>" + text + "</b>");

            postNotification(context, title, html, "com.fenlerel.msdict.intent.action.BULK_PROMO", NOTIFICATION_BULK_PROMO);

            Calendar today = Calendar.getInstance();
            saveDate(context, today, "last-bulk-received-on");
            PromoAnalytics.logNotificationShow(context, "Bulk");
        } else {
            PromoAnalytics.logNotificationNotShown(context, "Bulk", "Registered");
        }
    }

    /**
     * The bulk check here uses today's absolute day, as scheduleNotification does for bulk. A bulk
     * day suppresses the personal promo even when its job fires.
     */
    private void showPersonalPromo(Context context)
    {
        if (NetworkUtil.isRestricted(context)) {
            return;
        }

        if (MSDictApp.isFreeEdition(context)) {
            boolean bulkPromoDue = isDue(context, TimeUtils.getCurrentDay(), NotificationKind.Bulk);
            if (!bulkPromoDue) {
                String title = FeatureFlags.getPersonalPromoTitle();
                String text = FeatureFlags.getPersonalPromoText();

                Spanned html = Html.fromHtml("<b>" + text + "</b>");

                postNotification(context, title, html, "com.fenlerel.msdict.intent.action.PERSONAL_PROMO", NOTIFICATION_PERSONAL_PROMO);

                Calendar today = Calendar.getInstance();
                saveDate(context, today, "last-personal-received-on");
                PromoAnalytics.logNotificationShow(context, "Personal");
            } else {
                PromoAnalytics.logNotificationNotShown(context, NotificationKind.Personal.toString(), "Bulk_Shown");
            }
        } else {
            PromoAnalytics.logNotificationNotShown(context, NotificationKind.Personal.toString(), "Registered");
        }
    }

    /**
     * The notice is attempted when isWordnet holds and hasEntitlement does not, or when isPremium
     * is false. showTrialNotification repeats a purchase check of its own.
     */
    private void showTrialPromo(Context context)
    {
        if (NetworkUtil.isRestricted(context)) {
            return;
        }

        boolean valid = (MSDictApp.isWordnet(context) && !MSDictApp.hasEntitlement(context))
                || !MSDictApp.isPremium(context);
        if (valid) {
            refreshTrialNotification(context);
        }
    }

    /**
     * @return true if is the same day
     */
    private static boolean wasSentOn(Context context, Calendar currentDate, String lastDateKey)
    {
        if (context != null && lastDateKey != null) {
            String stored = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE)
                    .getString(lastDateKey, "");
            if (!TextUtils.isEmpty(stored)) {
                String[] fields = stored.split("-");
                try {
                    int year = Integer.parseInt(fields[0]);
                    int month = Integer.parseInt(fields[1]);
                    int day = Integer.parseInt(fields[2]);
                    return year == currentDate.get(Calendar.YEAR)
                            && month == currentDate.get(Calendar.MONTH)
                            && day == currentDate.get(Calendar.DAY_OF_MONTH);
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                return true;
            }
            if (lastDateKey.equals("last-ad-received-on") || lastDateKey.equals("last-bulk-received-on")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The month comes from Calendar.MONTH and is zero-based, so January is written as 0; every
     * reader of these strings relies on that.
     */
    private static String formatDate(Calendar today)
    {
        if (today != null) {
            return today.get(Calendar.YEAR) + "-" + today.get(Calendar.MONTH) + "-" + today.get(Calendar.DAY_OF_MONTH);
        }
        return null;
    }

    /**
     * day * 86,400,000 is computed in long arithmetic, so large day counts do not overflow. The
     * result is then formatted in the default time zone.
     */
    private static String dateStringForDay(int day)
    {
        Calendar calendar = Calendar.getInstance();

        long day_in_millis = 86400000L;
        calendar.setTimeInMillis(day * day_in_millis);
        return formatDate(calendar);
    }

    /**
     * Adds the install day from InstallDays to the given day; for example, install day 100 and day
     * 7 give 107. Returns -1 when LicenseStore has no instance even after initialization.
     */
    private static int getPromoDayOffset(Context context, int day)
    {
        InstallDays.init(context);
        AppInitializer.init(context);
        LicenseStore store = LicenseStore.getInstance();
        if (store == null) {
            return -1;
        }
        int dayOffset = InstallDays.getInstallDay(context);
        return day + dayOffset;
    }

    /*
     * Converts a year-month-day string to the number of days after epoch
     */
    private static int dateToDays(String dateString, boolean zeroBaseMonth)
    {
        String[] parts = dateString.split("-");
        if (parts.length == 3) {
            try {
                int year = Integer.parseInt(parts[0]);
                int month = Integer.parseInt(parts[1]);
                int day = Integer.parseInt(parts[2]);

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, zeroBaseMonth ? month : month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                return (int)(calendar.getTimeInMillis() / 86400000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * The channel id, visible name and importance all come from the kind, through the same helpers
     * the rest of the class uses.
     */
    private static NotificationChannel createChannel(Notificator.NotificationKind kind)
    {
        NotificationChannel result;
        String id = channelId(kind);
        String name = channelName(kind);
        int importance = channelImportance(kind);

        result = new NotificationChannel(id, name, importance);
        return result;
    }

    /**
     * Low importance with the sound cleared keeps download progress quiet.
     */
    private static NotificationChannel createDownloadChannel()
    {
        NotificationChannel result;
        String id = "channel_download";
        String name = "Download Database";
        int importance = NotificationManager.IMPORTANCE_LOW;
        result = new NotificationChannel(id, name, importance);

        result.setSound(null, null);
        return result;
    }

    /**
     * Five channels are registered in one call: word, bulk, personal, trial and download.
     */
    private static void createChannels(Context context)
    {
        NotificationManager manager;
        manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            NotificationChannel wotdChannel;
            NotificationChannel bulkChannel;
            NotificationChannel personalChannel;
            NotificationChannel trialChannel;
            NotificationChannel downloadChannel;

            List<NotificationChannel> channels = new ArrayList<>();

            wotdChannel = createChannel(NotificationKind.WOTD);
            bulkChannel = createChannel(NotificationKind.Bulk);
            personalChannel = createChannel(NotificationKind.Personal);
            trialChannel = createChannel(NotificationKind.Trial);
            downloadChannel = createDownloadChannel();

            channels.add(wotdChannel);
            channels.add(bulkChannel);
            channels.add(personalChannel);
            channels.add(trialChannel);
            channels.add(downloadChannel);

            manager.createNotificationChannels(channels);
        }
    }

    /**
     * The remote-config bulk date is read with one-based months and returned as a day number.
     * isBulkDue compares it with the day it is given.
     */
    private static int getStoredDay()
    {
        String date = FeatureFlags.getBulkPromoDate();

        return dateToDays(date, false);
    }

    /**
     * Returns the same string channelId gives for the matching kind, so numeric ids and channel
     * ids stay paired.
     */
    public static String channelIdForType(int type)
    {
        switch (type) {
            default: break;
            case Notificator.NOTIFICATION_WOTD: return "channel_" + NotificationKind.WOTD.toString();
            case Notificator.NOTIFICATION_BULK_PROMO: return "channel_" + NotificationKind.Bulk.toString();
            case Notificator.NOTIFICATION_PERSONAL_PROMO: return "channel_" + NotificationKind.Personal.toString();
            case Notificator.NOTIFICATION_TTT: return "channel_" + NotificationKind.TTT.toString();
            case Notificator.NOTIFICATION_TRIAL: return "channel_" + NotificationKind.Trial.toString();
        }
        return "channel_";
    }

    public static String channelId(NotificationKind kind)
    {
        return "channel_" + kind.toString();
    }

    /**
     * Bulk is the only high-importance channel; all others use the default.
     */
    public static int channelImportance(NotificationKind kind)
    {
        int result = NotificationManager.IMPORTANCE_DEFAULT;
        if (kind.equals(NotificationKind.Bulk)) {
            result = NotificationManager.IMPORTANCE_HIGH;
        }
        return result;
    }

    /**
     * Users see these names in the system notification settings; kinds without a case get an empty
     * name.
     */
    public static String channelName(NotificationKind kind)
    {
        String result;
        switch (kind) {
        case Bulk:
            result = "Special Promo";
            break;
        case Trial:
            result = "Trial Information";
            break;
        case Personal:
            result = "Promo";
            break;
        case WOTD:
            result = "Word";
            break;
        case TTT:
            result = "TTT";
            break;
        default:
            result = "";
            break;
        }
        return result;
    }

    /**
     * Only the hour and minute are reset, so seconds and milliseconds keep their current values.
     * At 09:41:17, for example, a Trial slot comes out as 10:00:17 today. Promo and trial kinds
     * use 10; WOTD and None use 8.
     */
    private static long getTodayTime(NotificationKind type)
    {
        // schedule today at specific hour
        Calendar calendar;
        calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        int hour;
        switch (type) {
        case Bulk:
        case Personal:
        case Trial:
            hour = 10;
            break;
        default:
            hour = 8; break;
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTimeInMillis();
    }

    /**
     * Adding the day first lets Calendar roll over month and year ends; the slot hours match
     * getTodayTime.
     */
    private static long getTomorrowTime(NotificationKind type)
    {
        // schedule the next day at specific hour
        Calendar calendar;
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MINUTE, 0);
        int hour;
        switch (type) {
        case Bulk:
        case Personal:
        case Trial:
            hour = 10;
            break;
        default:
            hour = 8; break;
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTimeInMillis();
    }

    /**
     * Unknown or null actions return before anything is rescheduled. A None action shows nothing
     * but still reschedules. A WOTD failure is caught so that rescheduling still runs. The day
     * extra defaults to 0 when absent.
     */
    private void handleIntent(final Context context, Intent intent)
    {
        final String action = intent.getAction();
        int actualDay = intent.getIntExtra(INSTALL_DAY, 0);
        if (isUnknownAction(action)) {
            return;
        }

        if (action.equals(NotificationKind.Bulk.toString())) {
            showBulkPromo(context);
        } else if (action.equals(NotificationKind.Trial.toString())) {
            showTrialPromo(context);
        } else if (action.equals(NotificationKind.Personal.toString())) {
            showPersonalPromo(context);
        } else if (action.equals(NotificationKind.WOTD.toString())) {
            try {
                showWordOfDay(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        scheduleAllTypes(context, actualDay, false);
    }

    /**
     * Requires either a connection or a true hasNoDownloadedDictionary, and then a dictionary
     * after loadFirstDictionary; otherwise nothing is shown.
     */
    private void refreshTrialNotification(Context context)
    {
        if (DeviceUtils.isOnline(context) || MainActivity.hasNoDownloadedDictionary(context)) {
            WordLookup wordLookup = WordLookup.getInstance(context);
            wordLookup.loadFirstDictionary();
            if (wordLookup.hasDictionaries()) {
                showTrialNotification(context);
            }
        }
    }

    /**
     * True while now is before today's slot hour for the kind; at 09:30, for example, a Trial
     * check is true because its slot is 10.
     */
    private static boolean isBeforeTime(NotificationKind type)
    {
        long today = getTodayTime(type);
        long current = System.currentTimeMillis();
        return current < today;
    }

    /*
     * returns true if the bulk promo should be shown and day is the configured promo day
     */
    public static boolean isBulkDue(Context context, int day)
    {
        String type = FeatureFlags.getBulkPromoType();
        String link = FeatureFlags.getBulkPromoLink();
        boolean enabled = !(type != null && type.equals("promo") && (link == null || TextUtils.isEmpty(link)));
        int storedDay = getStoredDay();
        return FeatureFlags.isBulkPromoEnabled(context) &&
                !MSDictApp.isPurchased(context) &&
                (day == storedDay) &&
                enabled;
    }

    /**
     * None is always due; TTT and Ad fall through to false.
     */
    public static boolean isDue(Context context, int day, NotificationKind type)
    {
        switch (type) {
        case Bulk:
            return isBulkDue(context, day);
        case Personal:
            return isPersonalDue(context, day);
        case WOTD:
            return isWordDue(context, day);
        case Trial:
            return isTrialDue(context, day);
        case None:
            return true;
        }
        return false;
    }

    /**
     * The interval comes from remote config, otherwise the dictionary's promo days, otherwise the day
     * limit + 1, and is 7 on any error. With 7, the promo is due on days 7, 14 and 21, and never
     * on day 0.
     */
    public static boolean isPersonalDue(Context context, int startDay)
    {
        // The bulk check uses the offset day from getPromoDayOffset, which is -1 when LicenseStore
        // is missing.
        boolean isBulkDueDay = isBulkDue(context, getPromoDayOffset(context, startDay));
        int promoInterval;
        try {
            if (MSDictApp.usesConfiguredPromoInterval(context)) {
                promoInterval = FeatureFlags.getPersonalPromoInterval();
            } else {
                WordLookup wordLookup = WordLookup.getInstance(context);
                int index = wordLookup.getPromoDays();
                if (index != -1) {
                    promoInterval = index;
                } else {
                    promoInterval = wordLookup.getDaysLimit() + 1;
                }
            }
        } catch (Exception e) {
            Log.e("Notificator", "Error parsing personal promo interval");
            promoInterval = 7;
        }
        // A zero interval would make the modulo below divide by zero, so it becomes 7.
        if (promoInterval == 0) {
            promoInterval = 7;
        }

        if (!FeatureFlags.isPersonalPromoEnabled(context)) {
            return false;
        } else {
            if (MSDictApp.isPurchased(context)) {
                return false;
            }
            // Example with interval 5: day 10 is due, day 12 is not, and day 0 never is.
            if (startDay == 0 || startDay % promoInterval != 0) {
                return false;
            }
            if (isBulkDueDay) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trial is due on the day its start day equals the day limit, or on a day a postponement
     * points to. If bulk or personal is also due, the trial moves to the next day and is not due
     * now. A clash therefore repeats the move day by day until a free day. Example: with limit 30,
     * start day 30 and personal due, the postponement is set to the offset day plus one and false
     * is returned.
     */
    private static boolean isTrialDue(Context context, int startDay)
    {
        int iterDay = getPromoDayOffset(context, startDay);
        boolean isDue = false;
        // if limits are not available yet or if the user already bought the product ...
        {
            WordLookup wordLookup = WordLookup.getInstance(context);
            boolean dataAvailable = wordLookup.isLocalInstallReady();
            int limit = wordLookup.getDaysLimit();
            int diff = limit - startDay;
            if (MSDictApp.isWordnet(context)) {
                if (!dataAvailable || MSDictApp.hasEntitlement(context)) {
                    return false;
                }
            } else {
                if (!dataAvailable || MSDictApp.isPremium(context)) {
                    return false;
                }
            }
            isDue = (diff == 0) || isTrialPostponedTo(context, iterDay);
        }
        if (isDue) {
            boolean bulkDue = isBulkDue(context, iterDay);
            boolean personalDue = isPersonalDue(context, startDay);
            if (bulkDue || personalDue) {
                postponeTrial(context, iterDay + 1);
                isDue = false;
            }
        }
        return isDue;
    }

    /**
     * Day 0 never gets the word; on other days auto-select must be enabled.
     */
    private static boolean isWordDue(Context context, int currentDay)
    {
        boolean isZeroDay = currentDay == 0;
        WordLookup wordLookup = WordLookup.getInstance(context);
        boolean isEnabled = wordLookup.isAutoSelectEnabled();
        return isEnabled && !isZeroDay;
    }

    /**
     * A null action counts as unknown because equals is called on the constants. That lets
     * handleIntent return before calling equals on the action itself.
     */
    private boolean isUnknownAction(String action)
    {
        if (!NotificationKind.Bulk.toString().equals(action) &&
            !NotificationKind.Trial.toString().equals(action) &&
            !NotificationKind.Personal.toString().equals(action) &&
            !NotificationKind.WOTD.toString().equals(action) &&
            !NotificationKind.None.toString().equals(action))
        {
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Both callbacks run handleIntent, so the intent is handled after the fetch attempt
        // whether it failed or completed, and the FeatureFlags reads inside come after it.
        FeatureFlags.fetchRemoteConfig(new RemoteConfigListener() {
            @Override
            public void onFetchFailed()
            {
                handleIntent(context, intent);
            }

            @Override
            public void onFetchComplete()
            {
                handleIntent(context, intent);
            }
        });
    }
}
