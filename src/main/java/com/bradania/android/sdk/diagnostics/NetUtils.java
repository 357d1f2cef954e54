/*
 * Static helpers for diagnostics: gzip plus Base64 encoding of text or byte buffers and its
 * reverse, rough character counts of the request and response headers of an HttpURLConnection, and
 * a public IP lookup from a JSON reply. The methods share no state and none of them throws. On
 * failure, the codec methods return "|ERROR=" followed by the exception message, the header counts
 * return -1 and the IP lookup returns an empty string.
 */
package com.bradania.android.sdk.diagnostics;

import android.util.Base64;

import com.bradania.android.sdk.util.CrashReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NetUtils {

    /**
     * Gzips the stream's current bytes and returns them as single-line Base64 (NO_WRAP), so the
     * text fits in one field. The result is assigned only as the last step, so on failure it is
     * exactly "|ERROR=" plus the message.
     */
    public static String compressToBase64(ByteArrayOutputStream memoryStream) {
        String result = "";

        try {
            ByteArrayOutputStream gZipStream = new ByteArrayOutputStream();
            GZIPOutputStream gZipOutputStream = new GZIPOutputStream(gZipStream);

            gZipOutputStream.write(memoryStream.toByteArray());
            // Close must come before reading the buffer, because closing finishes the deflater and
            // writes the gzip trailer; reading earlier would give a truncated archive.
            gZipOutputStream.close();

            byte[] bytes = gZipStream.toByteArray();
            gZipStream.close();
            result = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            CrashReporter.log(e);
            result += "|ERROR=" + e.getMessage();
        }
        return result;
    }

    /**
     * Encodes text the same way, using its UTF-8 bytes. Null or empty input returns an empty
     * string instead of a gzip of nothing.
     */
    public static String compressToBase64(String input) {
        String result = "";

        try
        {
            if ((input == null) || input.isEmpty()) return result;

            ByteArrayOutputStream gZipStream = new ByteArrayOutputStream();
            GZIPOutputStream gZipOutputStream = new GZIPOutputStream(gZipStream);

            gZipOutputStream.write(input.getBytes("UTF-8"));
            gZipOutputStream.close();

            byte[] bytes = gZipStream.toByteArray();
            gZipStream.close();
            result = Base64.encodeToString(bytes, Base64.NO_WRAP);

        } catch (Exception e) {
            CrashReporter.log(e);
            result += "|ERROR=" + e.getMessage();
        }
        return result;
    }

    /**
     * Reverses compressToBase64(String): decodes the Base64 with DEFAULT flags, gunzips the result
     * and turns the whole output into a UTF-8 string. Null or empty input returns an empty string.
     * Input that is not Base64, or not gzip, gives "|ERROR=" plus the message.
     */
    public static String decompressFromBase64(String input) {
        String result = "";

        try
        {
            if ((input == null) || input.isEmpty()) return result;
            int bytesRead;
            byte[] inputBytes = Base64.decode(input, Base64.DEFAULT);
            // Reads go through this buffer in pieces of at most 32 bytes; 100 decompressed bytes
            // might come as 32, 32, 32 and 4 before -1.
            byte[] outBytes = new byte[32];

            ByteArrayInputStream gZipStream = new ByteArrayInputStream(inputBytes);

            // Create new GZIPInputStream object
            GZIPInputStream gzipInputStream = new GZIPInputStream(gZipStream, 32);

            // Collect all bytes first so multi-byte characters are not split between chunks
            ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
            while ((bytesRead = gzipInputStream.read(outBytes)) != -1) {
                decompressed.write(outBytes, 0, bytesRead);
            }

            gzipInputStream.close();
            gZipStream.close();
            result = decompressed.toString("UTF-8");
        } catch (Exception e) {
            CrashReporter.log(e);
            result += "|ERROR=" + e.getMessage();
        }
        return result;
    }

    public static int getRequestHeaderSize(HttpURLConnection httpUrlConnection) {
        try {
            int result = 0;
            Map<String, List<String>> headers = httpUrlConnection.getRequestProperties();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                for (String value : entry.getValue()) {
                    result += entry.getKey().length() + 2 + value.length() + 2;
                }
            }
            result += 2;
            return result;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Counts the received headers the same way. getHeaderFields stores the status line under a
     * null key, which is skipped, so the status line is not counted.
     */
    public static int getResponseHeaderSize(HttpURLConnection httpUrlConnection) {
        try {
            int result = 0;
            Map<String, List<String>> headers = httpUrlConnection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() == null) continue;
                for (String value : entry.getValue()) {
                    result += entry.getKey().length() + 2 + value.length() + 2;
                }
            }
            result += 2;
            return result;
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * Fetches a JSON reply through NetTools.fetchUrlContent, with 4096L as its second argument. It
     * takes the text between the last occurrence of the marker "ip": " (with exactly one space)
     * and the last double quote in the reply. The reply must also contain a "dns" key. The
     * candidate is kept only if InetAddress.getByName accepts it; otherwise, or on any exception,
     * the result is an empty string.
     */
    public static String getPublicIp() {
        String ip = "";
        try {
            String response = NetTools.fetchUrlContent("https://edns.ip-api.com/json", 4096L);
            if (!response.isEmpty() && response.contains("\"dns\"") && response.contains("\"ip\": \"")) {
                String candidate = response.substring(response.lastIndexOf("\"ip\": \"") + 7, response.lastIndexOf("\""));
                InetAddress.getByName(candidate);   // checks that the value is a valid address
                ip = candidate;
            }
        } catch (Exception e) {
            CrashReporter.log(e);
        }

        return ip;
    }



}
