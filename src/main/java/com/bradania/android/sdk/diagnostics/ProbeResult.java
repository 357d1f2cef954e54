/*
 * Mutable result record for one probe run. It holds location and server text, lists of URLs and
 * speeds as synchronized Vectors, and the measured download, upload and ping. Those three start at
 * -1 so that an unset value differs from a measured zero; jitter starts at 0.
 */
package com.bradania.android.sdk.diagnostics;

import java.util.List;
import java.util.Vector;

public class ProbeResult {
    public String ip = "";
    public String server = "";
    public String country = "";
    public String city = "";
    public String isp = "";
    public List<String> urls = new Vector<>();
    public List<Double> speeds = new Vector<>();
    public String userAgent = "";
    public String hostname = "";
    public String testId = "";
    public double downloadSpeed = -1;
    public double uploadSpeed = -1;
    public double ping = -1;
    public double jitter;
    public int errorCode = 0;
    public int retryCount = 0;
    public String message = "";
}
