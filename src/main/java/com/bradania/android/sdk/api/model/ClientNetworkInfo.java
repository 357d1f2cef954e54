/*
 * Collects a location, the locale language, scanned Wi-Fi networks and the active connection into
 * one Gson-serialized snapshot. Both constructors fill the same fields in the same order; they
 * differ only in where the coordinates come from: passed in, or polled from a LocationHelper.
 * getWifiNetworks builds the scan list first. On a Wi-Fi connection, getConnectedNetwork then
 * searches that same list, so the scan has to run before the switch. On a mobile connection,
 * getMobileNetwork builds an entry from telephony data instead.
 */
package com.bradania.android.sdk.api.model;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.ssdp.LocationHelper;
import com.bradania.android.sdk.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClientNetworkInfo
{
	/**
	 * Boxed, so that all three location fields can stay null when there is no usable fix; Gson
	 * leaves null fields out by default.
	 */
	@SerializedName("Latitude")
	public Double latitude;

	@SerializedName("Longitude")
	public Double longitude;

	@SerializedName("Accuracy")
	public Double accuracy;

	@SerializedName("Network")
	public WifiNetworkInfo network;

	/**
	 * Null when the Wi-Fi service is missing, when the scan results are null, or when reading them
	 * throws SecurityException; empty when the scan found nothing.
	 */
	@SerializedName("AvailableNetworks")
	public List<WifiNetworkInfo> availableNetworks;

	@SerializedName("LanguageCode")
	public String languageCode;

	public ClientNetworkInfo(Context context, double latitude, double longitude, Float accuracy)
	{
		// An all-zero triple means no location and leaves the fields null: (0, 0, 0f) is skipped,
		// but (0, 0, 5f) is kept. accuracy is unboxed in this test, so a null Float throws
		// NullPointerException.
		if (!(latitude == 0 && longitude == 0 && accuracy == 0))
		{
			this.latitude = latitude;
			this.longitude = longitude;
			this.accuracy = Double.valueOf(accuracy.doubleValue());
		}
		// Takes the language only, without the region; for example, a default locale of en_US
		// yields en.
		languageCode = Locale.getDefault().getLanguage();
		WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
		// getBSSID is called directly, so getWifiInfo must return non-null here; that BSSID lets
		// each scan entry be flagged as connected.
		availableNetworks = getWifiNetworks(wifiInfo.getBSSID(), context);
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		if (connectivityManager != null)
		{
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			// With no active network, or with a type other than mobile or Wi-Fi, network stays
			// null.
			if (activeNetwork != null)
				switch (activeNetwork.getType())
				{
					case ConnectivityManager.TYPE_MOBILE:
						network = getMobileNetwork( context );
						break;
					case ConnectivityManager.TYPE_WIFI:
						network = getConnectedNetwork( wifiInfo, availableNetworks );
						break;
					default:
						network = null;
						break;
				}
		}
	}

	public ClientNetworkInfo(Context context)
	{
		LocationHelper locationHelper = new LocationHelper(context);

		locationHelper.start(context);

		// Up to five attempts to obtain a location with a known accuracy
		for (int i=0;i<5;i++){
			Location location = locationHelper.getLastLocation();
			// The attempts run back to back with no delay, so they can only see a fix the helper
			// already holds. A fix with zero accuracy is skipped, and if none qualifies, the
			// location fields stay null.
			if (location != null && location.getAccuracy() != 0){
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				accuracy = Double.valueOf(location.getAccuracy());
				break;
			}
		}
		languageCode = Locale.getDefault().getLanguage();
		WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
		availableNetworks = getWifiNetworks(wifiInfo.getBSSID(), context);
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		if (connectivityManager != null)
		{
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			if (activeNetwork != null)
				switch (activeNetwork.getType())
				{
					case ConnectivityManager.TYPE_MOBILE:
						network = getMobileNetwork( context );
						break;
					case ConnectivityManager.TYPE_WIFI:
						network = getConnectedNetwork( wifiInfo, availableNetworks );
						break;
					default:
						network = null;
						break;
				}
		}
	}

	/**
	 * Maps each scan result to an entry with connectionTypeId 17, copying frequency, capabilities,
	 * level, SSID and BSSID. Reading scan results without the needed permission throws
	 * SecurityException, which is turned into a null list.
	 */
	private List<WifiNetworkInfo> getWifiNetworks(String connectedBssid, Context context)
	{
		try
		{
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null)
			{
				return null;
			}
			List<ScanResult> scanResults = wifiManager.getScanResults();
			if (scanResults == null)
			{
				return null;
			}
			List<WifiNetworkInfo> list = new ArrayList<>();
			for (ScanResult scanResult : scanResults)
			{
				// equals is called on the scan result's BSSID, so a null connectedBssid simply
				// marks no entry as connected.
				WifiNetworkInfo wifiNetworkInfo = new WifiNetworkInfo( scanResult.BSSID.equals( connectedBssid ) );

				wifiNetworkInfo.connectionTypeId = 17;
				wifiNetworkInfo.frequency = scanResult.frequency;
				wifiNetworkInfo.capabilities = scanResult.capabilities;
				wifiNetworkInfo.signalStrength = scanResult.level;
				wifiNetworkInfo.ssid = scanResult.SSID;
				wifiNetworkInfo.bssid = scanResult.BSSID;
				list.add( wifiNetworkInfo );
			}
			return list;
		}
		catch (SecurityException e)
		{
			return null;
		}
	}

	/**
	 * With a null or empty scan list, builds the connected entry directly from WifiInfo, with
	 * empty capabilities. Otherwise it returns the scan entry whose BSSID matches, or null if none
	 * matches.
	 */
	private WifiNetworkInfo getConnectedNetwork(WifiInfo wifiInfo, List<WifiNetworkInfo> networks)
    {
        WifiNetworkInfo wifiNetworkInfo = null;
        if (wifiInfo == null)
        {
            return null;
        }
        if (networks == null || networks.size() == 0)
        {
	        wifiNetworkInfo = new WifiNetworkInfo( true );
	        wifiNetworkInfo.connectionTypeId = 17;
	        wifiNetworkInfo.capabilities = "";
			wifiNetworkInfo.signalStrength = wifiInfo.getRssi();
			wifiNetworkInfo.ssid = wifiInfo.getSSID();
			wifiNetworkInfo.bssid = wifiInfo.getBSSID();
	        // WifiInfo.getFrequency exists only from API 21, so on older devices frequency stays
	        // null.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		        wifiNetworkInfo.frequency = wifiInfo.getFrequency();
        }
        else
	        for (WifiNetworkInfo next : networks)
	        {
		        // A match already has isUserConnected set, because getWifiNetworks was given this
		        // same WifiInfo's BSSID.
		        if (next.bssid.equals( wifiInfo.getBSSID() ))
		        {
			        wifiNetworkInfo = next;
			        break;
		        }
	        }
        return wifiNetworkInfo;
    }

	private WifiNetworkInfo getMobileNetwork(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
		if (telephonyManager == null)
		{
			return null;
		}
		WifiNetworkInfo wifiNetworkInfo = new WifiNetworkInfo( true );
		// The telephony network-type value is shifted up by one, so type 0 is sent as
		// ConnectionTypeID 1; the Wi-Fi-specific fields stay null.
		wifiNetworkInfo.connectionTypeId = telephonyManager.getNetworkType() + 1;
		wifiNetworkInfo.providerName = telephonyManager.getNetworkOperatorName();
		return wifiNetworkInfo;
	}
}
