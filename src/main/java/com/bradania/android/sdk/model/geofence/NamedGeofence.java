/*
 * Adds a name to a Geofence. The base class keeps the id, centre and radius, and its toString
 * omits the name.
 */
package com.bradania.android.sdk.model.geofence;

public class NamedGeofence extends Geofence{

    private String name;

    public NamedGeofence(String id, double latitude, double longitude, long radius, String name) {
        super(id, latitude, longitude, radius);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
