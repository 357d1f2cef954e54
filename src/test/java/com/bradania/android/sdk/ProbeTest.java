/*
 * Drives the SDK's probe side under Robolectric against a ReplacementServer that each test starts
 * and tearDown stops: the connection-change and config job services, push-token registration,
 * init, config fetches and push-message handling. Most tests trigger one entry point and then poll
 * with waitFor until the shared AppPreferences or the server's recorded requests show the effect,
 * because the SDK finishes the work on background threads. Tests that check that nothing happened
 * first pause for a fixed time. They then assert that the server recorded no request on the path
 * in question.
 */
package com.bradania.android.sdk;

import static com.bradania.android.sdk.HostTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.bradania.android.sdk.Services.ConfigCommandJobService;
import com.bradania.android.sdk.Services.ConnectionChangedJobService;
import com.bradania.android.sdk.Services.ProbeFirebaseMessagingService;
import com.bradania.android.sdk.model.geofence.Job;
import com.bradania.android.sdk.model.geofence.SdkConfig;
import com.bradania.android.sdk.replacement.ReplacementServer;
import com.bradania.android.sdk.speedtest.PermissionChecker;
import com.bradania.android.sdk.util.AppPreferences;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The probe: the job services and registration run from behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeTest {

    /**
     * Config JSON the server hands out: one job with one test area and one speedtest command. The
     * config tests read back its checkInterval 900, gridSize 250, radius 1000 and count 2 from the
     * stored SdkConfig.
     */
    private static final String config = "{\"checkInterval\":900,\"maxMobileMB\":100,\"sendAdID\":true,\"jobs\":[{\"id\":\"j1\","
            + "\"gridSize\":250,\"testAreas\":[{\"latitude\":51.5,\"longitude\":-0.12,\"radius\":1000}],"
            + "\"commands\":[{\"id\":\"c1\",\"command\":\"speedtest\",\"connectionType\":\"WIFI\",\"count\":2}]}]}";

    private ReplacementServer server;
    private Application app;
    private AppPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server started with "LHR" as given, and tearDown stops it so that
        // the next test can start its own.
        server = HostTestSupport.startHost("LHR");
        app = RuntimeEnvironment.getApplication();
        // The same preferences instance the SDK writes to, so the tests read the SDK's results
        // from it.
        preferences = AppPreferences.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void runConnectionJob() {
        // Creates the job service through Robolectric's service lifecycle. It starts the job with
        // a lambda, returning the service's name string, as the job parameters.
        Robolectric.setupService(ConnectionChangedJobService.class).onStartJob(() -> "CONNECTION_CHANGED_JOB_SERVICE");
    }

    @Test
    public void connectionJobRunsASpeedTestOnAChangedNetwork() throws Exception {
        PermissionChecker.speedTestMode = 'I'; // behind the licence check
        // Puts the device on Wi-Fi with these connection values. The BSSID is what the job must
        // store as the last Wi-Fi network.
        HostTestSupport.connectWifi(5180, -50, 100, "00:11:22:33:44:55");
        runConnectionJob();

        assertEquals("WIFI", preferences.getLastConnectionType());
        assertEquals("00:11:22:33:44:55", preferences.getLastWifiBssid());
        assertTrue(preferences.getLastProbeNetwork() > 0);
        // The speed test runs off the calling thread, so this waits up to 40 s for the server to
        // count bytes both downloaded and uploaded.
        assertTrue(waitFor(() -> server.downloadedBytes.get() > 0 && server.uploadedBytes.get() > 0, 40000));
    }

    @Test
    public void connectionJobRunsNoTestWhenBackgroundTestsAreOffOrTheNetworkIsTheSame() throws Exception {
        PermissionChecker.speedTestMode = 'I';
        HostTestSupport.connectWifi(5180, -50, 100, "00:11:22:33:44:55");
        // With background testing off, the job still records the network, as the BSSID check
        // shows, but it starts no test.
        BradaniaSDK.Probe.setBackgroundNetworkTesting(app, false);
        runConnectionJob();
        assertEquals("00:11:22:33:44:55", preferences.getLastWifiBssid());

        BradaniaSDK.Probe.setBackgroundNetworkTesting(app, true);
        long lastProbe = preferences.getLastProbeNetwork();
        // The 5 ms pause makes any new probe write carry a later millisecond timestamp, so an
        // unwanted test would break the equality check below.
        Thread.sleep(5);
        runConnectionJob();
        assertEquals(lastProbe, preferences.getLastProbeNetwork());

        // A condition that never holds turns waitFor into a fixed 1.5 s pause. This gives any
        // wrongly started test time to ask the server for its list before the check that no list
        // was requested.
        waitFor(() -> false, 1500);
        assertTrue(server.received("/Servers.svc/json/GetServers").isEmpty());
    }

    @Test
    public void configJobStoresTheServedConfig() throws Exception {
        server.config = config;
        // The served config must be in place before the job starts, because the job's fetch reads
        // it from the server.
        Robolectric.setupService(ConfigCommandJobService.class).onStartJob(() -> "CONFIG_COMMAND_JOB_SERVICE");

        assertTrue(waitFor(() -> preferences.getGeofenceConfig() != null, 10000));
        assertEquals(900, preferences.getGeofenceConfig().getCheckInterval());
    }

    @Test
    public void registrationPostsANewTokenOnce() throws Exception {
        // A first call with true posts the token. The repeat with false and the same token must
        // add no second register request.
        ProbeFirebaseMessagingService.sendRegistrationId(app, true, "token-1");
        assertTrue(waitFor(() -> preferences.getLastProbeLogin() > 0, 10000));
        String posted = server.received("/sdk/register").get(0);
        // The posted body must carry both the token and the device's unique id from
        // AppPreferences.
        assertTrue(posted, posted.contains("\"Token\":\"token-1\"") && posted.contains(preferences.getUniqueId()));

        ProbeFirebaseMessagingService.sendRegistrationId(app, false, "token-1");
        waitFor(() -> false, 500);
        assertEquals(1, server.received("/sdk/register").size());
    }

    @Test
    public void initIsRefusedByTheLicenceCheckAndSchedulesNothing() {
        // init is refused by the licence check here, so no job reaches GooglePlayDriver.SCHEDULED
        // and no registration is posted.
        BradaniaSDK.Probe.init(app);

        assertTrue(GooglePlayDriver.SCHEDULED.isEmpty());
        assertTrue(server.received("/sdk/register").isEmpty());
    }

    @Test
    public void startConfigTestStoresTheConfigAndA404ClearsIt() throws Exception {
        server.config = config;
        BradaniaSDK.Probe.startConfigTest(app);
        assertTrue(waitFor(() -> preferences.getConfigLastRequestTime() > 0, 10000));

        SdkConfig stored = preferences.getGeofenceConfig();
        assertTrue(stored.isSendAdId());
        Job job = stored.getJobs().get(0);
        assertEquals(250, job.getGridSize());
        assertEquals(1000, job.getTestAreas().get(0).getRadius());
        assertEquals("speedtest", job.getCommands().get(0).getCommand());
        assertEquals(2, job.getCommands().get(0).getCount());
        // The config request must name the host app's package as a PackageName parameter.
        assertTrue(server.received("/sdk/config").get(0).contains("PackageName=" + app.getPackageName()));

        // With no config on the server, the next fetch stores a not-found timestamp and removes
        // the stored config, so getGeofenceConfig returns null.
        server.config = null;
        BradaniaSDK.Probe.startConfigTest(app);
        assertTrue(waitFor(() -> preferences.getConfigNotFoundLastTimestamp() > 0, 10000));
        assertNull(preferences.getGeofenceConfig());
    }

    @Test
    public void sendMessageFetchesTheConfigOnlyForTheSdksSender() throws Exception {
        server.config = config;
        Bundle other = new Bundle();
        other.putString("from", "someone-else");
        // A message from another sender and a message with no "from" key must both be ignored.
        // After a 1 s pause, the server must have seen no config request.
        BradaniaSDK.Probe.sendMessage(app, new RemoteMessage(other));
        BradaniaSDK.Probe.sendMessage(app, new RemoteMessage(new Bundle()));
        waitFor(() -> false, 1000);
        assertTrue(server.received("/sdk/config").isEmpty());

        Bundle own = new Bundle();
        // Only a message whose "from" equals the SDK's own sender id starts exactly one config
        // fetch.
        own.putString("from", BradaniaSDK.Probe.getSenderID());
        BradaniaSDK.Probe.sendMessage(app, new RemoteMessage(own));
        assertTrue(waitFor(() -> preferences.getGeofenceConfig() != null, 10000));
        assertEquals(1, server.received("/sdk/config").size());
    }
}
