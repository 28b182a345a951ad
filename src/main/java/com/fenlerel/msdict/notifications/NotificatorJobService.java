/*
 * Schedules persisted JobScheduler jobs that fire near a given wall-clock time. When each job
 * runs, it broadcasts an intent addressed to Notificator that says which notification kind to
 * show. Each kind maps to a fixed job id, and that job id later picks the broadcast action and a
 * request code. A starting job first loads or initializes the license store; if the store is not
 * available yet, the broadcast waits for the store's ready callback.
 */
package com.fenlerel.msdict.notifications;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.startup.AppInitializer;
import app.startup.InstallDays;

import java.util.Calendar;

import license.store.LicenseStore;

import app.util.TimeUtils;

@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificatorJobService extends JobService
{
    /**
     * Inverse of toJobId for ids 1200 to 1204; any other id falls back to None, the same kind as
     * 1200.
     */
    private static Notificator.NotificationKind toNotificatorType(int jobId)
    {
        switch (jobId)
        {
            case 1200:
                return Notificator.NotificationKind.None;
            case 1201:
                return Notificator.NotificationKind.WOTD;
            case 1202:
                return Notificator.NotificationKind.Personal;
            case 1203:
                return Notificator.NotificationKind.Bulk;
            case 1204:
                return Notificator.NotificationKind.Trial;
            default:
                return Notificator.NotificationKind.None;
        }
    }

    /**
     * Each kind has its own job id, so at most one job per kind can be pending at a time; a kind
     * not listed here gets -1.
     */
    private static int toJobId(Notificator.NotificationKind kind)
    {
        switch (kind)
        {
            case None:
                return 1200;
            case WOTD:
                return 1201;
            case Personal:
                return 1202;
            case Bulk:
                return 1203;
            case Trial:
                return 1204;
            default:
                return -1;
        }
    }

    /**
     * Request codes do not follow the id order: for example 1202 (Personal) gives 5 and 1203
     * (Bulk) gives 2; an unknown id gives -1.
     */
    private static int toRequestCode(int jobId)
    {
        switch (jobId)
        {
            case 1200:
                return 0;
            case 1201:
                return 1;
            case 1202:
                return 5;
            case 1203:
                return 2;
            case 1204:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Returns the existing instance or, when there is none, initializes InstallDays and then
     * AppInitializer and reads the instance again; the result can still be null.
     */
    private LicenseStore loadDictionary(Context context)
    {
        LicenseStore res = LicenseStore.getInstance();
        if (res == null)
        {
            try
            {
                InstallDays.initialize(context);
                AppInitializer.initialize(context);
                res = LicenseStore.getInstance();
            }
            catch (Exception e)
            {
                // initialization failed; the store stays unavailable
            }
        }

        return res;

    }

    /**
     * millis is an absolute time that becomes a delay from now, with up to five minutes of slack.
     * For example, now plus 60000 gives a minimum latency of 60000 ms and a deadline of 360000 ms.
     */
    public static void scheduleNotification(Context context, int id, long millis, Notificator.NotificationKind kind)
    {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        long currentTime = System.currentTimeMillis();
        int jobId = toJobId(kind);
        ComponentName name = new ComponentName(context, NotificatorJobService.class.getCanonicalName());
        final int fiveMinutes = 300000;
        JobInfo.Builder builder = new JobInfo.Builder(jobId, name)
                .setMinimumLatency(millis - currentTime)
                .setOverrideDeadline(millis - currentTime + fiveMinutes)
                .setPersisted(true);

        // A job already pending for this kind is kept, so a later request for the same kind does
        // not move its time.
        if (scheduler.getPendingJob(jobId) == null)
        {
            final JobInfo build = builder.build();
            if (build != null)
            {
                scheduler.schedule(build);
            }
        }
    }

    /**
     * Returning false after a synchronous broadcast reports the work as done; returning true keeps
     * the job running while it waits for the ready callback, which fetches the store itself.
     */
    @Override
    public boolean onStartJob(final JobParameters params)
    {
        LicenseStore store = loadDictionary(this);
        if (store != null)
        {
            sendNotificationBroadcast(params, store);
            return false;
        }

        LicenseStore.addReadyListener(new LicenseStore.ReadyListener()
        {
            @Override
            public void onReady()
            {
                LicenseStore store = LicenseStore.getInstance();
                sendNotificationBroadcast(params, store);
            }
        });

        return true;
    }

    /**
     * Kind and request code both come from the job id, so the broadcast matches the kind given to
     * scheduleNotification; the kind's string form becomes the intent action.
     */
    private void sendNotificationBroadcast(JobParameters params, LicenseStore store)
    {
        int jobId = params.getJobId();
        int requestCode = toRequestCode(jobId);
        Notificator.NotificationKind notificatorType = toNotificatorType(jobId);

        int installday;
        // With no store, the install day comes from TimeUtils instead of InstallDays.
        if (store != null)
        {
            installday = InstallDays.getInstallDay(this);
        }
        else
        {
            installday = TimeUtils.getInstallDay();
        }

        Intent intent = new Intent(this, Notificator.class);
        intent.setAction(notificatorType.toString());
        intent.putExtra("INSTALL_DAY", installday);
        intent.putExtra("not_used_request_code", requestCode);
        sendBroadcast(intent);
    }

    /**
     * Returning false asks the scheduler not to reschedule a job that was stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }
}
