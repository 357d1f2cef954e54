/*
 * Wraps a UserInfoRequest under the JSON key userObject, just as MobileTestWrapper wraps a speed
 * test.
 */
package com.bradania.android.sdk.api.model;

import com.google.gson.annotations.SerializedName;

public class UserObjectWrapper
{
	@SerializedName("userObject")
	public UserInfoRequest userObject;

	public UserObjectWrapper(UserInfoRequest userInfoRequest)
	{
		this.userObject = userInfoRequest;
	}
}
