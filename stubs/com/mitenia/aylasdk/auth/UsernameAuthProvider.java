// Stand-in for the cloud SDK's com.mitenia.aylasdk.auth.UsernameAuthProvider.
package com.mitenia.aylasdk.auth;

/**
 * Sign-in with e-mail and password.
 */
public class UsernameAuthProvider {
    private final String mUsername;
    private final String mPassword;

    public UsernameAuthProvider(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
