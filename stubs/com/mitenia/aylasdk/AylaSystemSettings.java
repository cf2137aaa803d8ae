// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaSystemSettings.
package com.mitenia.aylasdk;

import android.content.Context;

/**
 * Settings handed to MiteNia.initialize.
 */
public class AylaSystemSettings {
    public enum ServiceLocation {
        USA
    }

    public enum ServiceType {
        Field, Development
    }

    /**
     * Names the properties the SDK fetches for a device when the device list loads.
     */
    public interface DeviceDetailProvider {
        String[] getManagedPropertyNames(AylaDevice device);
    }

    public int defaultNetworkTimeoutMs;
    public String appId;
    public String appSecret;
    public Context context;
    public ServiceLocation serviceLocation;
    public ServiceType serviceType;
    public boolean allowOfflineUse;
    public boolean allowLANConnectionToSharedDevices;
    public DeviceDetailProvider deviceDetailProvider;
}
