// Stand-in for the cloud SDK's com.mitenia.aylasdk.setup.AylaSetupDevice.
package com.mitenia.aylasdk.setup;

/**
 * The device being set up, as it reports itself on its access point.
 */
public class AylaSetupDevice {
    private final String mDsn;

    AylaSetupDevice(String dsn) {
        mDsn = dsn;
    }

    public String getDsn() {
        return mDsn;
    }
}
