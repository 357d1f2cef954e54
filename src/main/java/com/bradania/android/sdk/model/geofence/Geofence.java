/*
 * Describes a circular area by an id, a centre in latitude and longitude, and a radius. Values are
 * set once through the constructor and then only read.
 */
package com.bradania.android.sdk.model.geofence;

public class Geofence {

    private String id;
    private double latitude;
    private double longitude;
    private long radius;

    /**
     * Leaves id null and all numbers zero.
     */
    public Geofence() {}

    public Geofence(String id, double latitude, double longitude, long radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRadius() {
        return radius;
    }

    /**
     * Subclasses that do not override this, such as NamedGeofence, print without their extra
     * fields.
     */
    @Override
    public String toString() {
        return "ExGeofence{" +
                "id='" + id + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", radius=" + radius +
                '}';
    }
}
