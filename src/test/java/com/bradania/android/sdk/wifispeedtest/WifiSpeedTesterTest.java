/*
 * Robolectric tests that run WifiSpeedTester against the loopback ReplacementServer from
 * HostTestSupport, with a simulated Wi-Fi connection. Each listener call is recorded as a string
 * in calls, and the final result is kept in result. The test thread polls both with waitFor. The
 * tests cover a full run whose result and /logw post carry the connection's frequency, RSSI, BSSID
 * and link speed, an immediate fatal error without Wi-Fi, and stop() ending the run with no result
 * or log. One test checks how link speed sets packet size and thread count through the private
 * loadTestParameters.
 */
package com.bradania.android.sdk.wifispeedtest;

import static com.bradania.android.sdk.HostTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.bradania.android.sdk.HostTestSupport;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.replacement.ReplacementServer;
import com.bradania.android.sdk.util.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Wi-Fi test and its interruption, run from behind the licence check with the gateway on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSpeedTesterTest {

    private ReplacementServer server;
    private Application app;
    /**
     * Synchronized because listener calls can arrive on other threads while the test thread reads
     * the list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = HostTestSupport.startHost(null);
        app = RuntimeEnvironment.getApplication();
        // Each test starts with a last known location stamped at the current time.
        Location saved = new Location("network");
        saved.setTime(System.currentTimeMillis());
        AppPreferences.getInstance(app).setLastLocation(saved);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WifiSpeedTester startTester() {
        WifiSpeedTester tester = new WifiSpeedTester();
        // A call not delivered on the main looper gets " off the main thread" added. An exact
        // match on the string therefore also checks the thread.
        tester.setListener(HostTestSupport.recordingListener(WifiSpeedTestListener.class,
                call -> calls.add(call + (Looper.getMainLooper().isCurrentThread() ? "" : " off the main thread")), result));
        tester.start(app);
        return tester;
    }

    private boolean called(String name) {
        return HostTestSupport.firstCall(calls, name) != null;
    }

    @Test
    public void burstsToTheGatewayGiveTheResultAndUploadTheLog() throws Exception {
        // Frequency 5180, RSSI -55, link speed 10 and this BSSID, as the assertions below read
        // them back.
        HostTestSupport.connectWifi(5180, -55, 10, "00:11:22:33:44:55");
        startTester();

        // Waits up to 60 s for the result; on failure the message lists every call recorded so
        // far.
        assertTrue(calls.toString(), waitFor(() -> result.get() != null, 60000));
        assertTrue(called("onTestStarted") && called("onTestProgress"));
        assertEquals(5180, ((WifiSpeedTestResult) result.get()).getFrequency());
        assertEquals(-55, ((WifiSpeedTestResult) result.get()).getRssi());
        // The log post may land after the result arrives, so it is awaited on its own.
        assertTrue(waitFor(() -> !server.received("/logw").isEmpty(), 15000));
        JSONObject log = new JSONObject(server.received("/logw").get(0));
        // The log's TestResult field must equal the result's toString.
        assertEquals(result.get().toString(), log.getString("TestResult"));
        assertEquals("00:11:22:33:44:55", log.getString("BSSID"));
        assertEquals(10, log.getInt("LinkSpeed"));
    }

    @Test
    public void withoutWifiTheTestFailsAtOnce() throws Exception {
        startTester();

        assertTrue(waitFor(() -> called("onTestFatalError"), 5000));
        // The exact string shows both the "No connection" reason and, lacking the suffix, delivery
        // on the main thread.
        assertTrue(calls.toString(), calls.contains("onTestFatalError[No connection]"));
        assertTrue(called("onTestStarted"));
        assertNull(result.get());
    }

    @Test
    public void stopDuringTheBurstsInterruptsTheTest() throws Exception {
        HostTestSupport.connectWifi(2412, -70, 10, "00:11:22:33:44:66");
        WifiSpeedTester tester = startTester();
        assertTrue(waitFor(() -> called("onTestStarted"), 5000));
        tester.stop();

        assertTrue(waitFor(() -> called("onTestInterrupted"), 10000));
        // A condition that never holds just waits one more second, so a late result or log post
        // would still fail the checks below.
        waitFor(() -> false, 1000);
        assertNull(result.get());
        assertTrue(server.received("/logw").isEmpty());
    }

    @Test
    public void linkSpeedSetsPacketSizeAndThreads() throws Exception {
        // Private, so reached by reflection.
        Method loadTestParameters = WifiSpeedTester.class.getDeclaredMethod("loadTestParameters", android.content.Context.class);
        loadTestParameters.setAccessible(true);
        // Each row is link speed, expected packet size, expected threads: 24 gives 1920 and 1, 300
        // gives 24000 and 6, 1000 gives 65507 and 10.
        int[][] cases = {{24, 1920, 1}, {300, 24000, 6}, {1000, 65507, 10}};
        for (int[] c : cases) {
            HostTestSupport.connectWifi(5180, -50, c[0], "00:11:22:33:44:77");
            Map<String, Object> expected = new HashMap<>();
            expected.put("packetSize", c[1]);
            expected.put("threads", c[2]);
            assertEquals(expected, loadTestParameters.invoke(new WifiSpeedTester(), app));
        }
        // A link speed of 0 gives an empty map.
        HostTestSupport.connectWifi(5180, -50, 0, "00:11:22:33:44:77");
        assertEquals(Collections.emptyMap(), loadTestParameters.invoke(new WifiSpeedTester(), app));
    }
}
