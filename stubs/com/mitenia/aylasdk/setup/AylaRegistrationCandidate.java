// Stand-in for the cloud SDK's com.mitenia.aylasdk.setup.AylaRegistrationCandidate.
package com.mitenia.aylasdk.setup;

import com.mitenia.aylasdk.AylaDevice;

/**
 * A device to register to the user.
 */
public class AylaRegistrationCandidate {
    private String mDsn;
    private String mSetupToken;
    private AylaDevice.RegistrationType mRegistrationType;

    public String getDsn() { return mDsn; }
    public void setDsn(String dsn) { mDsn = dsn; }
    public String getSetupToken() { return mSetupToken; }
    public void setSetupToken(String setupToken) { mSetupToken = setupToken; }
    public AylaDevice.RegistrationType getRegistrationType() { return mRegistrationType; }
    public void setRegistrationType(AylaDevice.RegistrationType registrationType) { mRegistrationType = registrationType; }
}
