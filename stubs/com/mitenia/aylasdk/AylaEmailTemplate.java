// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaEmailTemplate.
package com.mitenia.aylasdk;

/**
 * Which e-mail template (and subject) the service uses for a mail it sends.
 */
public class AylaEmailTemplate {
    private String mEmailTemplateId;
    private String mEmailSubject;

    public void setEmailTemplateId(String emailTemplateId) {
        mEmailTemplateId = emailTemplateId;
    }

    public String getEmailTemplateId() {
        return mEmailTemplateId;
    }

    public void setEmailSubject(String emailSubject) {
        mEmailSubject = emailSubject;
    }

    public String getEmailSubject() {
        return mEmailSubject;
    }
}
