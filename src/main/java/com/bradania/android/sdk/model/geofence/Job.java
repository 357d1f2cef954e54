/*
 * Holds one job as Gson reads it from JSON keys named like its fields; the getters return the
 * stored values and lists as they are, without copying or checks.
 */
package com.bradania.android.sdk.model.geofence;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * testAreas, ignoreAreas and commands stay null, not empty, when their keys are missing, so
 * callers must check for null. Missing numeric keys leave 0.
 */
public class Job {

    @SerializedName("id")
    @Expose
    private String id;
    /**
     * The explicit null is only the default; Gson replaces it when the key is present.
     */
    @SerializedName("testAreas")
    @Expose
    private List<TestArea> testAreas = null;
    @SerializedName("ignoreAreas")
    @Expose
    private List<IgnoreArea> ignoreAreas = null;
    @SerializedName("gridSize")
    @Expose
    private long gridSize;

    @SerializedName("actionBufferExpireTime")
    @Expose
    private long actionBufferExpireTime = 0;

    @SerializedName("commands")
    @Expose
    private List<Command> commands = null;

    public String getId() {
        return id;
    }

    public List<TestArea> getTestAreas() {
        return testAreas;
    }

    public List<IgnoreArea> getIgnoreAreas() {
        return ignoreAreas;
    }

    public long getGridSize() {
        return gridSize;
    }

    /**
     * Returns the parsed list itself, so a change a caller makes is seen by every other holder of
     * this Job.
     */
    public List<Command> getCommands() {
        return commands;
    }

    public long getActionBufferExpireTime() {
        return actionBufferExpireTime;
    }
}
