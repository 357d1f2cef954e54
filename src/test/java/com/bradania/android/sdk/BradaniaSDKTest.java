/*
 * Robolectric tests of the SDK's public entry points under an application whose package gets no
 * feature. The first checks that the speed test, Wi-Fi speed test and best-server calls make no
 * listener or callback call, and that the permission check grants nothing while leaving a preset
 * mode alone. The second checks that each askPermissions call requests coarse and fine location
 * with its own request code, and requests nothing once both are granted.
 */
package com.bradania.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.speedtest.PermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BradaniaSDKTest {

    @Test
    public void speedTestEntryPointsAreRefusedByTheLicenceCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<>();
        // The proxies record every listener call by name into calls, so any callback at all makes
        // the list non-empty.
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(HostTestSupport.recordingListener(SpeedTestListener.class, calls::add, null));
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener(HostTestSupport.recordingListener(WifiSpeedTestListener.class, calls::add, null));

        BradaniaSDK.SpeedTest.startTest(app);
        BradaniaSDK.WifiSpeedTest.startTest(app);
        BradaniaSDK.SpeedTest.getBestServer(app, server -> calls.add("getBestServerCallback"));
        // Gives background threads time to post results before the main looper runs them; 300 ms
        // is only a wait, not a guarantee.
        Thread.sleep(300);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(calls.toString(), calls.isEmpty());

        // an unknown package gets no feature, and the mode an earlier check set stays
        PermissionChecker.speedTestMode = 'G';
        PermissionChecker.Permissions permissions = PermissionChecker.getPermissions(app);
        assertFalse(permissions.getCanServers() || permissions.getCanSpeedTest() || permissions.getCanWifiTest()
                || permissions.getCanVideo() || permissions.getCanLocation() || permissions.getCanPing());
        assertEquals('G', PermissionChecker.speedTestMode);
        // Resets the static mode so it doesn't carry into later tests.
        PermissionChecker.speedTestMode = 0;
    }

    @Test
    public void askPermissionsRequestsBothLocationPermissionsWithEachEntryPointsCode() {
        List<Consumer<Activity>> entryPoints = Arrays.asList(BradaniaSDK.WifiSpeedTest::askPermissions,
                BradaniaSDK.SpeedTest::askPermissions, BradaniaSDK.Probe::askPermissions);
        // Codes pair by index with entryPoints: Wi-Fi 9875, speed test 9877, probe 9876.
        int[] codes = {9875, 9877, 9876};
        for (int i = 0; i < codes.length; i++) {
            // A new activity each time, so getLastRequestedPermission shows only this entry
            // point's request.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            entryPoints.get(i).accept(activity);
            ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
            assertEquals(codes[i], request.requestCode);
            assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                    Arrays.asList(request.requestedPermissions));
        }

        // With both permissions granted no entry point asks again, so the last request stays null.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        for (Consumer<Activity> entryPoint : entryPoints) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            entryPoint.accept(activity);
            assertNull(Shadows.shadowOf(activity).getLastRequestedPermission());
        }
    }
}
