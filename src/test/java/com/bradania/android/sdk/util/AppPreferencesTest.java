/*
 * Robolectric tests of how AppPreferences reads and writes the default SharedPreferences: a user
 * id held as text, grid start locations kept in one JSON map by id, and geofence action lists
 * keyed by id. Each test takes the singleton after HostTestSupport has started and stopped a host.
 * Each test then checks the preferences API against the raw SharedPreferences underneath. Some
 * tests write raw values straight to SharedPreferences to set up text or malformed entries.
 */
package com.bradania.android.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.bradania.android.sdk.HostTestSupport;
import com.bradania.android.sdk.model.TestAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    private Application app;
    private AppPreferences preferences;
    private SharedPreferences stored;

    @Before
    public void setUp() throws Exception {
        HostTestSupport.startHost(null).stop();
        app = RuntimeEnvironment.getApplication();
        preferences = AppPreferences.getInstance(app);
        stored = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Longitude and accuracy are fixed, so the tests vary only latitude and time, the two values
     * they compare after a round trip.
     */
    private static Location location(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-0.12);
        location.setAccuracy(12.5f);
        location.setTime(time);
        return location;
    }

    @Test
    public void userIdStoredAsTextIsReadAndStoredBackAsANumber() {
        // With nothing stored the getter gives -1, not null.
        assertEquals(-1, preferences.getUserId().intValue());
        // The text "42" is parsed to 42 and written back as an int, which is why getInt on the raw
        // key then reads 42.
        stored.edit().putString("SPROBE_user_id", "42").commit();
        assertEquals(42, preferences.getUserId().intValue());
        assertEquals(42, stored.getInt("SPROBE_user_id", 0));

        // Text that won't parse gives -1 and is left in place as the same string.
        stored.edit().putString("SPROBE_user_id", "not a number").commit();
        assertEquals(-1, preferences.getUserId().intValue());
        assertEquals("not a number", stored.getString("SPROBE_user_id", null));
    }

    @Test
    public void gridPointsAreKeptByIdAndTheLastRemovalLeavesAnEmptyMap() {
        // Before anything is stored the getter gives null rather than an empty map.
        assertNull(preferences.getGridStartLocationPoints());
        preferences.putGridStartLocation("g1", location("gps", 51.5, 1000L));
        // A second put under the same id replaces the first, so the restored point has latitude
        // 52.5 and time 2000.
        preferences.putGridStartLocation("g1", location("gps", 52.5, 2000L));

        Location restored = preferences.getGridStartLocationPoints().get("g1").toLocation();
        assertEquals(52.5, restored.getLatitude(), 1e-9);
        assertEquals(2000L, restored.getTime());
        preferences.removeGridStartLocation("g1");
        // Removing the last id leaves an empty map, not null.
        assertTrue(preferences.getGridStartLocationPoints().isEmpty());

        // Malformed JSON under the raw key makes the getter give null instead of throwing.
        stored.edit().putString("SPROBE_GRID_START_LOCATION_POINT_KEY", "{broken").commit();
        assertNull(preferences.getGridStartLocationPoints());
    }

    @Test
    public void actionListsRoundTripAndAnEmptyMapKeepsTheStoredOne() {
        Map<String, List<TestAction>> actions = new HashMap<>();
        actions.put("j1", Collections.singletonList(new TestAction("j1", "3:4", "c1", 99L)));
        preferences.setGeofenceActionList(actions);
        // Setting an empty map after a filled one leaves the stored list as it was, which is what
        // the reads below check.
        preferences.setGeofenceActionList(new HashMap<String, List<TestAction>>());

        TestAction action = preferences.getGeofenceActionList().get("j1").get(0);
        assertEquals("3:4", action.getGridIndex());
        assertEquals("c1", action.getCommandId());
        assertEquals(99L, action.getTimestamp());
    }
}
