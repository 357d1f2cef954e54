/*
 * Request body that pairs a user id with a ClientLicense and a ClientNetworkInfo snapshot,
 * serialized as Id, Client and Location; UserObjectWrapper nests it.
 */
package com.bradania.android.sdk.api.model;

import com.google.gson.annotations.SerializedName;

public class UserInfoRequest
{
	@SerializedName("Id")
	public Integer id;

	@SerializedName("Client")
	public ClientLicense client;

	@SerializedName("Location")
	public ClientNetworkInfo location;

	public UserInfoRequest(Integer id, ClientLicense client, ClientNetworkInfo location)
	{
		this.id = id;
		this.client = client;
		this.location = location;
	}
}
