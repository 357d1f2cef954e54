/*
 * Wraps one speed-test payload under the JSON key mobileTakenTest for serialization.
 */
package com.bradania.android.sdk.api.model;

import com.google.gson.annotations.SerializedName;

public class MobileTestWrapper
{
	@SerializedName("mobileTakenTest")
	public SpeedTestPayload mobileTest;

	public MobileTestWrapper(SpeedTestPayload payload)
	{
		this.mobileTest = payload;
	}
}
