package com.bradania.android.sdk.ssdp;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.bradania.android.sdk.util.AppPreferences;
import com.bradania.android.sdk.util.CrashReporter;

/**
 * Asks the enabled location providers for one fix each and keeps the newest location it has seen.
 * Without the location permissions no fix is asked for, and the last saved location is used.
 */
public class LocationHelper {

    private final LocationManager locationManager;
    private final AppPreferences preferences;
    private volatile Location newestLocation;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            keepIfNewer(location);
        }
    };

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        preferences = AppPreferences.getInstance(context);
    }

    /**
     * Fixes are delivered on the main looper.
     */
    public void start(Context context) {
        if (locationManager == null) return;
        for (String provider : locationManager.getProviders(true)) {
            try {
                locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            } catch (SecurityException e) {
                // no permission for this provider: no fix from it
            } catch (Exception e) {
                CrashReporter.log(e);
            }
        }
    }

    /**
     * The newest fix or last known location of the providers, else the location saved in
     * AppPreferences; null when there is none.
     */
    public Location getLastLocation() {
        if (locationManager != null) {
            for (String provider : locationManager.getProviders(true)) {
                try {
                    keepIfNewer(locationManager.getLastKnownLocation(provider));
                } catch (SecurityException e) {
                    // no permission for this provider
                }
            }
        }
        Location location = newestLocation;
        return location != null ? location : preferences.getLastLocation();
    }

    private synchronized void keepIfNewer(Location location) {
        if (location == null || (newestLocation != null && newestLocation.getTime() >= location.getTime())) return;
        newestLocation = location;
        preferences.setLastLocation(location);
    }
}
