/*
 * Holds one test action, identified by job, grid index and command, with a timestamp, and maps it
 * to JSON under short keys.
 */
package com.bradania.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TestAction {

    @SerializedName("idJ")
    @Expose
    private String jobId;
    @SerializedName("gInd")
    @Expose
    private String gridIndex;
    @SerializedName("idC")
    @Expose
    private String commandId;
    @SerializedName("t")
    @Expose
    private long timestamp;

    /**
     * Gson can use this empty constructor before it writes the fields from JSON.
     */
    public TestAction() {}

    public TestAction(String jobId, String gridIndex, String commandId, long timestamp) {
        this.jobId = jobId;
        this.gridIndex = gridIndex;
        this.commandId = commandId;
        this.timestamp = timestamp;
    }

    public String getJobId() {
        return jobId;
    }

    public String getGridIndex() {
        return gridIndex;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getCommandId() {
        return commandId;
    }

    /**
     * Uses its own labels, not the JSON keys, so the logged text does not match the serialized
     * form.
     */
    @Override
    public String toString() {
        return "GeofenceTestAction{" +
                "idJob='" + jobId + '\'' +
                ", gridIndex='" + gridIndex + '\'' +
                ", idCommand='" + commandId + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
