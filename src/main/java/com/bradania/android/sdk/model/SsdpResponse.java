/*
 * Keeps the LOCATION header of an SSDP reply, which alone decides equality and hash.
 * parseDescription then takes the device description XML and stores the service type and control
 * URL of its first WAN connection service; both stay null until a match is found.
 */
package com.bradania.android.sdk.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One gateway's answer to an SSDP search, and the WAN connection service from its description.
 * Two answers with the same LOCATION are the same device.
 */
public class SsdpResponse {

    /**
     * MULTILINE lets ^ and $ match at each header line of the reply, the header name matches in
     * any case, and the URL is the first run of non-space characters.
     */
    private static final Pattern locationHeader = Pattern.compile("^LOCATION:\\s*(\\S+)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern service = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL);
    private static final Pattern serviceType = Pattern.compile("<serviceType>\\s*(.*?)\\s*</serviceType>", Pattern.DOTALL);
    private static final Pattern controlUrl = Pattern.compile("<controlURL>\\s*(.*?)\\s*</controlURL>", Pattern.DOTALL);

    private final String location;
    private String serviceTypeValue;
    private String controlUrlValue;

    public SsdpResponse(String ip, String reply) {
        Matcher matcher = locationHeader.matcher(reply);
        // A reply without a LOCATION header leaves location null.
        this.location = matcher.find() ? matcher.group(1) : null;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Finds the WANIPConnection or WANPPPConnection service of the device description.
     */
    public void parseDescription(String xml) {
        Matcher services = service.matcher(xml);
        while (services.find()) {
            Matcher type = serviceType.matcher(services.group(1));
            Matcher url = controlUrl.matcher(services.group(1));
            // Both tags must sit in the same service block; the first WANIPConnection or
            // WANPPPConnection block wins and later ones are ignored.
            if (type.find() && url.find()
                    && (type.group(1).contains(":WANIPConnection:") || type.group(1).contains(":WANPPPConnection:"))) {
                serviceTypeValue = type.group(1);
                controlUrlValue = url.group(1);
                return;
            }
        }
    }

    public String getServiceType() {
        return serviceTypeValue;
    }

    public String getControlUrl() {
        return controlUrlValue;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf maps a null location to "null", so two responses without LOCATION count
        // as equal.
        return o instanceof SsdpResponse && String.valueOf(location).equals(String.valueOf(((SsdpResponse) o).location));
    }

    @Override
    public int hashCode() {
        return String.valueOf(location).hashCode();
    }
}
