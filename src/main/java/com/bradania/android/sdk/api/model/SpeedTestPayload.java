/*
 * Builds the upload record for one speed test from a SpeedTestResult, the chosen Server and a
 * ClientNetworkInfo, then adds telephony and Build device details. The constructor turns the
 * results into nested measurement objects. It then wraps the client id, a license built from
 * PermissionChecker.speedTestMode and the network snapshot in a UserInfo, and calls fillDeviceInfo
 * last. The nested SpeedMeasurement, PingMeasurement and UserInfo carry no SerializedName, so
 * their JSON keys are their Java field names.
 */
package com.bradania.android.sdk.api.model;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.diagnostics.CommandRunner;
import com.bradania.android.sdk.speedtest.PermissionChecker;

public class SpeedTestPayload
{
	@SerializedName("Download")
	public SpeedMeasurement download;

	@SerializedName("Upload")
	public SpeedMeasurement upload;

	@SerializedName("Ping")
	public PingMeasurement ping;

	@SerializedName("User")
	public UserInfo user;

	@SerializedName("Server")
	public Server server;

	@SerializedName("NetworkOperatorName")
	public String networkOperatorName;

	@SerializedName("NetworkOperatorCode")
	public String networkOperatorCode;

	@SerializedName("DeviceBrand")
	public String deviceBrand;

	@SerializedName("Device")
	public String device;

	@SerializedName("DeviceHardware")
	public String deviceHardware;

	@SerializedName("BuildId")
	public String buildId;

	@SerializedName("Manufacturer")
	public String manufacturer;

	@SerializedName("DeviceModel")
	public String deviceModel;

	@SerializedName("DeviceProduct")
	public String deviceProduct;

	/**
	 * Plain ints, so an unknown cell is sent as -1 rather than left out.
	 */
	@SerializedName("DeviceCdmaCellId")
	public int deviceCdmaCellId;

	@SerializedName("DeviceGsmCellId")
	public int deviceGsmCellId;

	@SerializedName("CarrierName")
	public String carrierName;

	@SerializedName("IsoCountryCode")
	public String isoCountryCode;

	@SerializedName("MobileCountryCode")
	public String mobileCountryCode;

	@SerializedName("MobileNetworkCode")
	public String mobileNetworkCode;

	@SerializedName("VpnActive")
	public int vpnActive;

	/**
	 * Stays null unless the server's domain matches the check in the constructor.
	 */
	@SerializedName("CDNPoP")
	public String cdnPop;

	public SpeedTestPayload(Context context, int clientId, ClientNetworkInfo clientNetworkInfo, Server server, SpeedTestResult result, int vpnActive)
	{
		// The license id comes from PermissionChecker.speedTestMode rather than from the client.
		this.user = new UserInfo(clientId, new ClientLicense(PermissionChecker.speedTestMode), clientNetworkInfo);
		this.server = server;
		this.ping = new PingMeasurement(result.getPing().intValue());
		// Speeds are multiplied by 1000 and truncated to int: 12.3456 becomes 12345.6 and is sent
		// as 12345. The ping is truncated by intValue.
		this.download = new SpeedMeasurement((int)(result.getDownloadSpeed().floatValue()*1000));
		this.upload = new SpeedMeasurement((int)(result.getUploadSpeed().floatValue()*1000));
		this.vpnActive = vpnActive;
		// server.Domain must be non-null here. For domains containing probe-host.example, the
		// server's city is recorded as the CDN point of presence.
		if (server.Domain.contains("probe-host.example"))
			this.cdnPop = server.Location.City;

		fillDeviceInfo( context );
	}

	@Override
	public String toString()
	{
		return ("downloadSpeed - " + download +
				", uploadSpeed - " + upload +
				", pingResult - " + ping +
				", user - " + user +
				", server - " + server +
				", networkOperatorCode - " + networkOperatorCode +
				", networkOperatorName - " + networkOperatorName +
				", device - " + device +
				", deviceBrand - " + deviceBrand +
				", deviceHardware - " + deviceHardware +
				", deviceModel - " + deviceModel +
				", deviceProduct - " + deviceProduct +
				", deviceCdmaCellId - " + deviceCdmaCellId +
				", deviceGsmCellId - " + deviceGsmCellId +
				", build_id - " + buildId +
				", manufacturer - " + manufacturer +
				", carrierName - " + carrierName +
				", isoCountryCode - " + isoCountryCode +
				", mobileCountryCode - " + mobileCountryCode +
				", mobileNetworkCode - " + mobileNetworkCode +
				", CDNPoP - " + cdnPop +
				", vpnActive - " + vpnActive);
	}

	/**
	 * Without a TelephonyManager, the operator name, code and country stay null, and so
	 * carrierName and both mobile codes stay null too.
	 */
	private void fillDeviceInfo(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
		if (telephonyManager != null)
		{
			networkOperatorName = telephonyManager.getNetworkOperatorName();
			networkOperatorCode = telephonyManager.getNetworkOperator();

			isoCountryCode = telephonyManager.getNetworkCountryIso();
		}
		deviceBrand = Build.BRAND;
		device = Build.DEVICE;
		deviceHardware = Build.HARDWARE;
		buildId = Build.ID;
		manufacturer = Build.MANUFACTURER;
		deviceModel = Build.MODEL;
		deviceProduct = Build.PRODUCT;
		// Without the location permission there is no serving cell, and both cell ids stay -1.
		CellLocation cellLocation = CommandRunner.getCellLocation(context);
		// At most one of the two type checks can match, so the other id is read from a freshly
		// built empty location whose id is -1. A GSM cell, for example, yields its real cid and a
		// CDMA id of -1.
		CdmaCellLocation cdmaCellLocation = cellLocation instanceof CdmaCellLocation ? (CdmaCellLocation) cellLocation : new CdmaCellLocation();
		deviceCdmaCellId = cdmaCellLocation.getBaseStationId();

		GsmCellLocation gsmCellLocation = cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : new GsmCellLocation();
		deviceGsmCellId = gsmCellLocation.getCid();

		carrierName = networkOperatorName;

		// Operator code is MCC (first three digits) followed by MNC
		if (!TextUtils.isEmpty(networkOperatorCode) && networkOperatorCode.length() >= 3)
		{
			mobileCountryCode = networkOperatorCode.substring(0, 3);
			// A code of exactly three characters yields only the country code; 123456 splits into
			// 123 and 456, while 123 leaves mobileNetworkCode null.
			if (networkOperatorCode.length() >= 4)
			{
				mobileNetworkCode = networkOperatorCode.substring(3);
			}
		}
	}

	/**
	 * Speed value holder; the no-arg constructor leaves speedInKbps null.
	 */
	public static class SpeedMeasurement
	{
		public SpeedMeasurement()
		{
		}

		public SpeedMeasurement(int speedInKbps)
		{
			this.speedInKbps = speedInKbps;
		}

		/**
		 * Boxed, so a measurement made by the no-arg constructor serializes without a value.
		 */
		public Integer speedInKbps;

		@Override
		public String toString()
		{
			return ("speedInKbps - " + speedInKbps);
		}
	}

	/**
	 * Ping holder; the no-arg constructor leaves timeMs null.
	 */
	public static class PingMeasurement
	{
		public PingMeasurement()
		{

		}

		public PingMeasurement(int timeMs)
		{
			this.timeMs = timeMs;
		}

		public Integer timeMs;

		@Override
		public String toString()
		{
			return ("time - " + timeMs);
		}
	}

	/**
	 * Not static, so each instance is tied to an enclosing SpeedTestPayload and can only be
	 * created through one.
	 */
	public class UserInfo
	{
		public Integer clientId;

		public ClientLicense license;

		public ClientNetworkInfo networkInfo;

		public UserInfo(Integer clientId, ClientLicense clientLicense, ClientNetworkInfo networkInfo)
		{
			this.clientId = clientId;
			this.license = clientLicense;
			this.networkInfo = networkInfo;
		}
	}
}
