/*
 * Uploads generated data with a chunked HTTP POST on its own thread and counts the bytes sent. A
 * caller reads bytesSent, sets stopped to end the upload, and polls isDone. The body is one random
 * 4096-character block, written again and again until stopped is set or 200 MB have been sent.
 */
package com.bradania.android.sdk.transfer;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

public class UploadThread extends Thread {

    private static SecureRandom random = new SecureRandom();

    private int index;
    private String url;
    private volatile boolean done = false;

    public long bytesSent = 0;
    public volatile Boolean stopped = false;

    public UploadThread(int index, String url) {
        this.index = index;
        this.url = url;
        stopped = false;
    }

    public boolean isDone() {
        return done;
    }

    private String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        String ALPHA_NUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        int ALPHA_NUM_LENGTH = ALPHA_NUM.length();
        // Each character is drawn uniformly from the 62 letters and digits, so the result is pure
        // ASCII.
        for (int i = 0; i < length; i++)
            sb.append(ALPHA_NUM.charAt(random.nextInt(ALPHA_NUM_LENGTH)));
        return sb.toString();
    }

    @Override
    public void run() {
        try {
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            // Chunked mode sends each write as it happens, instead of buffering the whole body to
            // work out a Content-Length.
            connection.setChunkedStreamingMode(4096);
            connection.setRequestProperty("Connection", "close");

            try {
                OutputStream out = connection.getOutputStream();
                String data = randomString(4096);
                // ASCII characters encode to one byte each, so the array holds exactly the 4096
                // bytes written on each pass.
                byte[] byteBuf = data.getBytes();

                bytesSent = 0;

                do {
                    // 200 * 1024 * 1024 = 209,715,200 bytes, reached after 51,200 writes of 4096
                    // bytes. Because this is a do-while, at least one block goes out even if
                    // stopped is already set.
                    if (bytesSent < 200 * 1024 * 1024) { //200 mb
                        out.write(byteBuf, 0, 4096);

                        // Flushing after each block pushes it onto the network at once, so
                        // bytesSent follows what has actually left the buffer.
                        out.flush();
                        bytesSent += 4096;
                    } else break;
                } while (!stopped);
            } catch (Exception ignored) {
            } finally {
                connection.disconnect();
                done = true;
            }
        } catch (Exception ignored) {
        }
    }
}
