package com.bradania.android.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.speedtest.SpeedTestManager;
import com.bradania.android.sdk.speedtest.WifiSpeedTestManager;
import com.bradania.android.sdk.util.AppPreferences;

/**
 * BradaniaSDK
 * <p>
 * 1) Probe - creates background jobs
 * and handles remote Firebase messages.
 * <p>
 * 2) WifiSpeedTest - Wifi speed test.
 * <p>
 * 3) SpeedTest - speed test of the currently active network.
 */
public final class BradaniaSDK {

    /**
     * Start Wifi test
     */
    public final static class WifiSpeedTest {
        /**
         * Start Wifi speed test
         * Result will be in WifiSpeedTestListener
         *
         * @param context Context
         */
        public static void startTest(Context context) {
            // A null context is ignored silently, and no listener callback fires for it.
            if (context == null) return;
            // Only the application context is handed to the manager, so the caller's Activity
            // itself is not passed on.
            WifiSpeedTestManager.start(context.getApplicationContext());
        }

        /**
         * Checks the location permissions and calls ActivityCompat.requestPermissions if any is missing
         *
         * @param activity Activity
         */
        public static void askPermissions(Activity activity) {
            // Does nothing for a null activity.
            if (activity == null) return;
            boolean needToAsk = false;
            // Coarse and fine are asked for together when either one is missing, so a user who
            // granted only coarse is asked again.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                needToAsk = true;
            }
            if (needToAsk) {
                // Request code 9875 belongs to the Wifi test; SpeedTest uses 9877 and Probe uses
                // 9876, so onRequestPermissionsResult can tell which entry point asked.
                ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        9875);
            }
        }

        /**
         * Stops (prematurely terminates) any test currently running
         */
        public static void interruptTest() {
            WifiSpeedTestManager.stop();
        }

        /**
         * Set WifiSpeedTest listener
         */
        public static void setOnWifiSpeedTestListener(WifiSpeedTestListener testListener) {
            WifiSpeedTestManager.setListener(testListener);
        }
    }

    /**
     * Start SpeedTest
     */
    public final static class SpeedTest {

        /**
         * Start speed test without a custom test server.
         *
         * @param context Context
         */
        public static void startTest(Context context) {
            // Same as passing a null custom server.
            startTest(context, null);
        }

        /**
         * Start speed test
         *
         * @param context          Context
         * @param customTestServer - Test server, may be null.
         */
        public static void startTest(Context context, Server customTestServer) {
            if (context == null) return;
            // customTestServer may be null and is passed on unchanged.
            SpeedTestManager.start(context.getApplicationContext(), customTestServer);
        }


        /**
         * Requests the best test server; the result is delivered to the callback.
         *
         * @param context  Context
         * @param callback GetBestServer
         */
        public static void getBestServer(Context context, SpeedTestListener.GetBestServer callback) {
            // Both arguments are required; if either is null nothing happens and the callback is
            // never called.
            if (context == null || callback == null) return;
            // Unlike the other entry points, the context is passed as given, not converted to the
            // application context.
            SpeedTestManager.startBestServer(context, callback);
        }


        /**
         * Will get information about test's current progress
         *
         * @param listener SpeedTestListener
         */
        public static void setOnSpeedTestListener(SpeedTestListener listener) {
            SpeedTestManager.setListener(listener);
        }

        /**
         * Sets the callback that receives user info after a test.
         */
        public static void setAfterTestUserInfoListener(SpeedTestListener.AfterTestUserInfo afterTestUserInfo) {
            SpeedTestManager.setUserInfo(afterTestUserInfo);
        }

        /**
         * Checks the location permissions and calls ActivityCompat.requestPermissions if any is missing
         *
         * @param activity Activity
         */
        public static void askPermissions(Activity activity) {
            if (activity == null) return;
            boolean needToAsk = false;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                needToAsk = true;
            }
            if (needToAsk) {
                // Request code 9877 is unique to SpeedTest among the three askPermissions methods.
                ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        9877);
            }
        }

        /**
         * Stops (prematurely terminates) any test currently running
         */
        public static void interruptTest() {
            SpeedTestManager.stop();
        }
    }

    /**
     * Probe schedules the connection and config background jobs
     * and handles remote Firebase messages.
     */
    public final static class Probe {

        /**
         * Returns the Firebase sender id used by the SDK
         *
         * @return String sender id
         */
        public static String getSenderID() {
            // This is the value dispatchMessage compares each incoming message's sender against.
            return ProbeInitializer.getSenderId();
        }

        /**
         * Initializes the connection job, the config job and Hivex.
         *
         * @param context Context
         */
        public static void init(Context context) {
            if (context == null) return;
            Context applicationContext = context.getApplicationContext();

            // Firebase registration and connection job
            ProbeInitializer.initConnectionJob(applicationContext);

            // Config job
            ProbeInitializer.initConfigJob(applicationContext);

            // Hivex positioning
            ProbeInitializer.initHivex(applicationContext);
        }

        /**
         * Runs the config fetch on a background thread.
         *
         * @param context Context
         */
        public static void startConfigTest(Context context) {
            if (context == null) return;
            // Each call starts a new thread, and calls are not serialized, so two fetches can run
            // at once.
            ProbeInitializer.runConfigTestAsync(context.getApplicationContext());
        }

        /**
         * Checks the location permissions and calls ActivityCompat.requestPermissions if any is missing
         *
         * @param activity Activity
         */
        public static void askPermissions(Activity activity) {
            if (activity == null) return;
            boolean needToAsk = false;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                needToAsk = true;
            }
            if (needToAsk) {
                // Request code 9876 is unique to Probe among the three askPermissions methods.
                ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        9876);
            }
        }

        /**
         * Stores in the sdk preferences whether the probe may run network tests in background.
         *
         * @param context Context
         * @param can     boolean Can Probe run network tests in background.
         */
        public static void setBackgroundNetworkTesting(Context context, boolean can) {
            if (context == null) {
                return;
            }
            // Only stores the flag; jobs that are already scheduled are not touched here.
            AppPreferences.getInstance(context.getApplicationContext()).setBackgroundNetworkTests(can);
        }

        /**
         * Passes a Firebase RemoteMessage to the sdk. Messages from other senders are ignored.
         *
         * @param message RemoteMessage
         */
        public static void sendMessage(Context context, RemoteMessage message) {
            if (context == null) return;
            // A null message still reaches dispatchMessage, fails there on getFrom, and is logged
            // rather than thrown.
            ProbeInitializer.dispatchMessage(context.getApplicationContext(), message);
        }
    }
}
