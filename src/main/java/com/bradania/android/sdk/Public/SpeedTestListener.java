/*
 * Receives the events of one speed test: start, best-server lookup, ping, download and upload with
 * percent progress and speed, then a final result, an interruption or a fatal error. The nested
 * interfaces are separate single-method callbacks for the best-server lookup and for key/value
 * user info.
 */
package com.bradania.android.sdk.Public;

public interface SpeedTestListener {

    interface GetBestServer {
        void getBestServerCallback(Server server);
    }

    interface AfterTestUserInfo {
        void getUserInfoCallback(String key, String value);
    }

    void onTestStarted();

    void onFindingBestServerStarted();

    void onFetchServerFailed();

    void onPingStarted();

    void onPingFinished(int median_ping_ms);

    void onDownloadTestStarted();

    void onDownloadTestProgress(int progressPercent, double currentSpeed);

    void onDownloadTestFinished(double mbitsPerSec);

    void onUploadTestStarted();

    void onUploadTestProgress(int progressPercent, double currentSpeed);

    void onUploadTestFinished(double mbitsPerSec);

    void onTestFinished(SpeedTestResult result);

    void onTestInterrupted(String cause);

    void onTestFatalError(String cause);

}
