package com.bradania.android.sdk.network;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.api.model.ResultCallback;
import com.bradania.android.sdk.diagnostics.CommandRunner;
import com.bradania.android.sdk.diagnostics.NetTools;
import com.bradania.android.sdk.ssdp.LocationHelper;
import com.bradania.android.sdk.transfer.DownloadThread;
import com.bradania.android.sdk.transfer.UploadThread;
import com.bradania.android.sdk.util.AppPreferences;
import com.bradania.android.sdk.util.CrashReporter;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.Pinger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Runs one speed test on its own worker thread: best-server lookup when no server was given, then
 * ping, download and upload. Each stage is reported to the listener on the main thread as a
 * numbered status (1 to 14) that dispatchMessage maps to a callback.
 */
public class SpeedTestRunner implements Runnable
{
    /**
     * The duration of downloading test (in milliseconds).
     */
    private int downloadDurationMs = 8000;

    /**
     * The duration of uploading test (in milliseconds).
     */
    private int uploadDurationMs = 8000;

    private final int retryLimit = 3;
    private final int retryCount = 3;

    /**
     * The download stats sample interval.
     */
    private final int downloadSampleIntervalMs = downloadDurationMs / 100;

    /**
     * The upload stats sample interval.
     */
    private final int uploadSampleIntervalMs = uploadDurationMs / 100;

    private Server server;
    private SpeedTestListener listener;
    private Thread worker;
    private Handler handler;
    private volatile boolean stopped = false;
	private boolean threadsBoosted = false;

    private int stage;
    private int progressPercent;
    private double pingMs;
    private double downloadMbps;
    private double uploadMbps;
    private long startTime;
    private long endTime;
    private double latitude;
    private double longitude;
    private double accuracy;

    private Context context;

    public SpeedTestRunner()
    {
        this.server = null;
        this.worker = null;
        this.stage = 0;
    }
	
	public SpeedTestRunner(Server server)
    {
        this.server = server;
        this.worker = null;
        this.stage = 0;
    }

    public void setListener(SpeedTestListener listener)
    {
        this.listener = listener;
    }

    /**
     * The application context is kept rather than ctx, so the runner does not hold on to the
     * caller's context.
     */
    public void start(Context ctx)
    {
        this.context = ctx.getApplicationContext();

        // The handler is replaced on every call, even when a worker is already running, so later
        // messages go through the newest handler.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage)
            {
                SpeedTestRunner.this.dispatchMessage(inputMessage.what, inputMessage.obj);
            }
        };

        // A second start while a run is active only swaps the handler; it never starts a second
        // worker.
        if (worker != null) return;

        stopped = false;

        stage = 1; // Test started
        // The handler belongs to the main looper, so onTestStarted arrives after start returns,
        // not inside it.
        postMessage(stage, true);

        progressPercent = 0;
        pingMs = 0.0;
        downloadMbps = 0.0;
        uploadMbps = 0.0;

        startTime = 0L;
        endTime = 0L;
        latitude = 0.0;
        longitude = 0.0;
        accuracy = 0.0;

        // All result fields are reset before the worker starts, so a reused runner never reports
        // values from the previous run.
        worker = new Thread(this);
        worker.start();
    }

    public void stop()
    {
        stopped = true;
        // Clearing the listener makes dispatchMessage drop every later message. The worker notices
        // the flag only at its next check.
        listener = null;
    }

    /**
     * Looks up a server on a background thread and calls the callback on the main thread. On error
     * the message carries no object, so the callback receives null.
     */
    public static void findBestServer(Context context, final SpeedTestListener.GetBestServer callback)
    {
        Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message inputMessage)
            {
                callback.getBestServerCallback((Server) inputMessage.obj);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                RequestManager.getServers(context, new ResultCallback() {
                    @Override
                    public void onResult(Object response)
                    {
                        Message msg = new Message();
                        msg.obj = response;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResult(String error)
                    {
                        Message msg = new Message();
                        handler.sendMessage(msg);
                    }
                }, false);
            }
        }).start();
    }

    @Override
    public void run()
    {
        try
        {
            stage = 13; // Find best server
            postMessage(stage, true);
			
			// With no server given, one is fetched. The field is read right after getServers
			// returns, so only a result delivered before that return is used.
			if (this.server == null)
			{
				RequestManager.getServers(this.context, new ResultCallback()
				{
					@Override
					public void onResult(Object response)
					{
						server = (Server) response;

						if (server == null)
						{
							// Status 12 reaches the listener as onFetchServerFailed; the text is
							// not passed on.
							postMessage(12, "Success request but null server");
						}
					}

					@Override
					public void onResult(String error)
					{
						postMessage(12, error);
					}
				}, false);

				if (this.server == null)
                {
                    worker = null;
                    return;
                }
			}

            startTime = System.currentTimeMillis();

            // testPing returns false when stop was called before pinging or the connection
            // dropped during the ping.
            if (!testPing()) 
            {
                worker = null;
                return;
            }

            NetworkUtils.sleep(500);

            // On GPRS or EDGE one transfer thread is used, otherwise three. Each test adds one
            // spare thread on top.
            int downloadThreads = NetworkUtils.isGprsOrEdge(this.context) ? 1 : 3;

            if (!testDownload(downloadThreads))
            {
                worker = null;
                return;
            }

            NetworkUtils.sleep(500);

            int uploadThreads = NetworkUtils.isGprsOrEdge(this.context) ? 1 : 3;

            if (!testUpload(uploadThreads))
            {
                worker = null;
                return;
            }
			
			NetworkUtils.sleep(500);
			
			endTime = System.currentTimeMillis();
			
			stage = 8; // Test finished
			postMessage(stage, true);
			
			updateLocation();
			
			worker = null;
        }
        catch (Throwable t)
        {
            CrashReporter.log(new Exception(t), context);
            postMessage(14, t.getMessage());
            worker = null;
        }
    }
    
    protected boolean testPing()
    {
        try
        {
            stage = 2; // Ping started
            postMessage(stage, true);

            // The stop flag is checked after the "ping started" message, so a stopped run still
            // reports that stage.
            if (stopped) {
                return false;
            }

            pingMs = Pinger.ping(server.Domain, 5, 3, 0.5);

            // If the connection drops during the ping, status 9 is posted and the test ends.
            if (NetworkUtils.isNetworkConnected(context))
            {
                stage = 3; // Ping finished
                postMessage(stage, pingMs);
            }
            else
            {
                stage = 9; // Test interrupted
                postMessage(stage, "No connection. PING stage");
                return false;
            }
        }
        catch (Exception e)
        {
            CrashReporter.log(e, context);
        }

        return true;
    }

    protected boolean testDownload(int downloadThreads)
    {
        stage = 4; // Download test started
        postMessage(stage, true);

		threadsBoosted = false;
		
        // The last slot is the spare thread. It is excluded from byte counts and from the
        // completion check until it is started.
        DownloadThread[] threads = new DownloadThread[downloadThreads + 1];

        // initialize download threads
        for (int i = 0; i < threads.length; i++)
        {
            String file = UUID.randomUUID().toString();
            threads[i] = new DownloadThread(i, server.Scheme + "://" + server.Domain + server.DownloadFolderPath + "image31" + "?getId=" + file);
        }

        // start download threads, the last one is held back as a spare
        for (int i = 0; i < threads.length - 1; i++)
        {
            threads[i].start();
        }

        long startTimestamp = System.currentTimeMillis();
		List<Integer> speedList = new ArrayList<>();
        long previousTimestamp = startTimestamp;
        long previousBytes = 0;
        double speed = 0.0;

        // leaving this block by break means the test completed
        measurement:
        {
            try
            {
                while (NetworkUtils.isNetworkConnected(context) && !stopped)
                {
                    // The sample interval is fixed at construction: 8000 / 100 = 80 ms.
                    NetworkUtils.sleep(downloadSampleIntervalMs);

                    long currentTimestamp = System.currentTimeMillis();

                    boolean allOfThemCompleted = true;
                    long sumOfBytes = 0;
                    // Before the boost only the first threads.length - 1 threads count. The
                    // spare's bytes are added only after it starts.
                    int activeThreads = threads.length;

                    // one thread is a spare one, it runs if others do not provide enough speed
                    if (!threadsBoosted)
                    {
                        activeThreads--;
                    }

                    for (int i = 0; i < activeThreads; i++)
                    {
                        allOfThemCompleted = allOfThemCompleted && threads[i].isDone();
                        sumOfBytes += threads[i].bytesTransferred;
                    }

                    long downloadTotalTime = currentTimestamp - startTimestamp;
                    // Bytes * 8 / ms gives kbit/s. For example, 1,000,000 bytes in 800 ms gives
                    // 10,000 kbit/s, which is 10 Mbps after the /1000 below.
                    long totalSpeed = sumOfBytes * 8 / downloadTotalTime;
                    // The bit rate of the last interval alone. The mean of these samples is
                    // compared with the whole-run average.
                    speedList.add((int) ((sumOfBytes - previousBytes) * 8 / (currentTimestamp - previousTimestamp)));
                    long sum = 0;
                    for (int i = 0; i < speedList.size(); i++)
                    {
                        sum += speedList.get(i);
                    }
                    long samplesAverageSpeed = sum / speedList.size();

                    // The larger of the two estimates is used, so a slow start does not hold the
                    // result down once the rate rises.
                    speed = (totalSpeed > samplesAverageSpeed ? totalSpeed : samplesAverageSpeed) / 1000.0; // to Mbps

                    // The boost happens at most once per test. threadsBoosted is reset at the
                    // start of each test.
                    if (speed > 150.0 && !threadsBoosted)
                    {
                        // start the spare thread to speed up the connection
                        threadsBoosted = true;

                        threads[threads.length - 1].start();
                    }

                    // Progress is time based. For example, 4000 ms * 100 / 8000 = 50. Once the
                    // test runs over its time, the value can go past 100.
                    progressPercent = (int) (downloadTotalTime * 100 / downloadDurationMs);
                    // Only the progress value is smoothed. The final result below uses the raw
                    // speed.
                    downloadMbps = smoothSpeed(downloadMbps, speed);

                    postMessage(10, new Double[]{(double) progressPercent, downloadMbps});

                    previousTimestamp = currentTimestamp;
                    previousBytes = sumOfBytes;

                    // The test ends at the time limit, or earlier once every counted thread is
                    // done.
                    if ((downloadTotalTime >= downloadDurationMs) || allOfThemCompleted)
                    {
                        break measurement;
                    }
                }

                // Reached only when the loop condition fails, meaning the connection dropped or
                // stop was called. The test then counts as interrupted.
                for (int i = 0; i < threads.length; i++)
                {
                    threads[i].stopped = true;
                }

                stage = 9; // Test interrupted
                postMessage(stage, "No connection or 'stop threads' action. DOWNLOAD stage");

                return false;
            }
            catch (Exception e)
            {
                // An exception leaves the labelled block the same way as a break, so the test is
                // reported as finished with the last speed.
                CrashReporter.log(e, context);
            }
        }

        // Every thread is flagged, including a spare that was never started.
        for (int i = 0; i < threads.length; i++)
        {
            threads[i].stopped = true;
        }

        progressPercent = 100;
        downloadMbps = speed;
		stage = 5; // Download test finished with result
        postMessage(stage, downloadMbps);

        NetworkUtils.sleep(500);

        return true;
    }

    /**
     * Same flow as testDownload, counting bytesSent instead of bytesTransferred and posting
     * statuses 6, 11 and 7.
     */
    protected boolean testUpload(int uploadThreads)
    {
        stage = 6; // Upload test started
        postMessage(stage, true);

		threadsBoosted = false;
		
        UploadThread[] threads = new UploadThread[uploadThreads + 1];

        // initialize upload threads
        for (int i = 0; i < threads.length; i++)
        {
            String file = UUID.randomUUID().toString();
            threads[i] = new UploadThread(i, server.Scheme + "://" + server.Domain + server.UploadFolderPath + "upload" + "." + server.Script + "?getId=" + file);
        }

        // start upload threads, the last one is held back as a spare
        for (int i = 0; i < threads.length - 1; i++)
        {
            threads[i].start();
        }

        long startTimestamp = System.currentTimeMillis();
		List<Integer> speedList = new ArrayList<>();
        long previousTimestamp = startTimestamp;
        long previousBytes = 0;
        double speed = 0.0;

        // leaving this block by break means the test completed
        measurement:
        {
            try
            {
                while (NetworkUtils.isNetworkConnected(context) && !stopped)
                {
                    // Fixed at construction: 8000 / 100 = 80 ms.
                    NetworkUtils.sleep(uploadSampleIntervalMs);

                    long currentTimestamp = System.currentTimeMillis();

                    boolean allOfThemCompleted = true;
                    long sumOfBytes = 0;
                    int activeThreads = threads.length;

                    // one thread is a spare one, it runs if others do not provide enough speed
                    if (!threadsBoosted)
                    {
                        activeThreads--;
                    }

                    for (int i = 0; i < activeThreads; i++)
                    {
                        allOfThemCompleted = allOfThemCompleted && threads[i].isDone();
                        sumOfBytes += threads[i].bytesSent;
                    }

                    long uploadTotalTime = currentTimestamp - startTimestamp;
                    // Bytes * 8 / ms gives kbit/s. It becomes Mbps after the /1000 below.
                    long totalSpeed = sumOfBytes * 8 / uploadTotalTime;
                    speedList.add((int) ((sumOfBytes - previousBytes) * 8 / (currentTimestamp - previousTimestamp)));
                    long sum = 0;
                    for (int i = 0; i < speedList.size(); i++)
                    {
                        sum += speedList.get(i);
                    }
                    long samplesAverageSpeed = sum / speedList.size();

                    speed = (totalSpeed > samplesAverageSpeed ? totalSpeed : samplesAverageSpeed) / 1000.0; // to Mbps

                    if (speed > 150.0 && !threadsBoosted)
                    {
                        // start the spare thread to speed up the connection
                        threadsBoosted = true;

                        threads[threads.length - 1].start();
                    }

                    progressPercent = (int) (uploadTotalTime * 100 / uploadDurationMs);
                    // Only the progress value is smoothed. The final result uses the raw speed.
                    uploadMbps = smoothSpeed(uploadMbps, speed);
                    
                    postMessage(11, new Double[]{(double) progressPercent, uploadMbps});

                    previousTimestamp = currentTimestamp;
                    previousBytes = sumOfBytes;

                    if ((uploadTotalTime >= uploadDurationMs) || allOfThemCompleted)
                    {
                        break measurement;
                    }
                }

                for (int i = 0; i < threads.length; i++)
                {
                    threads[i].stopped = true;
                }

                stage = 9; // Test interrupted
                postMessage(stage, "No connection or 'stop threads' action. UPLOAD stage");

                // Reached only when the connection dropped or stop was called.
                return false;
            }
            catch (Exception e)
            {
                // As in download, an exception is treated as a completed test.
                CrashReporter.log(e, context);
            }
        }

        for (int i = 0; i < threads.length; i++)
        {
            threads[i].stopped = true;
        }
		
		progressPercent = 100;
        uploadMbps = speed;
		
		stage = 7; // Upload test finished with result
        postMessage(stage, uploadMbps);

        NetworkUtils.sleep(500);

        return true;
    }

    /**
     * Limits each step to ±10% of the previous value. For example, with 10 Mbps before, 20 becomes
     * 11 and 5 becomes 9. A previous value of 0 lets the new value through unchanged.
     */
    private double smoothSpeed(double oldValue, double newValue)
    {
        double result = newValue;

        if (oldValue > 0.0D) 
        {
            if (newValue > oldValue * 1.1D)
                result = oldValue * 1.1D;
            else if (newValue < oldValue * 0.9D)
                result = oldValue * 0.9D;
        }

        return result;
    }

    private void updateLocation()
    {
        try
        {
            final LocationHelper locationHelper = new LocationHelper(context);
            locationHelper.start(context);

            // Polls for a fix up to 6 times, one second apart. A fix with accuracy 0 counts as no
            // fix.
            int i = 0;
            while (i < 6)
            {
                Location location = locationHelper.getLastLocation();

                if (location != null && location.getAccuracy() != 0)
                {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    accuracy = location.getAccuracy();
                    break;
                }

                NetworkUtils.sleep(1000);
                i++;
            }

            // The result is reported even without a fix, with latitude, longitude and accuracy
            // left at 0.
            reportResult();
        }
        catch (Exception e)
        {
            CrashReporter.log(e, context);
        }
    }

    private void reportResult()
    {
        try 
        {
            SpeedTestResult result = new SpeedTestResult.Builder(context)
                .date(new Date())
                .targetServer(server)
                .ping((int)pingMs)
                .downloadSpeed((float)downloadMbps)
                .uploadSpeed((float)uploadMbps)
                .length(endTime - startTime)
                .latitude(latitude)
                .longitude(longitude)
                .accuracy(accuracy)
                .build();

            // Only results the builder marks valid are sent.
            if (result.isValid())
            {
                RequestManager.sendTestResult(context, result, false);
                // sendLog runs on the calling thread. It can block for many seconds through the
                // location wait, the network timeouts and the retry delays.
                sendLog(context, result, 0);
            }
        }
        catch (Exception e) 
        {
            CrashReporter.log(e, context);
        }
    }

    /**
     * Posts one JSON log for a result. Any response other than 200 triggers another attempt, up to
     * retry 3, so there are at most four attempts.
     */
    static void sendLog(Context context, SpeedTestResult speedTestResult, int retry) 
    {
        int responseCode = -1;
        String responseMessage = null;
        HttpURLConnection urlConnection = null;

        try 
        {
            LocationHelper locationHelper = new LocationHelper(context);
            locationHelper.start(context);
            Location lastLocation;
            int i = 0;
            // The loop sleeps at least once, even when a location is already available, and waits
            // at most 8 seconds.
            do {
                lastLocation = locationHelper.getLastLocation();
                NetworkUtils.sleep(1000L);
                i++;
            } while (lastLocation == null && i < 8);

            URL url = new URL("https://telemetry.example/logs");
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // 0 asks for the default chunk size, so the body is streamed without a known length.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);

            String os = Build.VERSION.RELEASE;

            // SECURITY_PATCH exists only from API 23 (M).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
            {
                os += "-" + Build.VERSION.SECURITY_PATCH;
            }

            String countryCode = null;
            String cityName = null;

            try 
            {
                if (lastLocation != null) 
                {
                    Geocoder geocoder = new Geocoder(context, Locale.US);
                    List<Address> addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty())
                    {
                        countryCode = addresses.get(0).getCountryCode();
                        // A null country code throws here. The NullPointerException catch below
                        // handles it, and the telephony fallback is then used.
                        if (!countryCode.isEmpty())
                        {
                            // A code is kept only if it is non-empty, at most two characters long
                            // and not all digits.
                            if (countryCode.length() > 2 || TextUtils.isDigitsOnly(countryCode))
                            {
                                countryCode = null;
                            }
                        }
                        else
                        {
                            countryCode = null;
                        }

                        cityName = addresses.get(0).getLocality();
                        if (cityName != null && !cityName.isEmpty())
                        {
                            // The city name is escaped here. The escape sequences are repaired
                            // when the body is written.
                            cityName = NetworkUtils.escapeUnicode(cityName);
                        }
                    }
                }
            }
            catch (NullPointerException e) 
            {
                CrashReporter.log(e, context);
            }
            catch (IOException e) 
            {
                CrashReporter.log(e, context);
            }

            try 
            {
                // Falls back to the network country of the telephony service when the geocoder
                // gave no usable code.
                if (countryCode == null)
                {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) 
                    {
                        countryCode = tm.getNetworkCountryIso();
                    }
                }
            }
            catch (Exception e)
            {
                CrashReporter.log(e, context);
            }

            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            String packageName = context.getPackageName();
            String networkOperator = CommandRunner.getNetworkOperator(context);
            String cellularType = CommandRunner.getNetworkTypeName(context);
            String activeConnection = NetworkUtils.getNetworkTypeName(context);
            String rssi = CommandRunner.getWifiRssi(context);
            String bssid = NetTools.getWifiBssid(context);
            String simOperator = "";

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
            {
                simOperator = telephonyManager.getSimOperator();
            }

            String cid = null;
            String lac = null;
            String psc = null;
            GsmCellLocation cellLocation = CommandRunner.getGsmCellLocation(context);
            if (cellLocation != null)
            {
                cid = cellLocation.getCid() + "";
                lac = cellLocation.getLac() + "";
                psc = cellLocation.getPsc() + "";
            }

            String signalStrength = CommandRunner.getSignalStrengthString(context);
            HashMap<?, ?> signalInfo = CommandRunner.getSignalInfo(context);
            Integer linkSpeed = NetTools.getWifiLinkSpeed(context);

            JSONObject log = new JSONObject();

            if (lastLocation != null)
            {
                log.put("Lat", lastLocation.getLatitude());
                log.put("Lon", lastLocation.getLongitude());
                log.put("Acc", lastLocation.getAccuracy());
                log.put("Provider", lastLocation.getProvider());
            }

            if (countryCode != null && !countryCode.isEmpty())
            {
                log.put("CountryCode", countryCode);
            }

            if (cityName != null && !cityName.isEmpty())
            {
                log.put("CityName", cityName);
            }

            if (os != null && !os.isEmpty()) 
            {
                log.put("OS", os);
            }

            if (networkOperator != null && !networkOperator.isEmpty())
            {
                log.put("NetworkOperator", networkOperator);
            }

            if (simOperator != null && !simOperator.isEmpty())
            {
                log.put("SimOperator", simOperator);
            }

            if (cellularType != null && !cellularType.isEmpty())
            {
                log.put("CellularType", cellularType);
            }

            if (rssi != null && !rssi.isEmpty())
            {
                log.put("RSSI", rssi);
            }

            if (cid != null && !cid.isEmpty())
            {
                log.put("CID", cid);
            }

            if (lac != null && !lac.isEmpty())
            {
                log.put("LAC", lac);
            }

            if (psc != null && !psc.isEmpty())
            {
                log.put("PSC", psc);
            }

            if (linkSpeed != null)
            {
                log.put("LinkSpeed", linkSpeed);
            }

            // Keys are cast to String; any other key type throws and ends this attempt through the
            // outer catch. Fields put after this loop overwrite entries with the same key.
            if (signalInfo != null && !signalInfo.isEmpty())
            {
                for (Map.Entry<?, ?> entry : signalInfo.entrySet())
                {
                    log.put((String) entry.getKey(), entry.getValue());
                }
            }

            if (signalStrength != null && !signalStrength.isEmpty())
            {
                log.put("SignalStrengthString", signalStrength);
            }

            if (bssid != null && !bssid.isEmpty())
            {
                log.put("BSSID", bssid);
            }

            log.put("ActiveConnection", activeConnection);
            log.put("DeviceInfo", deviceInfo);
            log.put("PackageName", packageName);
            log.put("TestResult", speedTestResult.toString());
            log.put("UniqueID", AppPreferences.getInstance(context).getUniqueId());
            log.put("Version", "4.2.16|" + CommandRunner.getAppVersionName(context));
            log.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            // Keeps the attempt number in the payload, 0 for the first send.
            log.put("Retry", String.valueOf(retry));

            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            out.write(log.toString().replace("\\\\u", "\\u").getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.close();

            // If anything above throws, responseCode stays -1 and the send is retried.
            responseCode = urlConnection.getResponseCode();
            responseMessage = urlConnection.getResponseMessage();
        }
        catch (Exception e)
        {
            CrashReporter.log(e, context);
        }
        finally 
        {
            if (urlConnection != null) 
            {
                urlConnection.disconnect();
            }
        }

        // retry with a growing delay, waiting longer while there is no connection
        if (responseCode != 200) 
        {
            // Delays are 2^retry seconds: 1, 2 and 4. While offline they become 10, 20 and 40,
            // checked once per second and cut short when the connection returns. While online the
            // wait is always one second.
            if (retry < 3)
            {
                int waitTimeSec = (int) Math.pow(2, retry);

                if (!NetworkUtils.isNetworkConnected(context))
                {
                    waitTimeSec *= 10;

                    for (int i = 0; i < waitTimeSec; i++) 
                    {
                        if (NetworkUtils.isNetworkConnected(context))
                        {
                            break;
                        }

                        NetworkUtils.sleep(1000L);
                    }
                }
                else 
                {
                    NetworkUtils.sleep(1000L);
                }

                // Each retry is a recursive call that runs the location wait again.
                sendLog(context, speedTestResult, retry + 1);
            }
        }
    }

    /**
     * Messages posted before start has created the handler are dropped.
     */
    private void postMessage(int status, Object data)
    {
        Message msg = new Message();
        msg.what = status;
        msg.obj = data;

        if (handler != null)
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the main thread. The listener is read once per message, so after stop no further
     * callbacks arrive.
     */
    private void dispatchMessage(int status, Object data)
    {
        try
        {
            if (listener == null)
                return;

            // The numeric stages send their value as an object, which is parsed back from its
            // string form.
            String dataString = String.valueOf(data);

            switch (status)
            {
                case 1: // Test started
                    listener.onTestStarted();
                    break;

                case 2: // Ping started
                    listener.onPingStarted();
                    break;

                case 3: // Ping finished with result
                    // The ping is truncated, not rounded. For example, 23.9 ms becomes 23.
                    Integer ping = (int)Double.parseDouble(dataString);
                    listener.onPingFinished(ping);
                    break;

                case 4: // Download test started
                    listener.onDownloadTestStarted();
                    break;

                case 5: // Download test finished with result
                    double download = Double.parseDouble(dataString);
                    listener.onDownloadTestFinished(download);
                    break;

                case 6: // Upload test started
                    listener.onUploadTestStarted();
                    break;

                case 7: // Upload test finished with result
                    double upload = Double.parseDouble(dataString);
                    listener.onUploadTestFinished(upload);
                    break;

                case 8: // Test finished
                    // The result is built from the fields as they are when this message is handled
                    // on the main thread.
                    SpeedTestResult result = new SpeedTestResult.Builder(context)
                            .date(new Date())
                            .targetServer(server)
                            .ping((int)pingMs)
                            .downloadSpeed((float)downloadMbps)
                            .uploadSpeed((float)uploadMbps)
                            .length(endTime - startTime)
                            .latitude(latitude)
                            .longitude(longitude)
                            .accuracy(accuracy)
                            .build();
                    listener.onTestFinished(result);
                    break;

                case 9: // Test interrupted
                    listener.onTestInterrupted(dataString);
                    break;

                case 10: // Download test progress
                    // Progress messages carry a two-element Double[]: the percent and then the
                    // Mbps, which is rounded here to 2 decimals.
                    Double[] dProgress = (Double[]) data;

                    int dProgressPercent = dProgress[0].intValue();
                    double dMbps = NetworkUtils.round(dProgress[1], 2);

                    listener.onDownloadTestProgress(dProgressPercent, dMbps);
                    break;

                case 11: // Upload test progress
                    Double[] uProgress = (Double[]) data;

                    int uProgressPercent = uProgress[0].intValue();
                    double uMbps = NetworkUtils.round(uProgress[1], 2);

                    listener.onUploadTestProgress(uProgressPercent, uMbps);
                    break;

                case 12: // Fetch server failed
                    listener.onFetchServerFailed();
                    break;

                case 13: // Find best server
                    listener.onFindingBestServerStarted();
                    break;

                case 14: // Test fatal error
                    listener.onTestFatalError(dataString);
                    break;

                default:
                    break;
            }
        }
        catch (Throwable t)
        {
            // Errors inside a listener callback are logged and never reach the worker.
            CrashReporter.log(new Exception(t), context);
        }
    }
}
