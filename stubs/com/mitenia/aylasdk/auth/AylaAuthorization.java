// Stand-in for the cloud SDK's com.mitenia.aylasdk.auth.AylaAuthorization.
package com.mitenia.aylasdk.auth;

/**
 * The tokens handed out by a successful sign-in.
 */
public class AylaAuthorization {
    private final String mAccessToken;
    private final String mRefreshToken;

    public AylaAuthorization(String accessToken, String refreshToken) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
