/*
 * Finds UPnP Internet Gateway Devices on the local Wi-Fi network from its own thread. run holds a
 * multicast lock, sends one SSDP M-SEARCH, gathers matching HTTP 200 replies for about a second,
 * then has fetchDescription download each reply's description. Devices whose description yields a
 * service type and a control URL go into the result set. Callers read that set and the error text
 * through getDevices and getErrorLog once the thread has ended, for example after join.
 */
package com.bradania.android.sdk.ssdp;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bradania.android.sdk.model.SsdpResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;

public class SsdpDiscoverer extends Thread {

    private Context context;

    /**
     * Each failure appends a dash and its message, so several errors build up in one string.
     */
    private String errorLog = "";

    private static String searchTarget = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    private static int defaultPort = 1900;

    private int port;
    private String multicastAddress;
    private String searchRequest;

    private HashSet<SsdpResponse> devices = new HashSet<>();

    public SsdpDiscoverer(Context context) {
        this.context = context;
        this.port = defaultPort;
        this.multicastAddress = "239.255.255.250";
        // MX: 1 asks devices to answer within one second, matching the listening window, and ST
        // limits answers to gateways. The blank line ends the headers.
        this.searchRequest = "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: " + multicastAddress + ":" + Integer.toString(port) + "\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 1\r\n" +
                "ST: " + searchTarget + "\r\n\r\n";
    }

    @Override
    public void run() {
        DatagramSocket multicastSocket = null;

        WifiManager.MulticastLock lock;

        WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The multicast lock lets the Wi-Fi interface accept multicast traffic. Without a
        // WifiManager, discovery stops and only the error is recorded.
        if(wifi != null){
            lock = wifi.createMulticastLock("The Lock");
            lock.acquire();
        }
        else{
            errorLog += "-Disabled WifiManager";
            return;
        }

        try {

            InetAddress inetMulticastAddr = InetAddress.getByName(multicastAddress);
            multicastSocket = new DatagramSocket();
            multicastSocket.setReuseAddress(true);

            DatagramPacket sendPacket = new DatagramPacket(searchRequest.getBytes(), searchRequest.length(), inetMulticastAddr, port);
            multicastSocket.send(sendPacket);

            // The timeout keeps receive from blocking past the collection window.
            multicastSocket.setSoTimeout(1000);

            HashSet<SsdpResponse> ssdpResponseHashSet = new HashSet<>();

            // Collect gateway answers for one second after the search request
            long endTime = System.currentTimeMillis() + 1 * 1000L;
            while (System.currentTimeMillis() < endTime) {
                DatagramPacket receivePacket = new DatagramPacket(new byte[1024], 1024);

                // A timeout is swallowed so that the loop checks the deadline again.
                try {
                    multicastSocket.receive(receivePacket);
                } catch (SocketTimeoutException e) {
                }

                String result = new String(receivePacket.getData(), 0, receivePacket.getLength());

                // Keeps only replies whose status line starts with HTTP/1.1 200, in any letter
                // case, and whose text contains the gateway search target.
                if((result.substring(0,12).toUpperCase().equals("HTTP/1.1 200")) && (result.contains(searchTarget))){
                    SsdpResponse response = new SsdpResponse(receivePacket.getAddress().getHostAddress(), result);
                    ssdpResponseHashSet.add(response);
                }
            }

            // Descriptions are fetched only after the window closes, so slow HTTP calls do not cut
            // into the listening time.
            for(SsdpResponse p :ssdpResponseHashSet){
                fetchDescription(p.getLocation(), p);
            }

        } catch (Throwable e) {
            // Any Throwable is logged rather than ending the thread. finally still releases the
            // lock and closes the socket.
            errorLog += "-" + e.getMessage();
        }
        finally
        {
            if (lock!=null){
                lock.release();
            }

            if (multicastSocket!=null)
            {
                multicastSocket.close();
            }
        }
    }

    // Downloads the device description and keeps the device if the description could be parsed
    private void fetchDescription(String urlStr, SsdpResponse ssdpResponse) {
        URL url;
        HttpURLConnection urlConnection = null;
        StringBuilder result = new StringBuilder();
        try {
            url = new URL(urlStr);
            // Firebase Performance Monitoring wraps the connection to trace it. The body is read
            // line by line and joined without line breaks.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            ssdpResponse.parseDescription(result.toString());
            // A response that parses without both a service type and a control URL is dropped
            // without an error entry.
            if((ssdpResponse.getServiceType() != null) && (ssdpResponse.getControlUrl() != null))
                devices.add(ssdpResponse);
        } catch (Exception e) {
            errorLog += "-" + e.getMessage();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public String getErrorLog() {
        return errorLog;
    }

    /**
     * Returns the live set, not a copy, so caller changes affect this object.
     */
    public HashSet<SsdpResponse> getDevices() {
        return devices;
    }
}
