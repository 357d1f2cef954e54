/*
 * Runs one speed test at a time against a given server, or asks for the best server, after
 * checking that the host app has the servers permission. The listener set with setListener is kept
 * in static state shared by all callers and is handed to each new SpeedTestRunner, so setListener
 * must be called before start. User info is only stored and returned.
 */
package com.bradania.android.sdk.speedtest;

import android.content.Context;
import android.util.Log;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.network.SpeedTestRunner;
import com.bradania.android.sdk.util.CrashReporter;

public final class SpeedTestManager {


    private static SpeedTestListener listener = null;
    private static SpeedTestListener.AfterTestUserInfo userInfo = null;
    /**
     * Holds the runner most recently started: start replaces it and stop acts on it. It is not
     * cleared after stop.
     */
    private static SpeedTestRunner currentTest = null;


    public static void start(Context context, Server server){
        try{
            PermissionChecker.Permissions permissions = PermissionChecker.getPermissions(context);

            if(!permissions.getCanServers()) {
                Log.d("BRADANIA_SDK_LOG", "SpeedTest - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
                return;
            }

            if(listener != null && context != null) {
                // Stops the previous runner before creating a new one, so this manager never runs
                // two tests at once.
                if (currentTest != null)
                    stop();
                currentTest = new SpeedTestRunner(server);
                currentTest.setListener(listener);
                currentTest.start(context);
            }else {
                Log.e("BRADANIA_SDK_LOG", "Can't start Speedtest without SpeedTestListener. Please, override SpeedTestListener before.");
            }
        }catch (Throwable e){
            // Any failure, including one from the permission check, is wrapped and reported
            // instead of being thrown to the caller.
            CrashReporter.log(new Exception(e), context);
        }
    }

    /**
     * Needs no listener. Unlike start, it has no try/catch, so exceptions from the permission
     * check or the server search reach the caller.
     */
    public static void startBestServer(Context context, SpeedTestListener.GetBestServer serverListener){
        PermissionChecker.Permissions permissions = PermissionChecker.getPermissions(context);
        if(permissions.getCanServers()) {
            SpeedTestRunner.findBestServer(context, serverListener);
        } else {
            Log.d("BRADANIA_SDK_LOG", "SpeedTest - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
        }
    }

    public static void stop(){
        if(currentTest!=null) currentTest.stop();
    }

    /**
     * To run SpeedTest set observer {@link SpeedTestListener}
     * Use {@link #start(Context, Server server)} after it.
     * @param listener should be set before {@link #start(Context, Server server)}
     */
    public static void setListener(SpeedTestListener listener){
        SpeedTestManager.listener = listener;
        // Also rebinds a runner already in progress, so its later results go to the new listener.
        if(currentTest!=null) currentTest.setListener(SpeedTestManager.listener);
    }

    public static void setUserInfo(SpeedTestListener.AfterTestUserInfo userInfo){
        SpeedTestManager.userInfo = userInfo;
    }

    public static SpeedTestListener.AfterTestUserInfo getUserInfo() {
        return userInfo;
    }
}
