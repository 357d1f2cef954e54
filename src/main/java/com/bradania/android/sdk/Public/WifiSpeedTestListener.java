package com.bradania.android.sdk.Public;

/**
 * Callbacks for Wifi speed tests started through BradaniaSDK.
 */
public interface WifiSpeedTestListener{
    void onTestStarted();
    void onTestProgress(double currentSpeed);
    void onTestFinished(WifiSpeedTestResult result);
    void onTestInterrupted(String cause);
    void onTestFatalError(String cause);
}
