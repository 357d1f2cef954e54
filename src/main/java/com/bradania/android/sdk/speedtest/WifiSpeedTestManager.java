/*
 * Starts and stops a Wi-Fi speed test using the same single-runner pattern as the speed test
 * manager, gated on the video permission flag. The listener is static and shared, must be set
 * before start, and is handed to each new WifiSpeedTester.
 */
package com.bradania.android.sdk.speedtest;

import android.content.Context;
import android.util.Log;

import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.wifispeedtest.WifiSpeedTester;
import com.bradania.android.sdk.util.CrashReporter;

public class WifiSpeedTestManager {
    /**
     * This field is package-private, so classes in this package can read or replace it without
     * calling setListener.
     */
    static WifiSpeedTestListener listener = null;
    private static WifiSpeedTester currentTest = null;

    public static void start(Context context){
        try {
            PermissionChecker.Permissions permissions = PermissionChecker.getPermissions(context);
            // Gates on getCanVideo rather than getCanWifiTest, so only apps granted video can run
            // this test.
            if (permissions.getCanVideo()) {

                if (listener != null && context != null) {
                    if (currentTest != null) {
                        // Stops the current tester before replacing it; the old reference is then
                        // dropped.
                        stop();
                    }
                    currentTest = new WifiSpeedTester();
                    currentTest.setListener(listener);
                     currentTest.start(context);
                } else {
                    Log.e("BRADANIA_SDK_LOG", "Can't start WifiSpeedtest without WifiSpeedTestListener. Please, override WifiSpeedTestListener before.");
                }
            } else {
                Log.d("BRADANIA_SDK_LOG", "WifiSpeedTest - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
            }
        }catch (Throwable e){
            // Failures are reported along with the context and are not rethrown.
            CrashReporter.log(new Exception(e), context);
        }
    }

    public static void stop(){
        if(currentTest!=null) currentTest.stop();
    }

    /**
     * To run SpeedTest set observer {@link WifiSpeedTestListener}
     * Use {@link #start(Context)} after it.
     * @param listener should be set before {@link #start(Context)}
     */
    public static void setListener(WifiSpeedTestListener listener){
        WifiSpeedTestManager.listener = listener;

        // A running tester is rebound so its later results reach the new listener.
        if(currentTest!=null) currentTest.setListener(WifiSpeedTestManager.listener);
    }
}
