/*
 * Tests SpeedTestRunner and RequestManager end to end against a replacement server: a full run and
 * its callback order, server-list failure, best-server choice and location lookup, stopping
 * mid-download, and result and log upload. It also covers the private smoothing step and
 * SpeedTestPayload's operator and cell fields. setUp starts the server, sets
 * PermissionChecker.speedTestMode to 'I', and saves a last location at 51.5, -0.12, which the
 * uploaded log later carries. A recording listener adds each callback to the synchronized calls
 * list and hands the finishing result to finished. The tests wait on these because the runner
 * works on its own threads.
 */
package com.bradania.android.sdk.network;

import static com.bradania.android.sdk.HostTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bradania.android.sdk.HostTestSupport;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.api.model.ClientNetworkInfo;
import com.bradania.android.sdk.api.model.ResultCallback;
import com.bradania.android.sdk.api.model.SpeedTestPayload;
import com.bradania.android.sdk.replacement.ReplacementServer;
import com.bradania.android.sdk.speedtest.PermissionChecker;
import com.bradania.android.sdk.speedtest.SpeedTestManager;
import com.bradania.android.sdk.util.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The speed test, best-server lookup, interruption and result upload, run from behind the licence check against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunnerTest {

    private ReplacementServer server;
    private Application app;
    /**
     * Synchronized because the listener adds entries from the runner's threads while the test
     * thread reads them.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Stays null until the run finishes. It then holds the SpeedTestResult, which is how tests
     * tell a completed run from a stopped one.
     */
    private final AtomicReference<Object> finished = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = HostTestSupport.startHost("LHR");
        app = RuntimeEnvironment.getApplication();
        // behind the licence check: the mode it gives a licensed host
        PermissionChecker.speedTestMode = 'I';
        Location saved = new Location("network");
        saved.setLatitude(51.5);
        saved.setLongitude(-0.12);
        saved.setAccuracy(20f);
        saved.setTime(System.currentTimeMillis());
        AppPreferences.getInstance(app).setLastLocation(saved);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SpeedTestListener recordingListener() {
        return HostTestSupport.recordingListener(SpeedTestListener.class, calls::add, finished);
    }

    private String call(String name) {
        // The first recorded call that begins with the name, or null when there is none. The waits
        // below rely on that null.
        return HostTestSupport.firstCall(calls, name);
    }

    private static double value(String call) {
        // Takes the number between the first '[' and the last character. For example,
        // "onDownloadTestFinished[12.5]" gives 12.5.
        return Double.parseDouble(call.substring(call.indexOf('[') + 1, call.length() - 1));
    }

    private static SpeedTestResult validResult(Context context, Server server) {
        // Fixed values the upload asserts check: ping 23, download 12.3456, upload 4.5 and length
        // 17000.
        return new SpeedTestResult.Builder(context).date(new Date()).targetServer(server)
                .ping(23).downloadSpeed(12.3456f).uploadSpeed(4.5f).length(17000).build();
    }

    @Test
    public void runnerFindsTheServerAndMeasuresPingDownloadAndUpload() throws Exception {
        SpeedTestRunner runner = new SpeedTestRunner();
        runner.setListener(recordingListener());
        runner.start(app);

        assertTrue(calls.toString(), waitFor(() -> finished.get() != null, 60000));
        List<String> expected = Arrays.asList("onTestStarted", "onFindingBestServerStarted", "onPingStarted", "onPingFinished",
                "onDownloadTestStarted", "onDownloadTestProgress", "onDownloadTestFinished", "onUploadTestStarted",
                "onUploadTestProgress", "onUploadTestFinished", "onTestFinished");
        // Each expected callback's first occurrence must come after the previous one's. This
        // checks the order while allowing repeats, such as progress calls, in between.
        int last = -1;
        for (String name : expected) {
            int index = calls.indexOf(call(name));
            assertTrue(name + " in order in " + calls, index > last);
            last = index;
        }
        assertTrue(value(call("onDownloadTestFinished")) > 0);
        assertTrue(value(call("onUploadTestFinished")) > 0);
        assertTrue(server.downloadedBytes.get() > 0 && server.uploadedBytes.get() > 0);
        assertEquals("127.0.0.1", ((SpeedTestResult) finished.get()).getServer().Domain);
        // Exactly one server-list request per run.
        assertEquals(1, server.received("/Servers.svc/json/GetServers").size());
    }

    @Test
    public void failedServerListEndsInFetchServerFailed() throws Exception {
        // With mode 0, the server-list fetch fails, so the run stops before any ping.
        PermissionChecker.speedTestMode = 0;
        SpeedTestRunner runner = new SpeedTestRunner();
        runner.setListener(recordingListener());
        runner.start(app);

        assertTrue(waitFor(() -> call("onFetchServerFailed") != null, 10000));
        assertNull(call("onPingStarted"));

        // the worker ends just after it posts the failure; the runner then takes a new start
        waitFor(() -> false, 500);
        // A second start on the same runner must run again and give a second onFetchServerFailed.
        runner.start(app);
        assertTrue(calls.toString(), waitFor(() -> Collections.frequency(calls, "onFetchServerFailed") == 2, 10000));
    }

    @Test
    public void queuedServerLookupPingsOffTheMainThread() throws Exception {
        AtomicReference<Thread> answeredOn = new AtomicReference<>();
        // Whichever callback the queued lookup (true) calls, it records the calling thread, which
        // must not be the main looper's thread.
        RequestManager.getServers(app, new ResultCallback() {
            @Override
            public void onResult(Object server) {
                answeredOn.set(Thread.currentThread());
            }

            @Override
            public void onResult(String error) {
                answeredOn.set(Thread.currentThread());
            }
        }, true);

        assertTrue(waitFor(() -> answeredOn.get() != null, 20000));
        assertNotSame(Looper.getMainLooper().getThread(), answeredOn.get());
    }

    @Test
    public void bestServerSkipsOneThatDoesNotAnswerAndLocatesLoadingtestServers() throws Exception {
        server.servers.clear();
        server.addServer("-X", "Nowhere", "None", "NO"); // ping refuses this host: -1
        // A server with no location fields. The best-server lookup must fill them from the
        // location lookup, which here gives London, GB, United Kingdom.
        server.addServer("speed.loadingtest.com", null, null, null);
        AtomicReference<Server> found = new AtomicReference<>();
        SpeedTestRunner.findBestServer(app, found::set);

        assertTrue(waitFor(() -> found.get() != null, 20000));
        Server best = found.get();
        assertEquals("speed.loadingtest.com", best.Domain);
        assertEquals("London", best.Location.City);
        assertEquals("GB", best.Location.CountryCode);
        assertEquals("United Kingdom", best.Location.Country);
    }

    @Test
    public void bestServerLookupErrorGivesNull() throws Exception {
        PermissionChecker.speedTestMode = 0;
        List<Server> answers = Collections.synchronizedList(new ArrayList<Server>());
        SpeedTestRunner.findBestServer(app, answers::add);

        assertTrue(waitFor(() -> !answers.isEmpty(), 10000));
        assertNull(answers.get(0));
    }

    @Test
    public void stopDuringDownloadEndsTheRunWithoutFurtherCallbacks() throws Exception {
        // A download size this large keeps the download running until the stop.
        server.downloadBytes = Long.MAX_VALUE / 2;
        SpeedTestRunner runner = new SpeedTestRunner(server.servers.get(0));
        runner.setListener(recordingListener());
        runner.start(app);
        assertTrue(waitFor(() -> call("onDownloadTestProgress") != null, 20000));

        // After stop, no callback may arrive within 3 s, no result may finish, and no upload may
        // start.
        runner.stop();
        int callsAtStop = calls.size();
        waitFor(() -> false, 3000);

        assertEquals(callsAtStop, calls.size());
        assertNull(finished.get());
        assertEquals(0, server.uploadedBytes.get());
    }

    @Test
    public void resultUploadSendsThePayloadAndGivesTheUserInfo() throws Exception {
        List<String> userInfo = Collections.synchronizedList(new ArrayList<String>());
        // Records each user-info answer as "ip|provider".
        SpeedTestManager.setUserInfo((ip, provider) -> userInfo.add(ip + "|" + provider));
        // as SpeedTestRunner sends it: blocking, from its worker thread
        new Thread(() -> RequestManager.sendTestResult(app, validResult(app, server.servers.get(0)), false)).start();

        assertTrue(waitFor(() -> !userInfo.isEmpty(), 20000));
        assertEquals("127.0.0.1|Loopback Provider", userInfo.get(0));
        JSONObject test = new JSONObject(server.received("/TakenTests.svc/json/SaveMobileTakenTest").get(0)).getJSONObject("mobileTakenTest");
        assertEquals(23, test.getJSONObject("Ping").getInt("timeMs"));
        // Speeds are sent in kbps: 12.3456 becomes 12345 and 4.5 becomes 4500. The licence id is
        // the numeric value of the mode character 'I'.
        assertEquals(12345, test.getJSONObject("Download").getInt("speedInKbps"));
        assertEquals(4500, test.getJSONObject("Upload").getInt("speedInKbps"));
        assertEquals('I', test.getJSONObject("User").getJSONObject("license").getInt("Id"));
        assertEquals(android.os.Build.MODEL, test.getString("DeviceModel"));
        assertEquals("127.0.0.1", test.getJSONObject("Server").getString("Domain"));

        server.stop();
        // With the server stopped, the upload fails and user info is still given, with null for
        // both IP and provider.
        new Thread(() -> RequestManager.sendTestResult(app, validResult(app, server.servers.get(0)), false)).start();
        assertTrue(waitFor(() -> userInfo.size() == 2, 20000));
        assertEquals("null|null", userInfo.get(1));
    }

    @Test
    public void sendLogRetriesAfterAFailedPost() throws Exception {
        // The server refuses the first log post. sendLog returns only after the retry, since the
        // asserts follow without a wait: the second post carries Retry "1", the result's string
        // and the saved latitude 51.5.
        server.failingLogPosts.set(1);
        SpeedTestResult result = validResult(app, server.servers.get(0));
        SpeedTestRunner.sendLog(app, result, 0);

        List<String> logs = server.received("/logs");
        assertEquals(2, logs.size());
        JSONObject retried = new JSONObject(logs.get(1));
        assertEquals("1", retried.getString("Retry"));
        assertEquals(result.toString(), retried.getString("TestResult"));
        assertEquals(51.5, retried.getDouble("Lat"), 0.001);
    }

    @Test
    public void pickBestServerKeepsTheEarlierOnATieAndIgnoresServersThatDoNotAnswer() {
        Server first = server.addServer("127.0.0.1", "First", null, null);
        Server refused = server.addServer("-X", "Refused", null, null);
        Server second = server.addServer("127.0.0.1", "Second", null, null);

        // On equal pings, the earlier server in the list wins, and a refused server loses to one
        // that answers. When the refused server is the only candidate it is still returned, and an
        // empty list gives null.
        assertSame(first, RequestManager.pickBestServer(Arrays.asList(first, refused, second)));
        assertSame(refused, RequestManager.pickBestServer(Collections.singletonList(refused)));
        assertNull(RequestManager.pickBestServer(Collections.<Server>emptyList()));
    }

    @Test
    public void traceWithoutColoOrWithAnUnknownCodeGivesAnError() throws Exception {
        // Both a trace without a colo and one with an unknown code must end in the error callback
        // and leave CountryCode null.
        for (String colo : new String[]{null, "ZZZ"}) {
            server.colo = colo;
            List<Object> answers = Collections.synchronizedList(new ArrayList<>());
            Server target = server.addServer("speed.loadingtest.com", null, null, null);
            new Thread(() -> RequestManager.fetchLocation(app, target, new ResultCallback() {
                @Override
                public void onResult(Object object) {
                    answers.add(object);
                }

                @Override
                public void onResult(String error) {
                    answers.add("error: " + error);
                }
            }, false)).start();

            assertTrue(waitFor(() -> !answers.isEmpty(), 10000));
            assertTrue(colo + " gave " + answers, answers.get(0).toString().startsWith("error: "));
            assertNull(target.Location.CountryCode);
        }
    }

    @Test
    public void resultBuildsWithoutAnActiveNetwork() {
        // With no active network, building a result must still work, with "-" as the readable
        // connection type.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SpeedTestResult offline = validResult(app, server.servers.get(0));
        assertEquals("-", offline.getConnectionTypeHuman());
        assertEquals(23, (int) offline.getPing());
    }

    @Test
    public void smoothSpeedMovesAtMostTenPercent() throws Exception {
        Method smoothSpeed = SpeedTestRunner.class.getDeclaredMethod("smoothSpeed", double.class, double.class);
        smoothSpeed.setAccessible(true);
        SpeedTestRunner runner = new SpeedTestRunner();

        // smoothSpeed(current, measured) moves at most 10% of current per step. From 10, 20 gives
        // 11 and 5 gives 9; 10.5 is within the limit and is kept as is; from 0, the measured 42 is
        // taken directly.
        assertEquals(11.0, (double) smoothSpeed.invoke(runner, 10.0, 20.0), 1e-9);
        assertEquals(9.0, (double) smoothSpeed.invoke(runner, 10.0, 5.0), 1e-9);
        assertEquals(10.5, (double) smoothSpeed.invoke(runner, 10.0, 10.5), 1e-9);
        assertEquals(42.0, (double) smoothSpeed.invoke(runner, 0.0, 42.0), 1e-9);
    }

    @Test
    public void payloadSplitsTheOperatorCodeAndNamesTheServingCell() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(telephony).setNetworkOperatorName("Loopback");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(12, 4321);
        Shadows.shadowOf(telephony).setCellLocation(cell);
        Server target = server.servers.get(0);
        ClientNetworkInfo info = new ClientNetworkInfo(app, 0, 0, 0f);

        // "31026" splits into the first three digits "310" as the country code and the rest "26"
        // as the network code. The GSM cell id 4321 comes from the cell location, and the CDMA
        // cell id stays -1.
        Shadows.shadowOf(telephony).setNetworkOperator("31026");
        SpeedTestPayload payload = new SpeedTestPayload(app, 7, info, target, validResult(app, target), 0);
        assertEquals("310", payload.mobileCountryCode);
        assertEquals("26", payload.mobileNetworkCode);
        assertEquals(4321, payload.deviceGsmCellId);
        assertEquals(-1, payload.deviceCdmaCellId);

        // An operator of only three digits gives the country code and a null network code.
        Shadows.shadowOf(telephony).setNetworkOperator("310");
        payload = new SpeedTestPayload(app, 7, info, target, validResult(app, target), 0);
        assertEquals("310", payload.mobileCountryCode);
        assertNull(payload.mobileNetworkCode);
    }
}
