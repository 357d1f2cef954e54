/*
 * One network entry, built from either a Wi-Fi scan result, WifiInfo or the mobile connection, and
 * serialized with Gson. The constructor sets only isUserConnected; any field the builder leaves
 * unset stays null.
 */
package com.bradania.android.sdk.api.model;

import com.google.gson.annotations.SerializedName;

public class WifiNetworkInfo
{
	@SerializedName("BSSID")
	public String bssid;

	@SerializedName("Capabilities")
	public String capabilities;

	@SerializedName("ConnectionTypeID")
	public Integer connectionTypeId;

	@SerializedName("Frequency")
	public Integer frequency;

	/**
	 * A primitive boolean, so false is still written while unset boxed fields are left out.
	 */
	@SerializedName("IsUserConnected")
	public boolean isUserConnected;

	@SerializedName("ProviderName")
	public String providerName;

	@SerializedName("SignalStrength")
	public Integer signalStrength;

	@SerializedName("SSID")
	public String ssid;

	/**
	 * isUserConnected marks whether this entry is the currently connected network.
	 */
	public WifiNetworkInfo(boolean isUserConnected)
	{
		this.isUserConnected = isUserConnected;
	}
}
