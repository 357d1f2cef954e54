package com.bradania.android.sdk.diagnostics;

import android.content.Context;
import android.net.wifi.WifiInfo;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bradania.android.sdk.util.CrashReporter;
import com.bradania.android.sdk.util.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTools {

    /**
     * Info of the connected Wi-Fi network, null without Wi-Fi.
     */
    static WifiInfo getConnectedWifiInfo(Context context) {
        try {
            return NetworkUtils.isWifiConnected(context) ? NetworkUtils.getWifiInfo(context) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * BSSID of the connected Wi-Fi network, null without Wi-Fi.
     */
    public static String getWifiBssid(Context context) {
        WifiInfo wifiInfo = getConnectedWifiInfo(context);
        return wifiInfo == null ? null : wifiInfo.getBSSID();
    }

    /**
     * Link speed of the connected Wi-Fi network in Mbit/s, null without Wi-Fi.
     */
    public static Integer getWifiLinkSpeed(Context context) {
        WifiInfo wifiInfo = getConnectedWifiInfo(context);
        return wifiInfo == null ? null : wifiInfo.getLinkSpeed();
    }

    /**
     * GETs the url and returns at most maxBytes of its body as UTF-8 text, "" on any failure.
     */
    public static String fetchUrlContent(String url, long maxBytes) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "";

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (body.size() < maxBytes && (read = in.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - body.size()))) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            CrashReporter.log(e);
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
