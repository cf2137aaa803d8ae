// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaDeviceNotificationApp.
package com.mitenia.aylasdk;

/**
 * Application trigger of a device notification.
 */
public class AylaDeviceNotificationApp extends AylaServiceApp {
    public void configureAsPushFCM(String registrationId, String message, String pushSound, String pushMdata) {
        configurePush(null, registrationId, message, pushSound, pushMdata);
    }
}
