// Stand-in for the cloud SDK's com.mitenia.aylasdk.setup.AylaWifiScanResults.
package com.mitenia.aylasdk.setup;

/**
 * The Wi-Fi networks a device being set up can see.
 */
public class AylaWifiScanResults {
    public static class Result {
        public String ssid;
        /** Signal strength in dBm. */
        public int signal;
        /** "None" for an open network, else the kind of security (e.g. "WPA2_Personal"). */
        public String security;
    }

    public Result[] results;
}
