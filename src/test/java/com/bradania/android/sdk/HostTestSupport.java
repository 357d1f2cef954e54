package com.bradania.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.bradania.android.sdk.network.RequestManager;
import com.bradania.android.sdk.replacement.ReplacementServer;
import com.bradania.android.sdk.speedtest.PermissionChecker;
import com.bradania.android.sdk.util.AppPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * What a host app and its device give the SDK in a test: the replacement server for the SDK's hosts,
 * the install-time network permission, a connection, and fresh SDK singletons for each test.
 */
public final class HostTestSupport {

    private HostTestSupport() {
    }

    public static ReplacementServer startHost(String colo) throws Exception {
        clearSingleton(AppPreferences.class, "instance");
        clearSingleton(RequestManager.class, "mInstance");
        PermissionChecker.speedTestMode = 0;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE);
        ReplacementServer server = new ReplacementServer(colo).start();
        ReplacementServer.routeSdkHosts();
        return server;
    }

    private static void clearSingleton(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Connects the device to Wi-Fi whose gateway is this machine's loopback.
     */
    public static void connectWifi(int frequency, int rssi, int linkSpeed, String bssid) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setFrequency(frequency);
        shadowOf(wifiInfo).setRssi(rssi);
        shadowOf(wifiInfo).setLinkSpeed(linkSpeed);
        shadowOf(wifiInfo).setBSSID(bssid);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = 0x0100007F; // 127.0.0.1, first octet in the lowest byte
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    /**
     * A listener that hands each call on as name[args], and keeps the argument of onTestFinished.
     */
    public static <T> T recordingListener(Class<T> type, Consumer<String> calls, AtomicReference<Object> finished) {
        return type.cast(Proxy.newProxyInstance(HostTestSupport.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    calls.accept(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    if (method.getName().equals("onTestFinished") && finished != null) finished.set(args[0]);
                    return null;
                }));
    }

    /**
     * The first recorded call whose text starts with the name, null for none.
     */
    public static String firstCall(List<String> calls, String name) {
        synchronized (calls) {
            for (String call : calls) if (call.startsWith(name)) return call;
        }
        return null;
    }

    /**
     * Runs the main looper, and its clock, until the condition holds or the time is up.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
