/*
 * Wraps TelephonyManager reads, the connected Wi-Fi info from NetTools and a PackageManager
 * lookup, each behind its own catch so one failing read doesn't affect another. getSignalInfo and
 * getSignalStrengthString share one SignalStrength read, and getGsmCellLocation narrows
 * getCellLocation to GSM cells.
 */
package com.bradania.android.sdk.diagnostics;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.HashMap;

/**
 * Reads device and radio details for the result logs. Each method returns null when the value
 * can't be read, and none of them throws.
 */
public class CommandRunner {

    /**
     * Names of the TelephonyManager network types, indexed by type.
     */
    private static final String[] networkTypeNames = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0",
            "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM",
            "TD_SCDMA", "IWLAN", "LTE_CA", "NR"};

    /**
     * The cast yields null if the context offers no telephony service; the callers' catch blocks
     * then turn the resulting NullPointerException into null.
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getNetworkOperator(Context context) {
        try {
            return getTelephonyManager(context).getNetworkOperatorName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The type of the cellular network, also while the active connection is Wi-Fi.
     */
    public static String getNetworkTypeName(Context context) {
        try {
            int type = getTelephonyManager(context).getNetworkType();
            // Types inside the table become their name, e.g. 13 gives "LTE"; a negative type or
            // one past the 21 entries comes back as its number text, e.g. 21 gives "21".
            return type >= 0 && type < networkTypeNames.length ? networkTypeNames[type] : String.valueOf(type);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getWifiRssi(Context context) {
        WifiInfo wifiInfo = NetTools.getConnectedWifiInfo(context);
        // Null when Wi-Fi isn't connected; otherwise the RSSI in dBm as text, e.g. "-60".
        return wifiInfo == null ? null : String.valueOf(wifiInfo.getRssi());
    }

    /**
     * The serving cell; null without the location permission.
     */
    public static CellLocation getCellLocation(Context context) {
        try {
            return getTelephonyManager(context).getCellLocation();
        } catch (Exception e) {
            return null;
        }
    }

    public static GsmCellLocation getGsmCellLocation(Context context) {
        CellLocation cellLocation = getCellLocation(context);
        // A cell of any other type, such as CDMA, and a null location both give null.
        return cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : null;
    }

    private static SignalStrength getSignalStrength(Context context) {
        try {
            return getTelephonyManager(context).getSignalStrength();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSignalStrengthString(Context context) {
        SignalStrength signalStrength = getSignalStrength(context);
        // The platform's own text form of the signal strength, not parsed.
        return signalStrength == null ? null : signalStrength.toString();
    }

    /**
     * The signal level and the dBm and ASU level of each radio the signal strength reports.
     */
    public static HashMap<String, Object> getSignalInfo(Context context) {
        SignalStrength signalStrength = getSignalStrength(context);
        // No signal strength means no map at all, not an empty one.
        if (signalStrength == null) return null;
        try {
            HashMap<String, Object> info = new HashMap<>();
            info.put("SignalLevel", signalStrength.getLevel());
            for (CellSignalStrength cell : signalStrength.getCellSignalStrengths()) {
                // The radio key comes from the class name, so CellSignalStrengthLte gives the keys
                // LteDbm and LteAsu; two cells of the same radio overwrite each other's values.
                String radio = cell.getClass().getSimpleName().replace("CellSignalStrength", "");
                info.put(radio + "Dbm", cell.getDbm());
                info.put(radio + "Asu", cell.getAsuLevel());
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            // Flag 0 asks for no extra package data; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
