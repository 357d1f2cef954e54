/*
 * Runs the system ping command, waits for it to finish, and returns the integer part of the first
 * slash-enclosed decimal in its output, or -1.
 */
package com.bradania.android.sdk.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pinger {
    public static int ping(String host, int pingCount, int pingTimeout, double pingInterval) {
        // Arguments passed separately so the host cannot add further options
        String[] pingCommand = new String[]{"ping", "-c", String.valueOf(pingCount), "-i", String.valueOf(pingInterval), "-w", String.valueOf(pingTimeout), host};

        try {
            Process process = Runtime.getRuntime().exec(pingCommand);

            int trialCount = 0;
            // Checks once a second; exitValue throws while the process is still running. With a
            // pingTimeout of 3, it checks up to four times.
            while (trialCount <= pingTimeout) {
                try {
                    process.exitValue();
                    break;
                } catch (Throwable t) {
                }
                NetworkUtils.sleep(1000);
                trialCount++;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            // On a summary line such as "rtt min/avg/max/mdev = 10.1/20.4/30.9/1.2 ms", the first
            // match is /20.4/, which gives 20.
            Pattern pattern = Pattern.compile("/(\\d+)\\.\\d+/");

            String s;
            while ((s = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(s);
                if (matcher.find()) {
                    // destroy also closes the process's streams, the reader's among them
                    process.destroy();
                    return Integer.parseInt(matcher.group(1));
                }
            }
            reader.close();
            process.destroy();
            // Returns -1 when no line matches, and also on any exception.
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
