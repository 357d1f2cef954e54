/*
 * Gson root model for a server list reply: client wraps an ip value and targets lists the server
 * entries. targets stays null, not empty, when the JSON has no targets array.
 */
package com.bradania.android.sdk.server.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerListResponse {

    @SerializedName("client")
    @Expose
    private IpResponse client;
    @SerializedName("targets")
    @Expose
    private List<ServerTarget> targets = null;


    public List<ServerTarget> getTargets() {
        return targets;
    }

    public IpResponse getClient() {
        return client;
    }

}
