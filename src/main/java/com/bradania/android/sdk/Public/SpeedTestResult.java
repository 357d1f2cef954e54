/*
 * Holds one speed test's outcome, created only through Builder since the constructor is private;
 * setPing is the only mutator. The Builder captures the active connection type when it is
 * constructed and copies everything else at build time. Boxed fields separate missing measurements
 * from measured ones: the has methods check for null, while the isValid checks unbox and require
 * values above zero.
 */
package com.bradania.android.sdk.Public;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.util.NetworkUtils;

import java.io.Serializable;
import java.util.Date;

public class SpeedTestResult implements Serializable {

    //serialization version of this class
    private static final long serialVersionUID = 0L;

    /**
     * Test time in epoch milliseconds; stays 0 when the builder's date was never set, so getDate
     * then returns the epoch start.
     */
    private long dateInMillis;

    private Server server;
    private Integer ping;
    private Float downloadSpeed;
    private Float uploadSpeed;
    /**
     * Test duration in milliseconds, as passed to Builder.length.
     */
    private long length;

    /**
     * Never null in a built result, because the builder keeps these as primitive floats that
     * default to 0.
     */
    private Float longitude;
    private Float latitude;
    private Float accuracy;

    /**
     * A ConnectivityManager type or, on mobile, a TelephonyManager network type; the two id sets
     * overlap numerically, so read it together with connectionTypeHuman. Stays 0 when there was no
     * active network.
     */
    private int connectionType;
    private String connectionTypeHuman;
    
    /**
     * Copy of server.printInfo() taken at build time; null when no server was set.
     */
    private String serverInfo;

    private SpeedTestResult() {
    }

    @Override
    public String toString() {
        // Calls server.printInfo() directly, so a server must be set.
        return "Time=" + dateInMillis + "|Server=" + server.printInfo() + "|Ping=" +
                ping + "|DownloadSpeed=" + downloadSpeed + "|UploadSpeed=" +
                uploadSpeed + "|TestLength=" + length;
    }

    /**
     * True only when a server is set and ping, download and upload are all above zero; each
     * measurement must be present, because the checks unbox it.
     */
    public boolean isValid() {
        return isServerValid() && isPingValid() && isDownloadSpeedValid() && isUploadSpeedValid();
    }

    public boolean isServerValid() {
        return getServer() != null;
    }

    public boolean isPingValid(){
        // Unboxes ping, so it needs hasPing() to be true.
        return getPing() > 0;
    }

    public boolean isDownloadSpeedValid() {
        return getDownloadSpeed() > 0;
    }

    public boolean isUploadSpeedValid() {
        return getUploadSpeed() > 0;
    }

    public Date getDate(){
        return new Date(dateInMillis);
    }

    public Float getDownloadSpeed() {
        return downloadSpeed;
    }

    public Float getUploadSpeed() {
        return uploadSpeed;
    }

    public String getConnectionTypeHuman(){
        return connectionTypeHuman;
    }

    public int getConnectionTypeId() {
        return connectionType;
    }

    public Integer getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public boolean hasPing() {
        return this.ping != null;
    }

    public boolean hasDownloadSpeed() {
        return this.downloadSpeed != null;
    }

    public boolean hasUploadSpeed() {
        return this.uploadSpeed != null;
    }
    
    public boolean hasServerInfo() {
        // Empty text counts as no info.
        return this.serverInfo != null && !this.serverInfo.equals("");
    }

    public String getServerInfo() {
        return serverInfo;
    }

    public Server getServer() {
        return server;
    }

    public long getLength() {
        return length;
    }

    public Float getLatitude() {
        return latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public Float getAccuracy() {
        return accuracy;
    }


    // --- BUILDER ---
    public static class Builder {
        private Server server;
        private Integer ping;
        private Float downloadSpeed;
        private Float uploadSpeed;
        private Integer connectionType;
        private String connectionTypeHuman;

        private float longitude;
        private float latitude;
        private float accuracy;

        private long length;
        private long dateInMillis;

        /**
         * The connection type is read here at construction, not in build(), so a builder made
         * before a network switch reports the earlier network.
         */
        public Builder(Context context) {
            initConnectionType(context);
        }

        private void initConnectionType(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no connectivity service or no active network, connectionType stays null and the
            // built result keeps 0.
            final NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
            if (null != activeNetwork) {
                this.connectionType = activeNetwork.getType();
                // On mobile, the coarse ConnectivityManager type is replaced by the
                // TelephonyManager radio type, such as an LTE network type, when the telephony
                // service is available.
                if (this.connectionType == ConnectivityManager.TYPE_MOBILE) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        this.connectionType = tm.getNetworkType(); //more accurate data used
                    }
                }
            }
            // Computed separately, so the human-readable name is set even when there is no active
            // network.
            connectionTypeHuman = NetworkUtils.getNetworkTypeName(context);
        }

        public Builder targetServer(Server server) {
            this.server = server;
            return this;
        }

        /**
         * date must not be null.
         */
        public Builder date(Date date) {
            this.dateInMillis = date.getTime();
            return this;
        }

        public Builder ping(int ping) {
            this.ping = ping;
            return this;
        }

        public Builder downloadSpeed(float downloadSpeed) {
            this.downloadSpeed = downloadSpeed;
            return this;
        }

        public Builder uploadSpeed(float uploadSpeed) {
            this.uploadSpeed = uploadSpeed;
            return this;
        }

        public Builder length(long testLengthInMilliSec) {
            this.length = testLengthInMilliSec;
            return this;
        }

        /**
         * Narrowed from double to float, which keeps about seven significant digits, so 12.3456789
         * survives but finer fractions may be rounded.
         */
        public Builder longitude(double longitude) {
            this.longitude = (float)longitude;
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = (float)latitude;
            return this;
        }

        public Builder accuracy(double accuracy) {
            this.accuracy = (float)accuracy;
            return this;
        }

        public SpeedTestResult build() {
            SpeedTestResult speedTestResult = new SpeedTestResult();
            // Copied only when known, leaving the int default 0 otherwise.
            if (this.connectionType != null) speedTestResult.connectionType = this.connectionType;
            speedTestResult.connectionTypeHuman = this.connectionTypeHuman;
            speedTestResult.downloadSpeed = this.downloadSpeed;
            speedTestResult.uploadSpeed = this.uploadSpeed;
            speedTestResult.ping = this.ping;
            speedTestResult.longitude = this.longitude;
            speedTestResult.latitude = this.latitude;
            speedTestResult.accuracy = this.accuracy;
            speedTestResult.dateInMillis = this.dateInMillis;
            speedTestResult.server = this.server;
            // serverInfo is a snapshot string, so later changes to the server object do not change
            // it.
            if(this.server!=null){
                speedTestResult.serverInfo=this.server.printInfo();
            }
            speedTestResult.length = this.length;
            return speedTestResult;
        }

    }

}
