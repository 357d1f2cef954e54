package com.bradania.android.sdk.Services;

import android.content.Context;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.bradania.android.sdk.diagnostics.NetTools;
import com.bradania.android.sdk.network.SpeedTestRunner;
import com.bradania.android.sdk.util.AppPreferences;
import com.bradania.android.sdk.util.CrashReporter;
import com.bradania.android.sdk.util.NetworkUtils;

/**
 * Recurring job that notices a change of the connection type or Wi-Fi BSSID since its last run.
 * On a change it saves the new network and, when background tests are allowed, runs one speed
 * test, whose result is uploaded as any other.
 */
public class ConnectionChangedJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        Context context = getApplicationContext();
        try {
            AppPreferences preferences = AppPreferences.getInstance(context);
            String connectionType = NetworkUtils.getNetworkTypeName(context);
            String bssid = NetTools.getWifiBssid(context);
            if (bssid == null) bssid = "";

            if (!connectionType.equals(preferences.getLastConnectionType()) || !bssid.equals(preferences.getLastWifiBssid())) {
                preferences.setLastConnectionType(connectionType);
                preferences.setLastWifiBssid(bssid);
                preferences.setLastProbeNetwork(System.currentTimeMillis());

                if (preferences.isBackgroundNetworkTests()) {
                    new SpeedTestRunner().start(context);
                }
            }
        } catch (Exception e) {
            CrashReporter.log(e, context);
        }
        jobFinished(job, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
