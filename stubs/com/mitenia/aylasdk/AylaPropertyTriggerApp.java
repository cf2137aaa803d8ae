// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaPropertyTriggerApp.
package com.mitenia.aylasdk;

/**
 * Application trigger of a property trigger.
 */
public class AylaPropertyTriggerApp extends AylaServiceApp {
    public void configureAsPushFCM(String applicationId, String registrationId, String message, String pushSound, String pushMdata) {
        configurePush(applicationId, registrationId, message, pushSound, pushMdata);
    }
}
