/*
 * Each start of this job runs ConfigFetcher.fetch on a new thread and then calls jobFinished
 * without asking for a reschedule.
 */
package com.bradania.android.sdk.Services;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.bradania.android.sdk.ssdp.ConfigFetcher;

/**
 * Recurring job that fetches the SDK config off the main thread.
 */
public class ConfigCommandJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters job) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ConfigFetcher().fetch(getApplicationContext());
                jobFinished(job, false);
            }
        }).start();
        // True tells the dispatcher the job is still running on that thread until its jobFinished
        // call.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
