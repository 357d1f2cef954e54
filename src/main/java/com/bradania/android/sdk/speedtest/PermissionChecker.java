/*
 * Decides which SDK features the host app may use by hashing its package name and comparing the
 * hash with a fixed list. The first match sets a shared mode value and turns on a chosen set of
 * flags in the returned Permissions object. The managers call getPermissions on every start and
 * check the flag they need.
 */
package com.bradania.android.sdk.speedtest;

import android.content.Context;

import com.bradania.android.sdk.util.NetworkUtils;

public class PermissionChecker {

    /**
     * Stays 0 until a hash matches. It is written only on a match, so a later call with no match
     * leaves the earlier value in place.
     */
    public static int speedTestMode = 0;
    /**
     * getPermissions writes this before matchesHash reads it, so matchesHash gives meaningful
     * answers only during or after that call.
     */
    private static String packageHash = "";

    public static class Permissions
    {
        private boolean canSpeedTest = false;
        private boolean canWifiTest = false;
        private boolean canPing = false;
        private boolean canLocation = false;

        private boolean canServers = false;
        private boolean canVideo = false;

        Permissions()
        {

        }

        /**
         * This is the only way to set canSpeedTest, canWifiTest, canPing and canLocation to true;
         * the other setters cover only servers and video.
         */
        void enableAll()
        {
            canSpeedTest = true;
            canWifiTest = true;
            canPing = true;
            canServers = true;
            canVideo = true;
            canLocation = true;
        }

        void setCanServers(boolean v)
        { canServers = v; }

        void setCanVideo(boolean v)
        { canVideo = v; }

        public boolean getCanSpeedTest()
        { return canSpeedTest; }

        public boolean getCanWifiTest()
        { return canWifiTest; }

        public boolean getCanPing()
        { return canPing; }

        public boolean getCanServers()
        { return canServers; }

        public boolean getCanVideo()
        { return canVideo; }


        public boolean getCanLocation()
        { return canLocation; }
    }

    public static Permissions getPermissions(Context context)
    {
        Permissions ret = new Permissions();

        // Features are granted by the hash of the host app's package name
        String package_name = context.getApplicationContext().getPackageName();
        packageHash = NetworkUtils.md5(package_name);
        // An empty hash skips every comparison and returns an object with all flags false.
        if(packageHash.isEmpty()) {
            return ret;
        }
        
        // The checks run in order, and the else-if chain stops at the first match. For example,
        // the third branch leaves canVideo false, so the Wi-Fi test stays blocked for that app.
        if (matchesHash("795237e872d31ed30e182273a1cd10bc")){
            speedTestMode = 'I';
            ret.enableAll();
        }
        else if (matchesHash("e524a28b1cec93e546a4aabba177ba01")){
            speedTestMode = 'I';
            ret.setCanServers(true);
            ret.setCanVideo(true);
        }
        else if (matchesHash("3e6b7f7ff57ca6b81bf8464c4a8465d2")){
            speedTestMode = '6';
            ret.setCanServers(true);
        }
        else if (matchesHash("c9874051807dcb2c1ced364e96d67110")){
            speedTestMode = 'G';
            ret.setCanServers(true);
        }
        else if (matchesHash("e8c18ff45d8597d8b18dded1533c2d92"))
        {
            speedTestMode = 'E';
            ret.enableAll();
        }

        return ret;
    }

    /**
     * Compares ignoring case, so upper- and lower-case hex digits both match.
     */
    private static boolean matchesHash(String s){
        return packageHash.equalsIgnoreCase(s);
    }

}
