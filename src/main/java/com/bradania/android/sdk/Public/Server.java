package com.bradania.android.sdk.Public;

import java.io.Serializable;

/**
 * One test server as the server list gives it (filled by Gson). A host builds one to pass a custom
 * server to BradaniaSDK.SpeedTest.startTest.
 */
public class Server implements Serializable {

    private static final long serialVersionUID = 0L;

    public String Domain;
    public String Scheme;
    public String DownloadFolderPath;
    public String UploadFolderPath;
    public String Script;
    public Location Location = new Location();

    public static class Location implements Serializable {

        private static final long serialVersionUID = 0L;

        public String City;
        public String Country;
        public String CountryCode;
    }

    /**
     * One line naming the server and its place.
     */
    public String printInfo() {
        return Domain + " (" + Location.City + ", " + Location.Country + ")";
    }
}
