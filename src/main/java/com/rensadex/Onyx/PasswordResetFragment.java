/*
 * Shows a screen where the user enters a new password twice plus a reset token, and submits them
 * through the SDK login manager's resetPassword call. The submit item added in onCreateOptionsMenu
 * drives the flow: onOptionsItemSelected runs validateForm over the fields that onResume looked
 * up, then either shows an error dialog for a non-zero code or shows loading and sends the
 * request. A token can be handed in through setToken; it is kept in mToken and copied into the
 * token field on resume. Both request callbacks end in a dialog, and on success the back stack is
 * popped once that dialog is dismissed.
 */
package com.rensadex.Onyx;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaLoginManager;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

public class PasswordResetFragment extends CustomFragment {
    // UI references
    private EditText mPassword;
    private EditText mConfirmPassword;
    private EditText mTokenEditText;

    /**
     * Token supplied from outside via setToken; null leaves the token field for the user to fill
     * in.
     */
    private String mToken = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the submit item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.password_reset_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.submit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OnyxApplication.trackView("Reset Password");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set menu title
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.password_reset_actionbar_title);
        }

        // The views are looked up again on each resume, so the fields are set before any menu
        // selection reads them in validateForm.
        mPassword = (EditText) getView().findViewById(R.id.reset_password_password);
        mConfirmPassword = (EditText) getView().findViewById(R.id.reset_password_password_confirm);
        mTokenEditText = (EditText) getView().findViewById(R.id.reset_password_token);
        // The token is written only when the text differs, so a field that already holds it is
        // left untouched, while anything else typed there is replaced by the supplied token.
        if (mToken != null && !mTokenEditText.getText().toString().equals(mToken)) {
            mTokenEditText.setText(mToken);
        }
    }

    public void setToken(String token) {
        mToken = token;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Validation runs before the switch, so its result is ready in the submit case; zero means
        // every check passed.
        int errorCode = validateForm();
        // Handle menu item selections
        switch (id) {
            case R.id.menu_item_submit:
                if (errorCode != 0) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setMessage(AylaErrors.getError(errorCode));
                    adb.setPositiveButton(R.string.dialog_positive_button, null);
                    openDialog(adb);
                    // Returning false after the dialog leaves the request unsent, so the user can
                    // correct the fields and submit again.
                    return false;
                }

                showLoading();
                hideKeyboard();

                // All fields validated, send password reset
                AylaLoginManager manager = MiteNia.sharedInstance().getLoginManager();
                manager.resetPassword(mPassword.getText().toString(), mTokenEditText.getText().toString(), new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                    @Override
                    public void onResponse(AylaAPIRequest.EmptyResponse response) {
                        // If the response arrives after the fragment stopped being visible,
                        // nothing is touched, the loading indicator included.
                        if (!Util.isFragmentVisible(PasswordResetFragment.this))
                            return;
                        // Reset success
                        hideLoading();
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setMessage(R.string.reset_password_success_message);
                        adb.setPositiveButton(R.string.dialog_positive_button, null);
                        openDialog(adb).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Leaving the screen waits for the dialog's dismissal, so the
                                // success message is seen first.
                                popBackTo(null);
                            }
                        });
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        if (!Util.isFragmentVisible(PasswordResetFragment.this))
                            return;
                        // error resetting password
                        hideLoading();
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        // The server message is matched by substring in this order, so a message
                        // containing several of these phrases gets the first match; anything
                        // unmatched falls back to the generic unknown-error string.
                        if (error.getMessage().contains("not found")) {
                            adb.setMessage(AylaErrors.getError(44));
                        } else if (error.getMessage().contains("confirm your account")) {
                            adb.setMessage(AylaErrors.getError(45));
                        } else if (error.getMessage().contains("is invalid")) {
                            adb.setMessage(AylaErrors.getError(2000));
                        } else {
                            adb.setMessage(R.string.error_unknown);
                        }
                        adb.setPositiveButton(R.string.dialog_positive_button, null);
                        openDialog(adb);
                    }
                });
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Validates the form fields.
     * @return 0 if the form is valid; otherwise the error code to show.
     */
    private int validateForm() {
        String password = mPassword.getText().toString();
        String confirmPassword = mConfirmPassword.getText().toString();
        String resetToken = mTokenEditText.getText().toString();

        // Check for password mismatch
        if (!password.equals(confirmPassword)) {
            // Mismatch is checked first, so two different entries report 2001 even when the
            // password itself would also fail the next rule.
            return 2001;
        }

        // Validate the password
        if(password.length() < 8 || password.length() > 128 || !(password.matches(".*[a-z].*") && password.matches(".*[A-Z].*") && password.matches(".*[0-9].*"))) {
            // Reached when the password is shorter than 8 or longer than 128 characters, or lacks
            // a lowercase letter, an uppercase letter or a digit; e.g. "Passw0rd" passes, while
            // "password1" returns 2004 for lacking an uppercase letter.
            return 2004;
        }

        // Check for empty
        if (resetToken.isEmpty() || resetToken.length() < 8) {
            // Tokens shorter than 8 characters, including an empty one, are rejected; e.g. a
            // 7-character token returns 2003.
            return 2003;
        }
        return 0;
    }
}
