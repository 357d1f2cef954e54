/*
 * Keeps a plain copy of an Android Location's latitude, longitude, accuracy, provider and time,
 * and converts in both directions. Both conversions return null instead of throwing when input is
 * missing or a platform call fails.
 */
package com.bradania.android.sdk.model;

import android.location.Location;

public class LocationSnapshot {

    /**
     * The fields are boxed so that toLocation can check each one for null. Provider is the only
     * one the constructor can leave null.
     */
    private Double latitude;

    private Double longitude;

    private Float accuracy;

    private String provider;

    private Long time;

    public LocationSnapshot(double latitude, double longitude, float accuracy, String provider, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.provider = provider;
        this.time = time;
    }

    public static LocationSnapshot fromLocation(Location location) {
        try {
            if (location == null) {
                return null;
            }

            return new LocationSnapshot(
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAccuracy(),
                    location.getProvider(),
                    location.getTime());
        } catch (Exception e) {
            return null;
        }
    }

    public Location toLocation() {
        try {
            // A null field, in practice a null provider, gives null rather than a Location with
            // only part of its data.
            if (latitude == null || longitude == null || accuracy == null || provider == null || time == null) {
                return null;
            }

            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(accuracy);
            location.setTime(time);

            return location;
        } catch (Exception e) {
            return null;
        }
    }
}
