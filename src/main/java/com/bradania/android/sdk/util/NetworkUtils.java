package com.bradania.android.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NetworkUtils {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void sleep(long timeToSleep) {
        try {
            Thread.sleep(timeToSleep);
        } catch (InterruptedException ignored) {
        }
    }

    public static boolean isGprsOrEdge(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return false;
            }
            int netType = tm.getNetworkType();
            return netType == TelephonyManager.NETWORK_TYPE_GPRS || netType == TelephonyManager.NETWORK_TYPE_EDGE;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                return netInfo.isConnected();
            }
        }
        return false;
    }

    public static boolean isInternetReachable() {
        int timeoutMs = 2500;
        ///socket connect
        try (Socket sock = new Socket()) {
            SocketAddress sockAddress = new InetSocketAddress("1.1.1.1", 853);
            sock.connect(sockAddress, timeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (cm != null) {
            netInfo = cm.getActiveNetworkInfo();
        }
        return (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        if (null != wifiManager) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        return wifiInfo;
    }

    public static String getNetworkTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            return "-";
        }
        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (netInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case 19: // LTE carrier aggregation
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                default:
                    return "?";
            }
        }

        return "?";
    }

    public static String decodeBinary(String binaryString) {
        if (binaryString == null || binaryString.length() == 0) {
            return null;
        }

        final String[] split = (new StringBuilder(binaryString)
                .reverse()
                .toString().split(" "));

        StringBuilder sb = new StringBuilder();

        for (String ss : split)
            sb.append((char) Integer.parseInt(ss, 2));

        return sb.toString();
    }

    public static String escapeUnicode(String input) {
        try {
            if (input == null || input.isEmpty()) {
                return "";
            }
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c < 128) {
                    b.append(c);
                } else {
                    if (c < 16) {
                        b.append("\\u000");
                    } else if (c < 256) {
                        b.append("\\u00");
                    } else if (c < 4096) {
                        b.append("\\u0");
                    } else {
                        b.append("\\u");
                    }
                    b.append(Integer.toHexString(c));
                }
            }
            return b.toString();
        } catch (Exception e) {
            CrashReporter.log(e);
            return "";
        }
    }

    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // valueOf takes the shortest decimal form, so 1.005 rounds to 1.01, not down to 1.0.
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static String md5(String valueToHashWithSalt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest((valueToHashWithSalt + "[DEFAULT]").getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            String hashtext = number.toString(16);
            // Prepend zeros
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
