/*
 * Runs whole account flows through the app under Robolectric with AppDriver's helpers. The flows
 * are sign-in with remember me, LAN sign-in while offline, the hidden service switch, and
 * registration, confirmation, resending and password reset. The last four run against StubCloud,
 * whose sent mails the tests read back. Each flow uses the UI as a user would, through clicks,
 * typing, menu items, dialog buttons and opened links. It then checks the current fragment, a
 * dialog's message, or what the stub mailed. The static helpers take an AppDriver argument, while
 * openLink and prefs use this test's own activity and controller.
 */
package com.zendara.Connect;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.mitenia.aylasdk.AylaSystemSettings;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.StubCloud;
import com.rensadex.Onyx.ConfirmFragment;
import com.rensadex.Onyx.PasswordResetFragment;
import com.rensadex.Onyx.RegisterFragment;
import com.rensadex.Onyx.UTModel;
import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;
import com.zendara.Connect.OnyxCML.Controllers.Login.CCLoginFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Remember me, LAN sign-in, the service switch, and the account jobs. */
public class AccountJobsTest extends AppDriver {
    /**
     * An address the stub does not know yet, unlike EMAIL, which registeringATakenEmailIsRefused
     * shows is taken.
     */
    static final String NEW_EMAIL = "sam.lee@example.com";
    static final String NEW_PASSWORD = "Winter2025";

    @Test
    public void rememberMeSignsInByItselfOnTheNextStart() {
        startPastLicences();
        // Remember me is switched on through its label before signing in.
        click(R.id.remember_me_label);
        signIn(EMAIL, PASSWORD);
        assertTrue(current() instanceof CCDevicesGroupedFragment);

        // After finish and start the device list appears again without signIn, which shows the
        // saved login was used, and the username is kept under PREF_USERNAME.
        finish();
        start();
        assertTrue(current() instanceof CCDevicesGroupedFragment);
        assertEquals(EMAIL, prefs().getString(UTModel.PREF_USERNAME, null));
    }

    @Test
    public void lanSignInWithNoNetworkOpensTheDeviceList() {
        startSignedIn();
        finish();
        // The first run signed in online; the network is cut only for the next start.
        offline(true);
        start();
        click(R.id.lan_mode_switch);
        click(R.id.login_button);
        assertTrue(current() instanceof CCDevicesGroupedFragment);
        assertTrue(UTModel.isLoggedInLocally);
        // Every dialog opened along the way must be closed again, so nothing is left over the
        // device list.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
    }

    @Test
    public void tripleTwoFingerTapSwitchesTheServiceAndKeepsIt() {
        startPastLicences();
        View login = current().getView();
        // Three two-finger taps in a row switch the service type to Development.
        for (int i = 0; i < 3; i++) {
            twoFingerTap(login);
        }
        assertEquals(AylaSystemSettings.ServiceType.Development, MiteNia.sharedInstance().getSystemSettings().serviceType);

        // The next start of the app reads the kept choice.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AylaSystemSettings.ServiceType.Development, MiteNia.sharedInstance().getSystemSettings().serviceType);
    }

    @Test
    public void registeringSendsTheConfirmationMail() {
        startPastLicences();
        register(this, NEW_EMAIL, NEW_PASSWORD);
        // The success message and the mail both exist before any dialog button is pressed, and the
        // mailed link carries the sign-up token.
        assertEquals(string(R.string.registration_successful_message), dialogMessage());
        StubCloud.Mail mail = lastMail();
        assertEquals(NEW_EMAIL, mail.to);
        assertTrue(mail.link.contains("user_sign_up_token?token="));

        // OK leads on to confirming the account.
        okDialog();
        assertTrue(current() instanceof ConfirmFragment);
    }

    /** The plain registration form keeps its picked country when the app comes back to the front. */
    @Test
    public void pickedCountryStaysAfterLeavingTheAppBriefly() {
        startPastLicences();
        activity.openFragment(new RegisterFragment(), "register", false);
        idle();
        ((Spinner) view(R.id.country)).setSelection(2, false); // Canada
        idle();
        // Pause and stop, then restart and resume, send the activity to the background and back
        // without recreating it.
        controller.pause().stop();
        controller.restart().resume();
        idle();
        assertEquals("Canada", ((Spinner) view(R.id.country)).getSelectedItem());
    }

    @Test
    public void registeringATakenEmailIsRefused() {
        startPastLicences();
        register(this, EMAIL, NEW_PASSWORD);
        assertEquals("The provided email address has already been taken.", dialogMessage());
        // A refused registration mails nothing.
        assertTrue(StubCloud.sentMails().isEmpty());
    }

    @Test
    public void theMailedLinkConfirmsTheAccount() {
        startPastLicences();
        register(this, NEW_EMAIL, NEW_PASSWORD);
        okDialog();
        // The mailed link opens the confirm screen, where submit confirms the account. After OK
        // the login screen returns, and the new account can sign in.
        openLink(lastMail().link);
        menu(R.id.menu_item_submit);
        assertEquals(string(R.string.confirm_success_message), dialogMessage());
        okDialog();
        assertTrue(current() instanceof CCLoginFragment);
        signIn(NEW_EMAIL, NEW_PASSWORD);
        assertTrue(current() instanceof CCDevicesGroupedFragment);
    }

    @Test
    public void aTypedTokenConfirmsTheAccount() {
        startPastLicences();
        register(this, NEW_EMAIL, NEW_PASSWORD);
        okDialog();
        // The token is read out of the mailed link and typed by hand instead of opening the link.
        type(R.id.confirm_token, token(lastMail()));
        menu(R.id.menu_item_submit);
        okDialog();
        signIn(NEW_EMAIL, NEW_PASSWORD);
        assertTrue(current() instanceof CCDevicesGroupedFragment);
    }

    @Test
    public void resendingMailsTheConfirmationLinkAgain() {
        startPastLicences();
        register(this, NEW_EMAIL, NEW_PASSWORD);
        // Closes the success dialog without OK, so the flow returns to login instead of going on
        // to confirmation.
        backToLogin(this);
        menu(R.id.login_menu_resend_confirmation);
        type(R.id.resend_confirmation_email, NEW_EMAIL);
        menu(R.id.menu_item_submit);
        assertEquals(string(R.string.resend_confirmation_success, NEW_EMAIL), dialogMessage());
        List<StubCloud.Mail> mails = StubCloud.sentMails();
        // The registration mail and the resent one carry the same link, so resending reuses the
        // first token.
        assertEquals(2, mails.size());
        assertEquals(NEW_EMAIL, mails.get(1).to);
        assertEquals(mails.get(0).link, mails.get(1).link);
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedLink() {
        startPastLicences();
        menu(R.id.login_menu_forgot_password);
        type(R.id.forgot_password_email, EMAIL);
        menu(R.id.menu_item_submit);
        assertEquals(string(R.string.forgot_password_success, EMAIL), dialogMessage());
        okDialog();

        // The reset link opens the password reset screen.
        openLink(lastMail().link);
        assertTrue(current() instanceof PasswordResetFragment);
        type(R.id.reset_password_password, NEW_PASSWORD);
        type(R.id.reset_password_password_confirm, NEW_PASSWORD);
        menu(R.id.menu_item_submit);
        assertEquals(string(R.string.reset_password_success_message), dialogMessage());
        okDialog();

        signIn(EMAIL, PASSWORD);
        // After the reset the old password gets the invalid-credentials message and the new one
        // signs in.
        assertEquals(string(R.string.error_invalid_email_password), dialogMessage());
        okDialog();
        signIn(EMAIL, NEW_PASSWORD);
        assertTrue(current() instanceof CCDevicesGroupedFragment);
    }

    //
    // Helpers for these tests
    //

    SharedPreferences prefs() {
        // The same private preferences file that holds PREF_USERNAME.
        return activity.getSharedPreferences(UTModel.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Fills the registration form (opened from the login menu) and submits it. */
    static void register(AppDriver app, String email, String password) {
        // Registration starts from the login menu, so the login screen must be current; submit
        // sends the form.
        app.menu(R.id.login_menu_register_new_account);
        app.type(R.id.register_email, email);
        app.type(R.id.register_password, password);
        app.type(R.id.register_confirm_password, password);
        app.menu(R.id.menu_item_submit);
    }

    /** Closes the registration's dialog and goes back to login. */
    static void backToLogin(AppDriver app) {
        // dialog() is the latest dialog. It is dismissed, not confirmed, because its OK goes on to
        // the confirm screen, as registeringSendsTheConfirmationMail shows.
        dialog().dismiss();
        app.activity.onBackPressed();
        // Lets the work queued by the back press run before the next step.
        idle();
    }

    static StubCloud.Mail lastMail() {
        List<StubCloud.Mail> mails = StubCloud.sentMails();
        // Throws IndexOutOfBoundsException when nothing has been mailed yet.
        return mails.get(mails.size() - 1);
    }

    static String token(StubCloud.Mail mail) {
        // Takes the token query parameter from the link, for typing into the confirm form.
        return Uri.parse(mail.link).getQueryParameter("token");
    }

    /** Taps OK on the latest dialog. */
    static void okDialog() {
        // BUTTON_POSITIVE is the dialog's OK button.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The user opens an e-mailed link: the running (single task) activity gets it as a new intent. */
    void openLink(String link) {
        // The activity leaves the front and comes back around the new intent, so onNewIntent runs
        // on the existing activity rather than a new one.
        controller.pause().stop();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        controller.restart().resume();
        idle();
    }

    /** Two fingers touch down and lift together, away from the login form's fields. */
    static void twoFingerTap(View view) {
        // All four events share one timestamp, so the tap takes no time.
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Negative x places both fingers left of the view's content, away from the form fields.
        // Pointer 0 keeps id 0 and pointer 1 gets id 1.
        coords[0].x = -10;
        coords[1].x = -20;
        // The second finger's down and up name pointer index 1 by shifting it into the action's
        // index bits.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second,
                MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        // The pointer count goes 1, 2, 2, 1 as the second finger is added and lifted.
        int[] pointers = {1, 2, 2, 1};
        for (int i = 0; i < actions.length; i++) {
            // After the coordinates come meta state 0, button state 0, x and y precision 1, and
            // device, edge flags, source and flags 0.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], pointers[i], props, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
