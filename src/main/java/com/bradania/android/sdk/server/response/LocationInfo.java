/*
 * Gson model for a location object with country and city strings; each getter returns null when
 * its key is missing from the JSON.
 */
package com.bradania.android.sdk.server.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationInfo {

    @SerializedName("country")
    @Expose
    private String country;
    @SerializedName("city")
    @Expose
    private String city;


    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

}
