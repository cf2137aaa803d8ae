// Stand-in for the cloud SDK's com.mitenia.aylasdk.util.ServiceUrls.
package com.mitenia.aylasdk.util;

/**
 * The cloud's services, as passed to MiteNia.getServiceUrl.
 */
public class ServiceUrls {
    public enum CloudService {
        Device
    }
}
