/*
 * Gson model holding the ip value of a JSON object; the value is null when the key is absent.
 */
package com.bradania.android.sdk.server.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IpResponse {
    @SerializedName("ip")
    @Expose
    private String ip;

    public String getIp() {
        return ip;
    }

}
