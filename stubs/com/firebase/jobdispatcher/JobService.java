// Stand-in for Firebase JobDispatcher's JobService (not served by any registry): an Android Service that
// the scheduler starts with onStartJob.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /** Tells the scheduler the job is done; a recurring job stays scheduled for its next window. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
