/*
 * Runs as a single Robolectric test that plays the part of a host app. It starts a replacement
 * server and calls the SpeedTest, WifiSpeedTest and Probe entry points of BradaniaSDK in that
 * order. Along the way it prints every listener callback, permission request code and stored
 * config to standard output. It asserts nothing, and its waits ignore their results; what it
 * produces is the printed trace. ShadowLog writes to the same stream, so SDK log lines appear
 * between the HOST lines.
 */
package com.bradania.android.sdk.example;

import static com.bradania.android.sdk.HostTestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.HostTestSupport;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.model.geofence.SdkConfig;
import com.bradania.android.sdk.replacement.ReplacementServer;
import com.bradania.android.sdk.util.AppPreferences;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * A host app's part, run with: mvn test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the replacement server, calls every BradaniaSDK entry point and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private static <T> T printing(Class<T> listener) {
        // Builds a listener of the given interface that prints each call, prefixed "HOST <- ". It
        // passes null where the runner tests pass a reference to receive the finishing result.
        return HostTestSupport.recordingListener(listener, call -> System.out.println("HOST <- " + call), null);
    }

    private static void printConfig(String after, AppPreferences preferences) {
        // Prints "(none)" when no config is stored, so a failed fetch still shows in the trace.
        SdkConfig config = preferences.getGeofenceConfig();
        System.out.println("HOST: after " + after + " the stored config has checkInterval "
                + (config == null ? "(none)" : config.getCheckInterval()));
    }

    private static void printRequest(Activity activity) {
        // Reads the request code of the last permission request the activity made, so it must
        // follow an askPermissions call.
        System.out.println("HOST: location permissions asked with request code "
                + Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ReplacementServer server = HostTestSupport.startHost("LHR");
        Application app = RuntimeEnvironment.getApplication();
        // A fully set-up Activity, so that the askPermissions calls have an activity that records
        // permission requests.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppPreferences preferences = AppPreferences.getInstance(app);

        System.out.println("HOST -> SpeedTest");
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(printing(SpeedTestListener.class));
        BradaniaSDK.SpeedTest.setAfterTestUserInfoListener(printing(SpeedTestListener.AfterTestUserInfo.class));
        BradaniaSDK.SpeedTest.askPermissions(activity);
        printRequest(activity);
        // Starts a test on the best server and one on the first served server, then looks up a
        // best server and interrupts. The trace shows which callbacks arrive around the
        // interruption.
        BradaniaSDK.SpeedTest.startTest(app);
        BradaniaSDK.SpeedTest.startTest(app, server.servers.get(0));
        BradaniaSDK.SpeedTest.getBestServer(app, printing(SpeedTestListener.GetBestServer.class));
        BradaniaSDK.SpeedTest.interruptTest();

        System.out.println("HOST -> WifiSpeedTest");
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener(printing(WifiSpeedTestListener.class));
        BradaniaSDK.WifiSpeedTest.askPermissions(activity);
        printRequest(activity);
        BradaniaSDK.WifiSpeedTest.startTest(app);
        BradaniaSDK.WifiSpeedTest.interruptTest();

        System.out.println("HOST -> Probe");
        BradaniaSDK.Probe.askPermissions(activity);
        printRequest(activity);
        BradaniaSDK.Probe.init(app);
        BradaniaSDK.Probe.setBackgroundNetworkTesting(app, false);
        System.out.println("HOST: background network testing " + preferences.isBackgroundNetworkTests());

        // The first config carries checkInterval 60. The printed value confirms that
        // startConfigTest stored it.
        server.config = "{\"checkInterval\":60,\"maxMobileMB\":50,\"jobs\":[]}";
        BradaniaSDK.Probe.startConfigTest(app);
        waitFor(() -> preferences.getGeofenceConfig() != null, 10000);
        printConfig("startConfigTest", preferences);

        // Changing the served checkInterval to 120 before the push message means the next printed
        // config shows whether the message caused a fresh fetch. If the wait times out, the old
        // value of 60 is printed.
        server.config = "{\"checkInterval\":120,\"maxMobileMB\":50,\"jobs\":[]}";
        Bundle message = new Bundle();
        message.putString("from", BradaniaSDK.Probe.getSenderID());
        BradaniaSDK.Probe.sendMessage(app, new RemoteMessage(message));
        waitFor(() -> preferences.getGeofenceConfig().getCheckInterval() == 120, 10000);
        printConfig("sendMessage", preferences);

        // Half a second for outstanding background callbacks to print before the server stops.
        waitFor(() -> false, 500);
        server.stop();
    }
}
