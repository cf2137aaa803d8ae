/*
 * Tests, through the AppDriver helpers, that each account form refuses bad input on its own and
 * that each failing cloud answer shows the expected dialog. Each test starts past the licences, or
 * signed in, and walks one form top to bottom. submitExpecting taps submit, compares the showing
 * dialog's message with a resource string or the cloud's literal wording, and closes it, so each
 * step starts with no dialog open. Going offline comes last, so every earlier check runs with the
 * network present. The stub cloud's sent mails show whether any request got as far as mailing.
 */
package com.zendara.Connect;

import android.widget.EditText;

import com.mitenia.aylasdk.StubCloud;
import com.zendara.Connect.OnyxCML.Controllers.Login.CCLoginFragment;

import org.junit.Test;

import static com.zendara.Connect.AccountJobsTest.NEW_EMAIL;
import static com.zendara.Connect.AccountJobsTest.NEW_PASSWORD;
import static com.zendara.Connect.AccountJobsTest.backToLogin;
import static com.zendara.Connect.AccountJobsTest.lastMail;
import static com.zendara.Connect.AccountJobsTest.okDialog;
import static com.zendara.Connect.AccountJobsTest.register;
import static com.zendara.Connect.AccountJobsTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The error branches of sign-in, registration, confirmation, resending, forgotten password and
 * reset: each form's own checks, then each cloud answer mapped to its dialog.
 */
public class AccountRulesTest extends AppDriver {

    @Test
    public void signInWithTheCloudUnreachable() {
        // Signing in once and ending that activity leaves stored credentials behind; finish also
        // resets the static LAN flags before the fresh start lands on the login form.
        startSignedIn();
        finish();
        start();
        // With no active network, the plain cloud sign-in ends in the generic unknown-error
        // dialog.
        offline(true);
        click(R.id.login_button);
        expect(string(R.string.error_unknown));

        // In LAN mode only the stored credentials open the list.
        click(R.id.lan_mode_switch);
        // A password other than the stored one is refused in LAN mode, and the login screen stays.
        type(R.id.password, "Other2024");
        click(R.id.login_button);
        expect(string(R.string.error_service_unreachable));
        assertTrue(current() instanceof CCLoginFragment);
    }

    @Test
    public void registrationFormChecks() {
        startPastLicences();
        menu(R.id.login_menu_register_new_account);
        // On an empty form the missing email is reported before anything else.
        submitExpecting(string(R.string.error_email_required));
        // An address with nothing after the @ is refused as invalid.
        type(R.id.register_email, "sam.lee@");
        submitExpecting(string(R.string.register_invalid_email));

        type(R.id.register_email, NEW_EMAIL);
        // Each password breaks one rule: "Abcdef1" has seven characters, "abcdefg1" has no
        // capital, "ABCDEFG1" has no lowercase letter and "Abcdefgh" has no digit; all four give
        // the same message.
        for (String weak : new String[]{"Abcdef1", "abcdefg1", "ABCDEFG1", "Abcdefgh"}) {
            type(R.id.register_password, weak);
            type(R.id.register_confirm_password, weak);
            submitExpecting(string(R.string.error_password_length));
        }
        type(R.id.register_password, NEW_PASSWORD);
        type(R.id.register_confirm_password, NEW_PASSWORD + "x");
        submitExpecting(string(R.string.passwords_do_not_match));
        // A mismatch empties only the confirm field and keeps the first password.
        assertEquals("", ((EditText) view(R.id.register_confirm_password)).getText().toString());
        assertEquals(NEW_PASSWORD, ((EditText) view(R.id.register_password)).getText().toString());
        // None of the refused forms reached the cloud far enough to send mail.
        assertTrue(StubCloud.sentMails().isEmpty());
    }

    @Test
    public void confirmationErrors() {
        startPastLicences();
        // Registering leaves the confirm form open once its dialog is closed.
        register(this, NEW_EMAIL, NEW_PASSWORD);
        okDialog();
        type(R.id.confirm_token, "Ab12");
        // A four-character token gets the length message; a twelve-character wrong one gets the
        // invalid-token message.
        submitExpecting("The token must be at least 8 characters long");
        type(R.id.confirm_token, "WrongToken12");
        submitExpecting("The provided token is invalid");

        // The real token is read from the mail the stub cloud sent on registration.
        String token = token(lastMail());
        type(R.id.confirm_token, token);
        submitExpecting(string(R.string.confirm_success_message));
        menu(R.id.login_menu_confirm_account);
        type(R.id.confirm_token, token);
        // Using the same token a second time is answered as already confirmed.
        submitExpecting("Your account was already confirmed. Please try signing in.");

        offline(true);
        submitExpecting(string(R.string.error_unknown));
    }

    @Test
    public void resendErrors() {
        startPastLicences();
        menu(R.id.login_menu_resend_confirmation);
        submitExpecting(string(R.string.error_no_email));
        type(R.id.resend_confirmation_email, "nobody");
        submitExpecting(string(R.string.register_invalid_email));
        type(R.id.resend_confirmation_email, "nobody@example.com");
        // A well-formed address with no account behind it gets the not-found wording.
        submitExpecting("Could not find the email address. Please check if you have signed up.");
        type(R.id.resend_confirmation_email, EMAIL);
        // The starting world's account is already confirmed.
        submitExpecting("Your account was already confirmed. Please try signing in.");

        // Any other answer is shown as the cloud words it.
        offline(true);
        // Unlike confirmation, where being offline gives error_unknown, this form shows the
        // cloud's own text.
        submitExpecting("The Internet connection appears to be offline.");
        assertTrue(StubCloud.sentMails().isEmpty());
    }

    @Test
    public void forgotPasswordErrors() {
        startPastLicences();
        // The new account stays unconfirmed, which the forgotten-password form refuses below.
        register(this, NEW_EMAIL, NEW_PASSWORD);
        backToLogin(this);
        menu(R.id.login_menu_forgot_password);
        submitExpecting(string(R.string.error_no_email));
        type(R.id.forgot_password_email, "nobody");
        submitExpecting(string(R.string.register_invalid_email));
        type(R.id.forgot_password_email, "nobody@example.com");
        submitExpecting("Could not find the email address. Please check if you have signed up.");
        type(R.id.forgot_password_email, NEW_EMAIL);
        submitExpecting("You have to confirm your account before continuing.");

        offline(true);
        type(R.id.forgot_password_email, EMAIL);
        submitExpecting(string(R.string.error_unknown));
        // The single mail is the registration one, so neither forgotten-password attempt sent
        // mail.
        assertEquals(1, StubCloud.sentMails().size());
    }

    @Test
    public void passwordResetErrors() {
        startPastLicences();
        menu(R.id.login_menu_forgot_password);
        // The reset form is opened directly, without any mail being sent.
        click(R.id.have_token_button);
        type(R.id.reset_password_password, NEW_PASSWORD);
        type(R.id.reset_password_password_confirm, "Winter2026");
        submitExpecting("The provided passwords do not match");
        // Matching but all-lowercase passwords fail the password rule.
        type(R.id.reset_password_password, "winter2025");
        type(R.id.reset_password_password_confirm, "winter2025");
        submitExpecting("Your password must be a minimum of 8 characters, contain a lowercase character, "
                + "an uppercase character, and a numeric character.");

        type(R.id.reset_password_password, NEW_PASSWORD);
        type(R.id.reset_password_password_confirm, NEW_PASSWORD);
        // Valid passwords are in place, so only the token is checked from here on.
        type(R.id.reset_password_token, "Ab12");
        submitExpecting("The token must be at least 8 characters long");
        type(R.id.reset_password_token, "WrongToken12");
        submitExpecting("The provided token is invalid");

        offline(true);
        submitExpecting(string(R.string.error_unknown));
    }

    /** Taps the form's submit item; the dialog shows this message, and is closed. */
    private void submitExpecting(String message) {
        menu(R.id.menu_item_submit);
        // dialogMessage is null when no dialog is showing, so a submit that opens none fails here
        // instead of reading an older message.
        assertEquals(message, dialogMessage());
        okDialog();
    }

    /**
     * Same as submitExpecting, for dialogs opened by a click instead of the submit item.
     */
    private void expect(String message) {
        assertEquals(message, dialogMessage());
        okDialog();
    }
}
