// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaServiceApp.
package com.mitenia.aylasdk;

/**
 * An application trigger: how the service tells the user (SMS, e-mail or push) when its trigger
 * fires.
 */
public class AylaServiceApp {
    public enum NotificationType {
        SMS, EMail, FCMPush, BaiduPush
    }

    int id;
    NotificationType notificationType;
    String applicationId;
    String countryCode, phoneNumber, username, message, emailAddress, registrationId, channelId, pushSound, pushMdata;
    AylaEmailTemplate emailTemplate;

    public void configureAsSMS(String countryCode, String phoneNumber, String username, String message) {
        notificationType = NotificationType.SMS;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.username = username;
        this.message = message;
    }

    /**
     * A null contact keeps the address given with setEmailAddress.
     */
    public void configureAsEmail(String contact, String message, String username, AylaEmailTemplate emailTemplate) {
        notificationType = NotificationType.EMail;
        if (contact != null) {
            emailAddress = contact;
        }
        this.message = message;
        this.username = username;
        this.emailTemplate = emailTemplate;
    }

    public void configureAsPushBaidu(String applicationId, String channelId, String message, String pushSound, String pushMdata) {
        notificationType = NotificationType.BaiduPush;
        this.applicationId = applicationId;
        this.channelId = channelId;
        this.message = message;
        this.pushSound = pushSound;
        this.pushMdata = pushMdata;
    }

    void configurePush(String applicationId, String registrationId, String message, String pushSound, String pushMdata) {
        notificationType = NotificationType.FCMPush;
        this.applicationId = applicationId;
        this.registrationId = registrationId;
        this.message = message;
        this.pushSound = pushSound;
        this.pushMdata = pushMdata;
    }

    public NotificationType getNotificationType() { return notificationType; }
    public String getCountryCode() { return countryCode; }
    public String getPhoneNumber() { return phoneNumber; }
    public String getUsername() { return username; }
    public String getMessage() { return message; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    public AylaEmailTemplate getEmailTemplate() { return emailTemplate; }
    public String getRegistrationId() { return registrationId; }
    public String getChannelId() { return channelId; }
    public String getPushSound() { return pushSound; }
    public String getPushMdata() { return pushMdata; }
}
