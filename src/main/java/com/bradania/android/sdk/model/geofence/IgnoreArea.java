/*
 * Describes a circle, as a centre and a radius, read from JSON by Gson. Missing keys leave values
 * at zero, and the class offers only getters.
 */
package com.bradania.android.sdk.model.geofence;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IgnoreArea {

    @SerializedName("latitude")
    @Expose
    private double latitude;
    @SerializedName("longitude")
    @Expose
    private double longitude;
    @SerializedName("radius")
    @Expose
    private long radius;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRadius() {
        return radius;
    }
}
