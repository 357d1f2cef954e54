/*
 * Keeps the SDK's persistent settings and state in the app's default SharedPreferences, through
 * one instance for the whole process. Each setting has a private key constant and a getter/setter
 * pair, built on small typed helpers that fetch the preferences again on every call and write with
 * apply(). Structured values, such as the grid start location map, the geofence config and the
 * geofence action lists, are stored as Gson JSON strings, and the last location as five separate
 * string entries. Failures on those structured values go to CrashReporter, and their getters
 * return null rather than throwing.
 */
package com.bradania.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradania.android.sdk.model.TestAction;
import com.bradania.android.sdk.model.LocationSnapshot;
import com.bradania.android.sdk.model.geofence.SdkConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppPreferences {

    //****************************************** Singleton **********************************************//
    private static volatile AppPreferences instance;
    private Context appContext;

    private AppPreferences(Context context) {
        // Keeping the application context means the instance does not hold on to whichever
        // Activity or Service was passed in first.
        this.appContext = context.getApplicationContext();
    }

    /**
     * synchronized so that two first calls on different threads cannot build two instances. The
     * context argument is used only on the very first call.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null)
            instance = new AppPreferences(context);
        return instance;
    }

    //****************************************** Primary method's ***************************************//

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this.appContext);
    }

    private String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    private void putString(String key, String value) {
        // apply() changes the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value even before it is saved.
        getPreferences().edit().putString(key, value).apply();
    }

    private boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    private void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    private long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    private void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    private void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    private float getFloat(String key, float defValue) {
        return getPreferences().getFloat(key, defValue);
    }

    private void putFloat(String key, float value) {
        getPreferences().edit().putFloat(key, value).apply();
    }


    //****************************************** User's methods ********************************************//

    private final String userIdKey = "SPROBE_user_id";

    /**
     * Passes the stored context so CrashReporter can start Fabric itself if it has not been
     * started yet.
     */
    private void reportError(Throwable t) {
        if (appContext != null) {
            CrashReporter.log(new Exception(t), appContext);
        } else {
            CrashReporter.log(new Exception(t));
        }
    }

    /**
     * Save user id
     *
     * @param value User id for saving
     */
    public void setUserId(Integer value) {
        // Stored as an int; getUserId reads it back with getInt.
        putInt(userIdKey, value);
    }

    /**
     * Get user id from prefs
     *
     * @return user id
     */
    public Integer getUserId() {
        // -1 is what callers get when no id has been saved.
        Integer value = -1;
        SharedPreferences prefs = getPreferences();
        if (prefs.contains(userIdKey)) {
            try {
                // getInt throws a ClassCastException when the key holds another type, such as a
                // string.
                value = prefs.getInt(userIdKey, value);
            } catch (Exception e) {
                try {
                    // Fallback for an id saved as a string: it is parsed and saved again as an
                    // int. For example, a stored "42" returns 42 and the entry becomes the int 42.
                    // A non-numeric string returns -1 and leaves the entry as it is.
                    String storedString = prefs.getString(userIdKey, null);
                    if (storedString != null) {
                        value = Integer.parseInt(storedString);
                        setUserId(value);
                    }
                } catch (Exception ignored) {
                    return value;
                }
            }
        }
        return value;
    }


    //****************************************** Common method's *******************************************//
    private final String uniqueIdKey = "SPROBE_UniqueID";
    /**
     * Save unique id
     *
     * @param value Unique id for saving
     */
    public void setUniqueId(String value) {
        putString(uniqueIdKey, value);
    }

    /**
     * Get Unique id from prefs
     *
     * @return unique id
     */
    public String getUniqueId() {
        // The id is created on first use: an empty or missing value gets a random UUID, which is
        // saved so later calls return the same one. If reading fails, the value from before the
        // failure is returned, so "" when the read itself fails.
        String value = "";
        try {
            // Get SharedPrefs
            SharedPreferences prefs = getPreferences();
            // Get Unique id
            value = prefs.getString(uniqueIdKey, "");
            // Check if is empty
            if (value.isEmpty()) {
                // Generate new id
                value = UUID.randomUUID().toString();
                // Save into SharedPrefs
                setUniqueId(value);
            }
        } catch (Exception ex) {
        }
        return value;
    }

    private final String reportWifiNetworksKey = "SPROBE_ReportWifiNetworks";

    /**
     * Save report wifi network
     *
     * @param value Report Wifi Network
     */

    public void setReportWifiNetworks(Boolean value) {
        putBoolean(reportWifiNetworksKey, value);
    }

    /**
     * Get report wifi network from prefs
     *
     * @return report wifi network
     */
    public Boolean getReportWifiNetworks() {
        // Defaults to true when the setting has never been saved.
        return getBoolean(reportWifiNetworksKey, true);
    }

    private final String postResultUrlKey = "SPROBE_POSTResultURL";
    /**
     * Save POST result url to prefs
     *
     * @param value url
     */
    public void setPostResultUrl(String value) {
        putString(postResultUrlKey, value);
    }

    /**
     * Get POST result url from prefs
     *
     * @return url
     */
    public String getPostResultUrl(String defaultValue) {
        // The caller supplies the fallback, so different call sites can choose their own default
        // URL.
        return getString(postResultUrlKey, defaultValue);
    }


    private final String probeLoginParamsKey = "SPROBE_ProbeLoginParams";
    /**
     * Save prob login params
     *
     * @param value prob login params
     */
    public void setProbeLoginParams(String value) {
        putString(probeLoginParamsKey, value);
    }

    /**
     * Get prob login params from prefs
     *
     * @return prob login params
     */
    public String getProbeLoginParams() {
        return getString(probeLoginParamsKey, "");
    }


    private final String backgroundNetworkTestsKey = "SPROBE_BACKGROUND_NETWORK_TESTS_KEY";
    /**
     * Save network tests activation value
     *
     * @param value network test activation (true, false)
     */
    public void setBackgroundNetworkTests(boolean value) {
        putBoolean(backgroundNetworkTestsKey, value);
    }

    /**
     * Get network test activation value from prefs
     *
     * @return network test activation value (true, false)
     */
    public boolean isBackgroundNetworkTests() {
        // Defaults to true, so background tests run until they are turned off.
        return getBoolean(backgroundNetworkTestsKey, true);
    }

    private final String lastProbeLoginKey = "SPROBE_LAST_PROBE_LOGIN";
    /**
     * Get last probe login from prefs
     *
     * @return last probe login
     */
    public long getLastProbeLogin() {
        // 0 when nothing has been saved, which reads as earlier than any real timestamp.
        return getLong(lastProbeLoginKey, 0);
    }

    /**
     * Save last probe login millis
     *
     * @param value millis
     */
    public void setLastProbeLogin(long value) {
        putLong(lastProbeLoginKey, value);
    }

    private final String lastProbeNetworkKey = "SPROBE_LAST_PROBE_NETWORK";
    /**
     * Get last probe network from prefs
     *
     * @return last probe network
     */
    public long getLastProbeNetwork() {
        return getLong(lastProbeNetworkKey, 0);
    }

    /**
     * Save last probe network millis
     *
     * @param value millis
     */
    public void setLastProbeNetwork(long value) {
        putLong(lastProbeNetworkKey, value);
    }

    private final String configLastRequestTimeKey = "SPROBE_CONFIG_LAST_REQUEST_TIME_KEY";

    /**
     * Get config last request time from prefs
     *
     * @return config last request time
     */
    public long getConfigLastRequestTime() {
        return getLong(configLastRequestTimeKey, 0);
    }

    /**
     * Save config last request time
     *
     * @param value millis
     */
    public void setConfigLastRequestTime(long value) {
        putLong(configLastRequestTimeKey, value);
    }


    private final String gridStartLocationPointKey = "SPROBE_GRID_START_LOCATION_POINT_KEY";

    /**
     * Get saved grid start location points
     *
     * @return grid start location points by grid id, or null if none saved
     */
    public HashMap<String, LocationSnapshot> getGridStartLocationPoints() {
        // Stays null when nothing is saved or the JSON cannot be parsed, so callers must check for
        // null.
        HashMap<String, LocationSnapshot> value = null;
        try {
            String json = getString(gridStartLocationPointKey, "");
            if (json.isEmpty()) return null;
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds
            // LocationSnapshot values rather than plain maps.
            Type type = new TypeToken<HashMap<String, LocationSnapshot>>() {
            }.getType();
            value = new Gson().fromJson(json, type);
        } catch (Throwable t) {
            reportError(t);
        }
        return value;
    }

    /**
     * Returns the stored JSON without parsing it; "" when nothing has been saved.
     */
    public String getGridStartLocationPointsJson() {
        return getString(gridStartLocationPointKey, "");
    }

    /**
     * Save snapshot value
     *
     * @param key      grid id
     * @param location location for saving
     */
    public void putGridStartLocation(String key, Location location) {
        try {
            if (location == null) return;

            LocationSnapshot snapshot = LocationSnapshot.fromLocation(location);
            // A null location or a failed snapshot conversion leaves the stored map unchanged.
            if (snapshot == null) return;

            // Read-modify-write of the whole map: load it, put the snapshot (replacing any earlier
            // one under the same grid id), then write the full JSON back.
            HashMap<String, LocationSnapshot> points = getGridStartLocationPoints();
            if (points == null) points = new HashMap<String, LocationSnapshot>();

            points.put(key, snapshot);
            putString(gridStartLocationPointKey, new Gson().toJson(points));
        } catch (Throwable t) {
            reportError(t);
        }
    }

    /**
     * Remove snapshot value
     *
     * @param key grid id
     */
    public void removeGridStartLocation(String key) {
        try {
            HashMap<String, LocationSnapshot> points = getGridStartLocationPoints();
            // With nothing stored there is nothing to remove, so nothing is written.
            if (points == null) return;

            points.remove(key);
            putString(gridStartLocationPointKey, new Gson().toJson(points));
        } catch (Throwable t) {
            reportError(t);
        }
    }


    private final String geofenceConfigKey = "SPROBE_GEOFENCE_CONFIG_KEY";

    public SdkConfig getGeofenceConfig() {
        SdkConfig config = null;
        try {
            String configString = getString(geofenceConfigKey, "");
            // Empty means never saved or cleared by clearGeofenceConfig.
            if (configString.isEmpty()) return null;

            config = new Gson().fromJson(configString, SdkConfig.class);
        } catch (Throwable t) {
            reportError(t);
        }
        return config;
    }

    public void setGeofenceConfig(SdkConfig config) {
        try {
            // A null config is ignored, so removing the config has to go through
            // clearGeofenceConfig.
            if (config == null) return;

            putString(geofenceConfigKey, new Gson().toJson(config));
        } catch (Throwable t) {
            reportError(t);
        }
    }

    public void clearGeofenceConfig() {
        try {
            // Writes "" rather than removing the key; getGeofenceConfig treats "" the same as
            // nothing saved.
            putString(geofenceConfigKey, "");
        } catch (Throwable t) {
            reportError(t);
        }
    }

    private final String geofenceActionListKey = "SPROBE_GEOFENCE_ACTION_LIST_KEY";

    public Map<String, List<TestAction>> getGeofenceActionList() {
        Map<String, List<TestAction>> value = null;
        try {
            String json = getString(geofenceActionListKey, "");
            if (json.isEmpty()) return null;
            // ArrayList in the token tells Gson which list class to build for each value.
            Type type = new TypeToken<Map<String, ArrayList<TestAction>>>() {
            }.getType();
            value = new Gson().fromJson(json, type);
        } catch (Throwable t) {
            reportError(t);
        }
        return value;
    }

    /**
     * Save geofence action list value
     *
     * @param actionList geofence action list
     */
    public void setGeofenceActionList(Map<String, List<TestAction>> actionList) {
        try {
            // An empty map returns without writing, so the lists saved before stay in place; an
            // empty map cannot be used to clear them.
            if (actionList.isEmpty()) return;

            putString(geofenceActionListKey, new Gson().toJson(actionList));
        } catch (Throwable t) {
            reportError(t);
        }
    }


    private final String locationLatKey = "SPROBE_LOCATION_LAT_KEY";
    private final String locationLonKey = "SPROBE_LOCATION_LON_KEY";
    private final String locationAccKey = "SPROBE_LOCATION_ACC_KEY";
    private final String locationProviderKey = "SPROBE_LOCATION_PROVIDER_KEY";
    private final String locationTimeKey = "SPROBE_LOCATION_TIME_KEY";

    /**
     * Save location value
     *
     * @param location location for saving
     */
    public void setLastLocation(Location location) {
        try {
            if (location == null) return;

            // Each field is stored as a string. String.valueOf on a double gives a form that
            // parseDouble reads back exactly, so a latitude of 45.123456789 is saved as
            // "45.123456789" and comes back unchanged.
            putString(locationLatKey, String.valueOf(location.getLatitude()));
            putString(locationLonKey, String.valueOf(location.getLongitude()));
            putString(locationAccKey, String.valueOf(location.getAccuracy()));
            // Passing null to putString removes the entry, so a location with no provider makes
            // getLastLocation return null afterwards.
            putString(locationProviderKey, location.getProvider());
            putString(locationTimeKey, String.valueOf(location.getTime()));
        } catch (Throwable t) {
            reportError(t);
        }
    }

    /**
     * Get location value from prefs
     *
     * @return location
     */
    public Location getLastLocation() {
        Location value = null;

        try {
            String latString = getString(locationLatKey, null);
            String lonString = getString(locationLonKey, null);
            String accString = getString(locationAccKey, null);
            String providerString = getString(locationProviderKey, null);
            String timeString = getString(locationTimeKey, null);

            // All five entries must be present; if any one is missing, there is no location.
            if (latString == null
                    || lonString == null
                    || accString == null
                    || providerString == null
                    || timeString == null) return null;

            // The Location is rebuilt from the stored provider, and then each field is parsed back
            // from its string, with the time in milliseconds.
            value = new Location(providerString);
            value.setLatitude(Double.parseDouble(latString));
            value.setLongitude(Double.parseDouble(lonString));
            value.setAccuracy(Float.parseFloat(accString));
            value.setTime(Long.parseLong(timeString));
        } catch (Throwable t) {
            reportError(t);
        }

        return value;
    }

    private final String lastWifiBssidKey = "SPROBE_LAST_WIFI_BSSID_KEY";

    public String getLastWifiBssid() {
        // "" when no BSSID has been saved.
        return getPreferences().getString(lastWifiBssidKey, "");
    }

    public void setLastWifiBssid(String value) {
        SharedPreferences prefs = getPreferences();
        // Writes the same way as the putString helper, but inline.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(lastWifiBssidKey, value);
        editor.apply();
    }

    private final String lastFcmTokenKey = "SPROBE_LAST_FCM_TOKEN_KEY";

    public String getLastFcmToken() {
        return getPreferences().getString(lastFcmTokenKey, "");
    }

    public void setLastFcmToken(String value) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(lastFcmTokenKey, value);
        editor.apply();
    }

    private final String lastConnectionTypeKey = "SPROBE_LAST_CONNECTION_TYPE_KEY";

    public String getLastConnectionType() {
        return getPreferences().getString(lastConnectionTypeKey, "");
    }

    public void setLastConnectionType(String value) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(lastConnectionTypeKey, value);
        editor.apply();
    }

    private final String usedMbMobileConnectionKey = "SPROBE_USED_MB_MOBILE_CONNECTION_KEY";

    /**
     * Get monthly used mb for mobile connection
     */
    public float getUsedMbMobileConnection() {
        // 0 when nothing has been saved.
        return getFloat(usedMbMobileConnectionKey, 0);
    }

    /**
     * Save monthly used mb for mobile connection
     */
    public void setUsedMbMobileConnection(float value) {
        putFloat(usedMbMobileConnectionKey, value);
    }

    private final String lastMonthlyUpdateTimeUsedMbKey = "SPROBE_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY";

    /**
     * Get last monthly update time used mb for mobile connection
     */
    public long getLastMonthlyUpdateTimeUsedMb() {
        // 0 when no update time has been saved.
        return getLong(lastMonthlyUpdateTimeUsedMbKey, 0);
    }

    /**
     * Set last monthly update time used mb for mobile connection
     */
    public void setLastMonthlyUpdateTimeUsedMb(long value) {
        putLong(lastMonthlyUpdateTimeUsedMbKey, value);
    }

    private final String backupLastConfigTestResultKey = "SPROBE_BACKUP_LAST_CONFIG_TEST_RESULT_KEY";

    /**
     * Set test result backup
     */
    public void setBackupLastConfigTestResult(String value) {
        putString(backupLastConfigTestResultKey, value);
    }

    /**
     * Get test result backup
     */
    public String getBackupLastConfigTestResult() {
        // "" when there is no backup.
        return getString(backupLastConfigTestResultKey, "");
    }

    private final String configNotFoundLastTimestampKey = "SPROBE_CONFIG_NOT_FOUND_LAST_TIMESTAMP_KEY";

    /**
     * Set config not found last timestamp
     */
    public void setConfigNotFoundLastTimestamp(long value) {
        putLong(configNotFoundLastTimestampKey, value);
    }

    /**
     * Get config not found  last timestamp
     */
    public long getConfigNotFoundLastTimestamp() {
        // 0 when the timestamp has never been set.
        return getLong(configNotFoundLastTimestampKey, 0);
    }
}
