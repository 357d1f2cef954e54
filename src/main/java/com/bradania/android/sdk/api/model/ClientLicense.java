/*
 * Gson-serialized license record that pairs a caller-supplied Id with a fixed LicenseId of 35.
 */
package com.bradania.android.sdk.api.model;

import com.google.gson.annotations.SerializedName;

public class ClientLicense
{
	@SerializedName("Id")
	public int id;

	@SerializedName("LicenseId")
	public int licenseId;

	public ClientLicense(int id)
	{
		this.id = id;

		licenseId = 35;
	}
}
