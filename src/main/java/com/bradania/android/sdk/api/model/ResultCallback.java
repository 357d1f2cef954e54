/*
 * Result callback; passing a String argument selects the String overload at compile time.
 */
package com.bradania.android.sdk.api.model;

public interface ResultCallback
{
	void onResult(Object object);

	void onResult(String error);
}
