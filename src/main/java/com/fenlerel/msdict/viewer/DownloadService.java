/*
 * Runs dictionary downloads as an Android service driven by intent actions, keeping one ongoing
 * notification under id 1001 with a progress bar and clickable actions. onStartCommand builds the
 * custom-view notification once, then sends START, PAUSE, RESUME, RESTART, STOP and UPDATE to
 * helper methods. downloadNext recounts which dictionaries still need downloading and starts at
 * most one transfer per call. The Downloader listener posts its callbacks to the main looper, and
 * finishing a file calls downloadNext again, so dictionaries are fetched one after another until
 * all are present. Two AsyncTasks do the network checks off the main thread: one sums
 * Content-Length headers, the other compares server timestamps with local file times.
 */
package com.fenlerel.msdict.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.msdict.notifications.Notificator;
import promo.PromoAnalytics;
import app.util.FileCleaner;
import app.logs.TimestampLog;
import app.lookup.Downloader;
import app.lookup.WordLookup;
import app.dialogs.ThemeActivity;
import app.util.PendingIntentFlags;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class DownloadService extends Service {

    /**
     * Static, so it is shared across service instances and read through isRunning. Set to true
     * when downloadNext begins a transfer pass; cleared on pause, stop, error and when every
     * dictionary is present.
     */
    static boolean running = false;

    /**
     * Notification reposted under id 1001. onStartCommand builds the custom-view version only
     * while this is null; onDownloadError and the all-complete branch of downloadNext replace it
     * with a plain builder notification.
     */
    Notification notification;
    /**
     * completedCount and totalCount are recomputed by each downloadNext call and scale the overall
     * progress bar in onProgress.
     */
    int completedCount;
    int totalCount;
    Downloader downloader;
    /**
     * Last overall progress value drawn. Starting at -1 makes the first update always draw; equal
     * values are skipped so the notification is not reposted needlessly.
     */
    long lastProgress = -1;

    /**
     * Binds the R.id.n click to a RESUME intent for this service and swaps its image before
     * pausing the downloader. The change appears when onStartCommand reposts the notification
     * after this returns.
     */
    private void pauseDownload() {
        PendingIntent resumePI = PendingIntent.getService(this, 0,
                new Intent("com.fenlerel.msdict.RESUME", null, this, DownloadService.class),
                PendingIntentFlags.get(0, true));
        notification.contentView.setOnClickPendingIntent(R.id.n, resumePI);
        notification.contentView.setImageViewResource(R.id.n, R.drawable.m);
        if (downloader != null)
            downloader.pause();
        running = false;
    }

    /**
     * Stops any current transfer, then reruns the normal resume path, which starts with the first
     * dictionary that still needs downloading.
     */
    private void restartDownload() {
        if (downloader != null)
            downloader.stop();

        resumeDownload();
    }

    /**
     * If downloadNext throws, the button is not switched to pause, and the error is reported
     * through onDownloadError.
     */
    private void resumeDownload() {
        try {
            downloadNext();
            PendingIntent pauseIntent = PendingIntent.getService(this, 0,
                    new Intent("com.fenlerel.msdict.PAUSE", null, this, DownloadService.class),
                    PendingIntentFlags.get(0, true));
            notification.contentView.setOnClickPendingIntent(R.id.n, pauseIntent);
            notification.contentView.setImageViewResource(R.id.n, R.drawable.n);
        } catch (Exception exc) {
            exc.printStackTrace();
            onDownloadError(exc);
        }
    }

    /**
     * START does not begin a transfer. It only shows a toast and launches DownloadSizeTask, whose
     * total arrives later as a DB_SIZE broadcast; exceptions are printed and dropped.
     */
    private void startDownload() {
        try {
            checkDatabases();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Removes the ongoing notification and clears running, but does not call stopSelf.
     */
    private void stopDownload() {
        if (downloader != null) {
            downloader.stop();
        }
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(1001);
        running = false;
    }

    private void checkForUpdates() {
        (new UpdateCheckTask()).execute((Void)null, (Void)null);
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
     * see the byte total.
     */
    private void sendDbSize(long value) {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DB_SIZE");
        intent.putExtra("extra-db-size", value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDownloadCompleted() {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    PendingIntent createContentIntent() {
        return PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntentFlags.get(0, true));
    }

    /**
     * Must be called on the main thread, because it shows a toast and calls AsyncTask.execute. The
     * result reaches receivers through reportSize and sendDbSize.
     */
    public void checkDatabases() {
        Toast.makeText(this, "Checking databases...", Toast.LENGTH_SHORT).show();
        (new DownloadSizeTask()).execute((Void)null, (Void)null);
    }

    /**
     * Replaces the ongoing notification with an auto-cancelling error notice under the same id,
     * clears running and stops the service. The Throwable itself is neither shown nor logged here.
     */
    void onDownloadError(Throwable e) {
        String appName = getResources().getString(R.string.b);
        String errStr = getResources().getString(R.string.t1);

        Notification.Builder builder = new Notification.Builder(this, "channel_download");
        builder.setContentTitle(appName);
        builder.setContentText(errStr);
        builder.setContentIntent(createContentIntent());

        notification = builder.build();

        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = android.R.drawable.stat_sys_download_done;

        Notificator.showNotification(this, notification, 1001);

        running = false;

        stopSelf();
    }

    /**
     * Runs on the main thread, either via FinishRunnable or directly from downloadNext when the
     * .part file is already complete. The lookup is closed before the file is replaced, and
     * downloadNext then moves on to the next dictionary. Any IOException ends the service through
     * onDownloadError.
     */
    void onDownloadFinished(final File f) {
        try {
            WordLookup.getInstance(this).close();
            downloader.finishFile(f);
            // strip the ".part" suffix
            String newPath = f.getCanonicalPath().substring(0, f.getCanonicalPath().length() - 5);
            // Example: /root/en.part loses its last 5 characters and becomes /root/en.
            // FileCleaner.clean is given this target path before the rename.
            FileCleaner.clean(newPath);
            f.renameTo(new File(newPath));
            downloadNext();
        } catch (IOException exc) {
            onDownloadError(exc);
        }
    }

    /**
     * Each dictionary counts as 100 units of the bar. Example: with 3 dictionaries, 1 complete and
     * 40 of 200 bytes of the current one, the max is 300 and the value is 100 + 40*100/200 = 120.
     * Integer division gives whole-percent steps, so lastProgress filters out most callbacks.
     */
    void onProgress(long progress, long total) {
        int mainTotal = totalCount * 100;
        long mainProgress = completedCount * 100 + progress * 100 / total;

        if (lastProgress == mainProgress)
            return;

        lastProgress = mainProgress;

        notification.contentView.setProgressBar(R.id.z2, mainTotal, (int)mainProgress, false);
        Notificator.showNotification(this, notification, 1001);
    }

    /**
     * Called on the main thread when the downloader reports a pause. It sets the same RESUME click
     * and image as pauseDownload, rebinds R.id.o to RESTART, and posts the notification itself.
     */
    void showResumeNotification() {
        PendingIntent resumePI = PendingIntent.getService(this, 0,
                new Intent("com.fenlerel.msdict.RESUME", null, this, DownloadService.class),
                PendingIntentFlags.get(0, true));
        notification.contentView.setOnClickPendingIntent(R.id.n, resumePI);
        notification.contentView.setImageViewResource(R.id.n, R.drawable.m);

        PendingIntent retryPI = PendingIntent.getService(this, 0,
                new Intent("com.fenlerel.msdict.RESTART", null, this, DownloadService.class),
                PendingIntentFlags.get(0, true));
        notification.contentView.setOnClickPendingIntent(R.id.o, retryPI);

        Notificator.showNotification(this, notification, 1001);
    }

    /**
     * If no dictionary still needs downloading, it posts a completion notice, broadcasts
     * DOWNLOAD_COMPLETED and stops the service. Otherwise it handles only the first dictionary
     * that needs downloading and returns, and the finish callback calls it again for the next one.
     */
    void downloadNext() throws IOException {
        WordLookup wl = WordLookup.getInstance(this);
        DictionaryInfo[] dicts = wl.getDictionaries();

        // Both counters are reset on every call, so progress reflects what is currently on disk
        // rather than what was counted before.
        totalCount = dicts.length;
        completedCount = 0;
        for (int i = 0; i < dicts.length; i++) {
            if (!wl.needsDownload(dicts[i].getKey()))
                ++completedCount;
        }

        if (completedCount == totalCount) {
            String appName = getResources().getString(R.string.b);
            String title = getResources().getString(R.string.s1);

            Notification.Builder builder = new Notification.Builder(this, "channel_download");

            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            builder.setLargeIcon(BitmapFactory.decodeResource (getResources(), R.mipmap.a));
            builder.setContentTitle(appName);
            builder.setContentText(title);
            builder.setContentIntent(createContentIntent());

            notification = builder.build();

            notification.flags = Notification.FLAG_AUTO_CANCEL;
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(1001);
            Notificator.showNotification(this, notification, 1001);

            running = false;

            sendDownloadCompleted();

            stopSelf();
        } else {
            running = true;
            for (int i = 0; i < dicts.length; i++) {
                String lang = dicts[i].getKey();

                if (!wl.needsDownload(lang))
                    continue;

                // The Downloader and its listener are created once per service instance and reused
                // for later dictionaries. Every callback is posted to the main looper, so
                // notification and file work run on the main thread.
                if (downloader == null) {
                    downloader = new Downloader(new Downloader.DownloadListener() {
                        Handler handler = new Handler(getMainLooper());
                        @Override
                        public void onError(File file, Throwable e) {
                            handler.post(new ErrorRunnable(e));
                        }
                        @Override
                        public void onFileReady(File f) {
                            handler.post(new FinishRunnable(f));
                        }
                        @Override
                        public void onPaused() {
                            handler.post(new ShowResumeRunnable());
                        }
                        @Override
                        public void onProgress(File file, long total, long progress) {
                            handler.post(new ProgressRunnable(progress, total));
                        }
                    });
                }

                // The premium URL is used for premium users when it exists; otherwise the regular
                // download URL is used.
                String url = dicts[i].getDownloadUrl();
                if (MSDictApp.isPremium(this))
                    url = dicts[i].getPremiumUrl();
                if (url == null)
                    url = dicts[i].getDownloadUrl();
                // Example: root /data/d and key en give /data/d/en.part; onDownloadFinished later
                // strips the suffix.
                String filename = wl.getRootDir()+"/"+lang+".part";
                File downloadedFile = new File(filename);
                // If the file is already complete, it is finished here without a new transfer.
                if (downloader.isDownloaded(downloadedFile)) {
                    onDownloadFinished(downloadedFile);
                    // onDownloadFinished has already called downloadNext recursively, so this pass
                    // must not go on to the next dictionary.
                    break;
                }

                downloader.start(new URL(url), downloadedFile);

                // Only one transfer runs at a time; later dictionaries wait for onFileReady.
                break;
            }
        }
    }

    /**
     * This class and the three below carry Downloader callbacks onto the main thread, capturing
     * their arguments and forwarding them to the matching service method.
     */
    class FinishRunnable implements Runnable {
        File f;
        FinishRunnable(File f) {
            this.f = f;
        }
        public void run() {
            onDownloadFinished(f);
        }
    }

    class ErrorRunnable implements Runnable {
        Throwable exc;
        ErrorRunnable(Throwable exc) {
            this.exc = exc;
        }
        public void run() {
            onDownloadError(exc);
        }
    }

    class ShowResumeRunnable implements Runnable {
        public void run() {
            showResumeNotification();
        }
    }

    class ProgressRunnable implements Runnable {
        long progress, total;
        ProgressRunnable(long progress, long total) {
            this.progress = progress;
            this.total = total;
        }

        public void run() {
            onProgress(progress, total);
        }
    }

    /**
     * The service is only started, never bound, so binding returns no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The custom notification is built only on the first command of this instance: title from u1
     * with the app name, text colour from system dark mode, bar at 0 of 1, and a RESTART click on
     * R.id.o. START, STOP, RESTART and UPDATE return early without reposting it, and an unknown
     * action throws.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (notification == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_download");

            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(new RemoteViews(getPackageName(), R.layout.x))
                    .setContentIntent(createContentIntent());

            notification = builder.build();

            String appName = getResources().getString(R.string.b);
            String title = getResources().getString(R.string.u1, appName);
            notification.contentView.setTextViewText(R.id.j0, title);
            int titleColor = ThemeActivity.isSystemDark(this) ? Color.WHITE : Color.BLACK;
            notification.contentView.setTextColor(R.id.j0, titleColor);
            // A max of 1 with a value of 0 shows an empty bar until onProgress sets the real
            // bounds.
            notification.contentView.setProgressBar(R.id.z2, 1, 0, false);
            PendingIntent retryPI = PendingIntent.getService(this, 0,
                    new Intent("com.fenlerel.msdict.RESTART", null, this, DownloadService.class),
                    PendingIntentFlags.get(0, true));
            notification.contentView.setOnClickPendingIntent(R.id.o, retryPI);
        }
        if (intent.getAction().equals("com.fenlerel.msdict.PAUSE"))
            pauseDownload();
        else if (intent.getAction().equals("com.fenlerel.msdict.START")) {
            startDownload();
            return Service.START_NOT_STICKY;
        } else if (intent.getAction().equals("com.fenlerel.msdict.RESUME"))
            resumeDownload();
        else if (intent.getAction().equals("com.fenlerel.msdict.STOP")) {
            stopDownload();
            return Service.START_NOT_STICKY;
        } else if (intent.getAction().equals("com.fenlerel.msdict.RESTART")) {
            restartDownload();
            return Service.START_NOT_STICKY;
        } else if (intent.getAction().equals("com.fenlerel.msdict.UPDATE")) {
            checkForUpdates();
            return Service.START_NOT_STICKY;
        } else
            throw new RuntimeException("Unexpected intent:"+intent.toString());

        // only pause and resume change the ongoing notification
        Notificator.showNotification(this, notification, 1001);
        return Service.START_NOT_STICKY;
    }

    /**
     * Sums the Content-Length of every dictionary's download URL on a background thread and
     * broadcasts the total. A response without the header adds nothing. An IOException ends the
     * loop and returns the sum so far, so the total can be partial.
     */
    class DownloadSizeTask extends AsyncTask<Void, Void, Long> {

        protected Long doInBackground(Void... params) {
            return fetchContentLengths(params);
        }
        protected void onPostExecute(Long result) {
            reportSize(result);
        }

        protected Long fetchContentLengths(Void[] params) {
            WordLookup wl = WordLookup.getInstance(DownloadService.this);
            DictionaryInfo[] dicts = wl.getDictionaries();

            long totalLength = 0;
            try {
                for (int i = 0; i < dicts.length; i++) {
                    String url = dicts[i].getDownloadUrl();

                    if (MSDictApp.isPremium(DownloadService.this))
                        url = dicts[i].getPremiumUrl();
                    if (url == null)
                        url = dicts[i].getDownloadUrl();

                    URL website = new URL(url);

                    HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                    connection.connect();
                    String clString = connection.getHeaderField("Content-Length");

                    if (clString != null)
                        totalLength += Long.decode(clString);

                    connection.disconnect();
                }
            } catch (IOException exc) {
                exc.printStackTrace();
            }
            return totalLength;
        }

        /**
         * Runs on the main thread via onPostExecute, so it can send the local broadcast directly.
         */
        protected void reportSize(Long totalLength) {
            super.onPostExecute(totalLength);
            sendDbSize(totalLength);
        }
    }

    /**
     * Fetches each dictionary's server timestamp header in the background, then, on the main
     * thread, compares it with the local database file's modification time. The first dictionary
     * found older than the server copy is marked outdated, and one ACTION_UPDATE_DATABASE
     * broadcast is sent.
     */
    class UpdateCheckTask extends AsyncTask<Void, Void, HashMap> {
        /**
         * Pattern: day name, month name, day, 24-hour time and year, read in an English locale
         * and the default time zone.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

        /**
         * Returns null for an unparsable value. The Wrong_Timestamp event is logged at most once,
         * guarded by the TimestampLog flag, while the stack trace prints every time.
         */
        private Date parseTimestamp(String ts) {
            Date res = null;

            try {
                res = dateFormat.parse(ts);
            } catch (ParseException pe) {
                if (!TimestampLog.isLogged(DownloadService.this)) {
                    TimestampLog.markLogged(DownloadService.this);
                    PromoAnalytics.logEventWithItem(DownloadService.this, "Wrong_Timestamp", ts);
                }
                pe.printStackTrace();
                res = null;
            }
            return res;
        }

        /**
         * Starts from the file's lastModified time, formats it as a locale time string in UTC, and
         * writes that UTC hour back into the Date with setHours, which applies it in the default
         * time zone. A path ending in '/' is trimmed first, so the File names the entry itself.
         */
        private Date getLocalTimestamp(String lang) {
            String path = WordLookup.getInstance(DownloadService.this).getRootDir()+FileCleaner.getRelativePath(lang);
            if (path.endsWith("/"))
                path = path.substring(0, path.length()-1);

            File dbFile = new File(path);
            Date localModified = new Date(dbFile.lastModified());

            DateFormat fmt = DateFormat.getTimeInstance();
            fmt.setTimeZone(TimeZone.getTimeZone("utc"));
            String modifiedTime = fmt.format(localModified);

            // Example: in a 12-hour locale, 3:05:09 PM splits into 3, 05 and "09 PM". That last
            // field is not all digits, so hours = 3 % 12 = 3, and PM adds 12 to give 15; 12:00:00
            // AM gives 0. Any other field count, or an unparsable hour, leaves the time unchanged.
            String[] timeFields = modifiedTime.split(":");
            if (timeFields.length == 3) {
                int hours;
                try {
                    hours = Integer.parseInt(timeFields[0]);
                    if (!timeFields[2].matches("\\d+"))
                        hours %= 12;
                    if (timeFields[2].contains("pm") || timeFields[2].contains("PM"))
                        hours += 12;
                    localModified.setHours(hours);
                } catch (Exception exc) {
                }
            }
            return localModified;
        }

        protected HashMap doInBackground(Void... params) {
            return fetchRemoteTimestamps(params);
        }

        protected void onPostExecute(HashMap result) {
            compareTimestamps(result);
        }

        protected HashMap fetchRemoteTimestamps(Void[] params) {
            WordLookup wl = WordLookup.getInstance(DownloadService.this);
            DictionaryInfo[] dicts = wl.getDictionaries();

            HashMap timestamps = new HashMap();

            try {
                for (int i = 0; i < dicts.length; i++) {
                    String lang = dicts[i].getKey();
                    String url = dicts[i].getTimestampUrl();

                    if (MSDictApp.isPremium(DownloadService.this))
                        url = dicts[i].getPremiumTimestampUrl();
                    if (url == null)
                        url = dicts[i].getTimestampUrl();

                    url += "&record=1";
                    URL website = new URL(url);

                    HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                    connection.connect();
                    // A missing header stores null for that key, and compareTimestamps skips such
                    // entries.
                    String timestamp = connection.getHeaderField("X-MSDict-Timestamp");

                    timestamps.put(lang, timestamp);

                    connection.disconnect();
                }
            } catch (IOException exc) {
                // An IOException ends the loop; timestamps collected before it are still compared.
                exc.printStackTrace();
            }
            return timestamps;
        }

        /**
         * Runs on the main thread; entry order follows the HashMap, so which dictionary is marked
         * first is not fixed.
         */
        protected void compareTimestamps(HashMap timestamps) {
            super.onPostExecute(timestamps);
            Set<Map.Entry> tset = (Set<Map.Entry>)timestamps.entrySet();
            for (Map.Entry e: tset) {
                String lang = (String)e.getKey();
                String remoteTimestampStr = (String)e.getValue();

                if (remoteTimestampStr == null)
                    continue;

                Date localModified = getLocalTimestamp(lang);
                Date remoteTimestamp = parseTimestamp(remoteTimestampStr);
                // An unparsable remote value never counts as newer. Only one dictionary is marked
                // per check because of the break.
                if (remoteTimestamp != null && localModified.before(remoteTimestamp)) {
                    WordLookup.getInstance(DownloadService.this).setOutdated(lang);
                    Intent intent = new Intent("com.fenlerel.msdict.intent.action.ACTION_UPDATE_DATABASE");
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
                    break;
                }
            }
        }
    }
}
