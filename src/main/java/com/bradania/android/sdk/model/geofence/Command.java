/*
 * Exposes getters over values that Gson writes straight into private fields. Nothing in the class
 * sets, checks or changes them after parsing.
 */
package com.bradania.android.sdk.model.geofence;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One command inside a Job, filled by Gson from the config JSON.
 */
public class Command {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("command")
    @Expose
    private String command;
    @SerializedName("connectionType")
    @Expose
    private String connectionType;
    /**
     * Primitive longs default to 0 when the JSON leaves a key out, so a missing count or interval
     * reads as zero rather than null.
     */
    @SerializedName("count")
    @Expose
    private long count;
    @SerializedName("areaInterval")
    @Expose
    private long areaInterval;
    @SerializedName("gridInterval")
    @Expose
    private long gridInterval;

    public String getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public long getCount() {
        return count;
    }

    public long getAreaInterval() {
        return areaInterval;
    }

    public long getGridInterval() {
        return gridInterval;
    }

    /**
     * Prints every field, for logging.
     */
    @Override
    public String toString() {
        return "Command{" +
                "id='" + id + '\'' +
                ", command='" + command + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", count=" + count +
                ", areaInterval=" + areaInterval +
                ", gridInterval=" + gridInterval +
                '}';
    }
}
