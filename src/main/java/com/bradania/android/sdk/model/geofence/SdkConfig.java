/*
 * Top-level settings read from JSON by Gson: a check interval, a mobile data cap in MB, an
 * advertising-ID flag and the list of jobs.
 */
package com.bradania.android.sdk.model.geofence;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SdkConfig {

    @SerializedName("checkInterval")
    @Expose
    private long checkInterval;
    @SerializedName("maxMobileMB")
    @Expose
    private long maxMobileMB;
    @SerializedName("sendAdID")
    @Expose
    private boolean sendAdId = false;
    /**
     * jobs stays null when the JSON has no jobs key, so callers must handle null as well as an
     * empty list.
     */
    @SerializedName("jobs")
    @Expose
    private List<Job> jobs = null;

    public long getCheckInterval() {
        return checkInterval;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public long getMaxMobileMB() {
        return maxMobileMB;
    }

    public boolean isSendAdId() {
        return sendAdId;
    }
}
