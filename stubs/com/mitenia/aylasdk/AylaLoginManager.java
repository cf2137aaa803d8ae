// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaLoginManager.
package com.mitenia.aylasdk;

import com.android.volley.Response;
import com.mitenia.aylasdk.auth.AylaAuthorization;
import com.mitenia.aylasdk.auth.UsernameAuthProvider;
import com.mitenia.aylasdk.error.ErrorListener;

/**
 * Accounts: sign-in, sign-up and its confirmation, password reset.
 */
public class AylaLoginManager {
    /**
     * Opens the session named sessionName (replacing one of that name); its device manager then
     * starts loading the user's devices.
     */
    public AylaAPIRequest signIn(UsernameAuthProvider authProvider, String sessionName,
                                 Response.Listener<AylaAuthorization> listener, ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            String[] signedIn = StubCloud.signIn(authProvider.getUsername(), authProvider.getPassword());
            MiteNia.sharedInstance().openSession(sessionName, signedIn[0], signedIn[1]);
            return new AylaAuthorization(signedIn[1], signedIn[2]);
        });
    }

    /**
     * Makes an unconfirmed account and e-mails the confirmation link.
     */
    public AylaAPIRequest signUp(AylaUser user, AylaEmailTemplate emailTemplate, Response.Listener<AylaUser> listener,
                                 ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            StubCloud.signUp(user, emailTemplate);
            return user;
        });
    }

    /**
     * Confirms the account with the token of the confirmation e-mail.
     */
    public AylaAPIRequest confirmSignUp(String token, Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                        ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            StubCloud.confirmSignUp(token);
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    public AylaAPIRequest resendConfirmationEmail(String email, AylaEmailTemplate emailTemplate,
                                                  Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                                  ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            StubCloud.resendConfirmation(email, emailTemplate);
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    /**
     * E-mails a link with a password reset token.
     */
    public AylaAPIRequest requestPasswordReset(String email, AylaEmailTemplate emailTemplate,
                                               Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                               ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            StubCloud.requestPasswordReset(email, emailTemplate);
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    public AylaAPIRequest resetPassword(String password, String token,
                                        Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                        ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            StubCloud.resetPassword(password, token);
            return new AylaAPIRequest.EmptyResponse();
        });
    }
}
