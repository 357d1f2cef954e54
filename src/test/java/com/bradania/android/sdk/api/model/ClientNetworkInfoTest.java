/*
 * Checks how ClientNetworkInfo picks the current network from Robolectric's shadowed system
 * services. On Wi-Fi it takes the matching scan result or, if there are no scan results, the
 * connection info. On mobile it takes the telephony radio type and operator name. setUp starts a
 * replacement host and stops it at once, so each test gets the environment startHost prepares
 * without a running server.
 */
package com.bradania.android.sdk.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.HostTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClientNetworkInfoTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        HostTestSupport.startHost(null).stop();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a scan entry in which only BSSID, SSID and level vary. Frequency is always 5180 and
     * the capabilities are always "[WPA2]".
     */
    private static ScanResult scan(String bssid, String ssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = ssid;
        result.level = level;
        result.frequency = 5180;
        result.capabilities = "[WPA2]";
        return result;
    }

    @Test
    public void onWifiTheConnectedScanEntryIsTheNetwork() {
        // Connects Wi-Fi at frequency 2412 with signal -61, as the later fallback asserts show, on
        // BSSID ending 02.
        HostTestSupport.connectWifi(2412, -61, 100, "aa:aa:aa:aa:aa:02");
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two scan entries, of which only the second matches the connected BSSID and has level
        // -40.
        shadowOf(wifiManager).setScanResults(Arrays.asList(scan("aa:aa:aa:aa:aa:01", "other", -80), scan("aa:aa:aa:aa:aa:02", "home", -40)));

        ClientNetworkInfo info = new ClientNetworkInfo(app, 51.5, -0.12, 8f);
        // The chosen network is the very scan entry at index 1, marked as user-connected. It takes
        // the scan's level of -40 rather than the connection's -61.
        assertSame(info.availableNetworks.get(1), info.network);
        assertTrue(info.network.isUserConnected);
        assertEquals(-40, info.network.signalStrength.intValue());
        assertEquals(51.5, info.latitude, 1e-9);

        // With an empty scan list, the network comes from the connection info instead: BSSID,
        // signal -61 and frequency 2412.
        shadowOf(wifiManager).setScanResults(Arrays.<ScanResult>asList());
        info = new ClientNetworkInfo(app, 0, 0, 0f);
        assertEquals("aa:aa:aa:aa:aa:02", info.network.bssid);
        assertEquals(-61, info.network.signalStrength.intValue());
        assertEquals(2412, info.network.frequency.intValue());
        // Passing 0, 0 as the position leaves latitude null rather than 0.
        assertNull(info.latitude);
    }

    @Test
    public void onMobileTheNetworkCarriesTheRadioTypeAndOperator() {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected mobile LTE network, so ClientNetworkInfo takes its
        // mobile branch.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setNetworkOperatorName("Loopback Mobile");

        ClientNetworkInfo info = new ClientNetworkInfo(app, 0, 0, 0f);
        // The stored connection type id is the TelephonyManager LTE constant plus one, not the
        // constant itself.
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE + 1, info.network.connectionTypeId.intValue());
        assertEquals("Loopback Mobile", info.network.providerName);
    }
}
