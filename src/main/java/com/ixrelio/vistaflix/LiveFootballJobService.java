package com.ixrelio.vistaflix;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** A periodic job that runs LiveFootballNotifications.checkNow while the app is closed. */
public class LiveFootballJobService extends JobService {
    private static final int JOB_ID = 8801;

    /** Schedules the 15-minute job unless one is already pending. */
    public static void ensureScheduled(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, LiveFootballJobService.class))
                .setPeriodic(15 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /** checkNow requests in the background; the job ends when it reports back. */
    @Override public boolean onStartJob(final JobParameters params) {
        LiveFootballNotifications.checkNow(this, () -> jobFinished(params, false));
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return false; }
}
