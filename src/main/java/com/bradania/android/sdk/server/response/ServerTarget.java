/*
 * Gson model for one server entry: a url string and a nested location object, each null when
 * missing from the JSON.
 */
package com.bradania.android.sdk.server.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerTarget {
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("location")
    @Expose
    private LocationInfo location;

    public String getUrl() {
        return url;
    }

    public LocationInfo getLocation() {
        return location;
    }

}
