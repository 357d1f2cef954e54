package com.bradania.android.sdk.Public;

import java.io.Serializable;

/**
 * Result of one Wifi speed test: the connection's frequency and RSSI and the average speed in Mbit/s.
 */
public class WifiSpeedTestResult implements Serializable {

    private static final long serialVersionUID = 0L;

    private int frequency;
    private int rssi;
    private double averageSpeed;

    public WifiSpeedTestResult(int frequency, int rssi, double averageSpeed) {
        this.frequency = frequency;
        this.rssi = rssi;
        this.averageSpeed = averageSpeed;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getRssi() {
        return rssi;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    @Override
    public String toString() {
        return "Frequency=" + frequency + "|RSSI=" + rssi + "|AverageSpeed=" + averageSpeed;
    }
}
