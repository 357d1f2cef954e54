/*
 * Downloads a URL with an HTTP GET on its own thread, reading and discarding the body while
 * counting the bytes. Another thread reads bytesTransferred, sets stopped to end the read loop
 * early, and polls isDone.
 */
package com.bradania.android.sdk.transfer;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {

    private int index = 0;
    private String url = "";
    /**
     * Set only in the finally block, after the connection has been closed.
     */
    private volatile boolean done = false;

    public long bytesTransferred = 0;
    public volatile Boolean stopped = false;

    public DownloadThread(int index, String url) {
        this.index = index;
        this.url = url;
        stopped = false;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public void run() {
        try {
            URL u = new URL(url);
            // instrument wraps the connection for Firebase Performance monitoring and returns a
            // URLConnection, so the cast needs an http or https URL.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "close");

            try {
                InputStream in = connection.getInputStream();
                byte[] byteBuf = new byte[4096];
                int numRead;
                // Reset before reading, so the count covers only this connection's body.
                bytesTransferred = 0;
                while ((numRead = in.read(byteBuf)) != -1) {
                    bytesTransferred += numRead;
                    // stopped is checked only after a read returns, so a stop can wait up to the
                    // 5000 ms read timeout.
                    if (stopped) {
                        break;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                connection.disconnect();
                done = true;
            }
        } catch (Exception ignored) {
        }
    }
}
