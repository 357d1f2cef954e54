package com.bradania.android.sdk.wifispeedtest;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.diagnostics.CommandRunner;
import com.bradania.android.sdk.diagnostics.NetTools;
import com.bradania.android.sdk.ssdp.LocationHelper;
import com.bradania.android.sdk.util.AppPreferences;
import com.bradania.android.sdk.util.CrashReporter;
import com.bradania.android.sdk.util.NetworkUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class WifiSpeedTester implements Runnable {

    private volatile boolean stopRequested = false;
    private Thread workerThread;
    private WifiSpeedTestListener listener;
    private Handler handler;
    private int state;
    private Context appContext;
    private static ArrayList<Double> speeds;

    public void setListener(WifiSpeedTestListener listener) {
        this.listener = listener;
    }

    public void start(Context appContext) {
        this.appContext = appContext.getApplicationContext();

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notifyListener(msg.what, msg.obj);
            }
        };

        // Only start assigns workerThread, so every later call returns here without a new run. The
        // handler above is still replaced on each call.
        if (workerThread != null) {
            return;
        } else {
            stopRequested = false;
            // speeds is static, so it is shared by all instances and cleared on every start that
            // launches a run.
            speeds = new ArrayList<>();
            workerThread = new Thread(this);
            workerThread.start();
        }
    }

    @Override
    public void run() {
        state = 1;
        postMessage(state, true);

        if (!NetworkUtils.isWifiConnected(appContext)) {
            postMessage(5, "No connection");
            return;
        }

        try {

            // Initialize parameters:
            int samples = 3;
            int packetSize = 1024;
            int sizeStep = 1000;
            int startSize = 1000;
            int port = 5000;
            long sampleTimeout = 250L;
            long maxTransferSize = 400000L;
            int threads = 1;

            // Override defaults with parameters derived from the current link speed:
            HashMap<String, Object> customTestParameters = loadTestParameters(appContext);
            for (String k : customTestParameters.keySet()) {
                switch (k) {
                    case "samples":
                        // The map holds boxed values, so each cast must match the stored type.
                        // Both keys filled by loadTestParameters hold Integer. A mismatched type
                        // throws ClassCastException and ends in the outer catch as code 5.
                        samples = (int) customTestParameters.get(k);
                        break;

                    case "packetSize":
                        packetSize = (int) customTestParameters.get(k);
                        break;

                    case "sizeStep":
                        sizeStep = (int) customTestParameters.get(k);
                        break;

                    case "startSize":
                        startSize = (int) customTestParameters.get(k);
                        break;

                    case "port":
                        port = (int) customTestParameters.get(k);
                        break;

                    case "sampleTimeout":
                        sampleTimeout = (long) customTestParameters.get(k);
                        break;

                    case "maxTransferSize":
                        maxTransferSize = (long) customTestParameters.get(k);
                        break;

                    case "threads":
                        threads = (int) customTestParameters.get(k);
                        break;
                }
            }

            /** Each thread, per sample:
             * - Sends growing batches of UDP packets until a batch takes longer than sampleTimeout;
             * - Records the speed of that batch; the thread result is the average of its samples.
             */

            List<Thread> workers = new ArrayList<>();

            for (int i = 0; i < threads; i++) {
                Thread t = createWorkerThread(appContext, sizeStep, packetSize, startSize, samples, port, sampleTimeout, maxTransferSize, i);
                workers.add(t);
                t.start();
            }

            for (int i = 0; i < threads; i++) {
                workers.get(i).join();
            }

            // This also happens when every worker failed before adding its average.
            if (speeds.isEmpty()) {
                postMessage(5, "Test finished with empty result");
                return;
            }

            Double avgSpeed = 0d;
            for (Double s : speeds) {
                avgSpeed += s;
            }
            avgSpeed /= speeds.size();

            WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int frequency = -1;
            // WifiInfo.getFrequency exists only from API 21, so older devices report -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                frequency = wifiInfo.getFrequency();
            }
            int rssi = wifiInfo.getRssi();

            WifiSpeedTestResult result = new WifiSpeedTestResult(frequency, rssi, avgSpeed);
            postMessage(3, result);
            // The upload runs on this worker thread and blocks it through the location wait and
            // all retries.
            uploadResult(appContext, result, 0);

        } catch (Throwable e) {
            // Any failure in setup, joining or reading Wi-Fi info is reported as code 5 and
            // logged.
            postMessage(5, e.getMessage());
            CrashReporter.log(new Exception(e), appContext);
        }
    }

    private Thread createWorkerThread(final Context context,
                                      final int sizeStep,
                                      final int packetSize,
                                      final int startSize,
                                      final int samples,
                                      final int port,
                                      final long sampleTimeout,
                                      final long maxTransferSize,
                                      int threadId) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    DhcpInfo dhcp = wifiManager.getDhcpInfo();
                    int gateway = dhcp.gateway;
                    byte[] quads = new byte[4];
                    // DhcpInfo holds the IPv4 address with its first octet in the lowest byte, so
                    // the bytes are unpacked low to high.
                    quads[0] = (byte) (gateway & 0xFF);
                    quads[1] = (byte) ((gateway >> 8) & 0xFF);
                    quads[2] = (byte) ((gateway >> 16) & 0xFF);
                    quads[3] = (byte) ((gateway >> 24) & 0xFF);
                    InetAddress ip = null;
                    try {
                        ip = InetAddress.getByAddress(quads);
                    } catch (UnknownHostException e) {
                        postMessage(5, e.getMessage());
                        return;
                    }

                    ArrayList<Double> threadSpeeds = new ArrayList<>();
                    int appUid = android.os.Process.myUid();
                    int currentSize = startSize;
                    byte[] buffer = new byte[packetSize];
                    Random rand = new Random();
                    rand.nextBytes(buffer);

                    DatagramSocket socket = null;
                    try {
                        socket = new DatagramSocket();
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length, ip, port);
                        socket.setBroadcast(true);

                        for (int s = 0; s < samples; s++) {
                            // The batch size i counts packets, not bytes, so maxTransferSize caps
                            // the packet count. Batches grow by sizeStep until one takes longer
                            // than sampleTimeout. Each later sample starts at the size that last
                            // crossed it. If no batch crosses it before the cap, that sample
                            // records nothing.
                            for (int i = currentSize; i < maxTransferSize; i += sizeStep) {

                                long startTime = SystemClock.elapsedRealtime();
                                long rxtxStarted = TrafficStats.getUidRxBytes(appUid) + TrafficStats.getUidTxBytes(appUid);
                                for (int p = 0; p < i; p++) {
                                    socket.send(packet);
                                    // The stop flag is read after every send. A stopped thread
                                    // returns without adding to speeds, but join below still
                                    // completes. If every thread stops, the run ends with the
                                    // empty-result error.
                                    if (stopRequested) {
                                        postMessage(4, "WifiSpeedTest thread ("+Thread.currentThread().getId()+") stopped!");
                                        return;
                                    }
                                }
                                long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                                long rxtxFinished = TrafficStats.getUidRxBytes(appUid) + TrafficStats.getUidTxBytes(appUid);

                                // Bytes are turned into kilobits and divided by milliseconds,
                                // which gives Mbit/s: 2,000,000 bytes in 320 ms is 16,000 kbit /
                                // 320 = 50 Mbit/s. The byte count is every byte this app's UID
                                // sent or received during the batch, not only these packets.
                                double batchSpeed = ((rxtxFinished - rxtxStarted) * 8d / 1000d) / elapsedTime;

                                if (elapsedTime > sampleTimeout) {

                                    postMessage(2, batchSpeed);
                                    threadSpeeds.add(batchSpeed);
                                    currentSize = i;
                                    break;
                                }

                            }
                        }
                    } catch (Exception e) {
                        postMessage(5, e.getMessage());
                        CrashReporter.log(e, context);
                    } finally {
                        // The socket is closed on every exit from the send loop, including a
                        // return after stop.
                        if (socket != null) socket.close();
                    }

                    //Average speeds
                    Double avgSpeed = 0d;
                    for (Double s : threadSpeeds) {
                        avgSpeed += s;
                    }
                    // The average of this thread's samples is rounded to two decimals before it
                    // joins the shared list.
                    avgSpeed /= threadSpeeds.size();
                    // Several worker threads add to the shared list
                    synchronized (speeds) {
                        speeds.add(NetworkUtils.round(avgSpeed, 2));
                    }
                } catch (Throwable e) {
                    postMessage(5, e.getMessage());
                    CrashReporter.log(new Exception(e), context);
                }
            }
        });
    }

    private HashMap<String, Object> loadTestParameters(Context context) {
        HashMap<String, Object> result = new HashMap<>();

        try {
            Integer currentLinkSpeedMbps = NetTools.getWifiLinkSpeed(context);
            // With no known or a zero link speed the map stays empty, and every default in run()
            // applies.
            if (currentLinkSpeedMbps == null || currentLinkSpeedMbps == 0) {
                return result;
            }

            int packetSizeMultiplier = 80;
            int packetSize = currentLinkSpeedMbps * packetSizeMultiplier;
            // 65507 is the largest UDP payload over IPv4 (65535 minus the 8-byte UDP and 20-byte
            // IP headers). At 300 Mbps the size is 24000 bytes; at 1000 Mbps, 80000 is cut to
            // 65507.
            if (packetSize > 65507) packetSize = 65507;
            result.put("packetSize", packetSize);

            float threadsMultiplier = 0.02f;
            // One thread per 50 Mbps, clamped to 1..10: 24 Mbps rounds to 0 and becomes 1, 300
            // gives 6, and 600 gives 12, cut to 10.
            int threads = Math.round(currentLinkSpeedMbps * threadsMultiplier);
            if (threads <= 0) threads = 1;
            if (threads > 10) threads = 10;
            result.put("threads", threads);

        } catch (Exception e) {
            CrashReporter.log(e, context);
        }

        return result;
    }

    private void postMessage(int messageCode, Object messageObject) {
        Message msg = new Message();
        msg.what = messageCode;
        msg.obj = messageObject;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    public void stop() {
        stopRequested = true;
    }

    public static void uploadResult(Context context, WifiSpeedTestResult result, int retry) {
        HttpURLConnection connection = null;
        int responseCode = -1;

        try {
            LocationHelper locationHelper = new LocationHelper(context);
            locationHelper.start(context);

            Location location = null;
            int locAttempts = 0;
            // The loop sleeps one second after every read, even one that finds a location. It
            // waits between 1 and 8 seconds.
            do {
                location = locationHelper.getLastLocation();
                NetworkUtils.sleep(1000L);
                locAttempts++;
            } while (location == null && locAttempts < 8);

            URL url = new URL("https://logs.example/logw");
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // A chunk length of 0 lets the connection pick its default chunk size, so the body
            // length need not be known in advance.
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            String osVersion = Build.VERSION.RELEASE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                osVersion += "-" + Build.VERSION.SECURITY_PATCH;
            }

            // Get address
            String country = null;
            String city = null;
            try {
                if (location != null) {
                    // Locale.US fixes the language of the returned locality names whatever the
                    // device locale is.
                    Geocoder geocoder = new Geocoder(context, Locale.US);
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {

                        // Get country
                        country = addresses.get(0).getCountryCode();

                        // Only a code of one or two characters that is not all digits is kept. A
                        // null code throws here and is caught below. In that case country stays
                        // null, city is never read, and the network country fallback applies.
                        if (country.isEmpty() || country.length() > 2 || TextUtils.isDigitsOnly(country)) {
                            country = null;
                        }

                        // Get city
                        city = addresses.get(0).getLocality();
                        if (city != null && !city.isEmpty()) {
                            city = NetworkUtils.escapeUnicode(city);
                        }
                    }
                }
            } catch (NullPointerException e) {
                CrashReporter.log(e, context);
            } catch (IOException e) {
                CrashReporter.log(e, context);
            }

            // Fall back to the network country if none was found
            try {
                if (country == null) {
                    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        country = tm.getNetworkCountryIso();
                    }
                }
            } catch (Exception e) {
                CrashReporter.log(e, context);
            }

            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            String packageName = context.getPackageName();
            String activeConnection = NetworkUtils.getNetworkTypeName(context);
            String bssid = NetTools.getWifiBssid(context);
            Integer wifiLinkSpeed = NetTools.getWifiLinkSpeed(context);

            JSONObject root = new JSONObject();
            if (location != null) {
                root.put("Lat", location.getLatitude());
                root.put("Lon", location.getLongitude());
                root.put("Acc", location.getAccuracy());
                root.put("Provider", location.getProvider());
            }
            if (country != null && !country.isEmpty()) {
                root.put("CountryCode", country);
            }
            if (city != null && !city.isEmpty()) {
                root.put("CityName", city);
            }
            if (osVersion != null && !osVersion.isEmpty()) {
                root.put("OS", osVersion);
            }
            if (wifiLinkSpeed != null) {
                root.put("LinkSpeed", wifiLinkSpeed);
            }
            if (bssid != null && !bssid.isEmpty()) {
                root.put("BSSID", bssid);
            }
            root.put("ActiveConnection", activeConnection);
            root.put("DeviceInfo", deviceInfo);
            root.put("PackageName", packageName);
            root.put("TestResult", result.toString());
            root.put("UniqueID", AppPreferences.getInstance(context).getUniqueId());
            root.put("Version", "4.2.16|" + CommandRunner.getAppVersionName(context));
            root.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            root.put("Retry", String.valueOf(retry));

            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            os.write(root.toString().replace("\\\\u", "\\u").getBytes(StandardCharsets.UTF_8)); // undo the doubled backslash before \\u sequences
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();
            connection.getResponseMessage();

        } catch (Exception e) {
            CrashReporter.log(e, context);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // responseCode stays -1 when any step above throws, so failures and non-200 replies both
        // retry. There are at most three retries, four attempts in all, and each one repeats the
        // location wait.
        if (responseCode != 200) {
            if (retry < 3) {
                // When offline, the wait is 10, 20, then 40 seconds, polled each second and cut
                // short once a network returns. When online, the pause is always one second.
                double pauseTime = Math.pow(2, retry);
                if (!NetworkUtils.isNetworkConnected(context)) {
                    pauseTime *= 10;
                    for (int i = 0; i < pauseTime; i++) {
                        if (NetworkUtils.isNetworkConnected(context)) {
                            break;
                        }
                        NetworkUtils.sleep(1000);
                    }
                } else {
                    NetworkUtils.sleep(1000);
                }
                uploadResult(context, result, retry + 1);
            }
        }
    }

    private void notifyListener(int message, Object data) {
        try {
            if (listener == null) {
                return;
            }

            double speed;
            String errorMessage;
            WifiSpeedTestResult result;
            // Codes: 1 started, 2 progress in Mbit/s, 3 finished with a result, 4 interrupted by
            // stop, 5 fatal error with a message.
            switch (message) {

                case 1:
                    listener.onTestStarted();
                    break;

                case 2:
                    speed = (double) data;
                    speed = NetworkUtils.round(speed, 2);
                    listener.onTestProgress(speed);
                    break;

                case 3:
                    result = (WifiSpeedTestResult) data;
                    listener.onTestFinished(result);
                    break;

                case 4:
                    errorMessage = String.valueOf(data);
                    listener.onTestInterrupted(errorMessage);
                    break;

                case 5:
                    errorMessage = String.valueOf(data);
                    listener.onTestFatalError(errorMessage);
                    break;

                default:
                    break;
            }
        } catch (Throwable e) {
            // Exceptions thrown by the listener, including a cast of a wrong payload type, are
            // logged and never reach the caller's looper.
            CrashReporter.log(new Exception(e), appContext);
        }
    }
}
