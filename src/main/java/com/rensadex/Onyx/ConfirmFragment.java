/*
 * Lets a user confirm a new account by submitting a sign-up token from the options menu, either
 * typed in or stored earlier through setToken. onResume copies a stored token into the text field.
 * The submit item checks the token's length, shows the shared loading indicator and sends the
 * token through the login manager's confirmSignUp. If the fragment is no longer visible, both
 * callbacks return at once. Otherwise they hide the indicator and show a dialog, and on success,
 * dismissing that dialog pops the whole back stack.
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
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

/**
 * Screen for confirming a new account with the sign-up token from the confirmation email. The
 * token can be supplied through setToken (deep link) before the view is shown.
 */
public class ConfirmFragment extends CustomFragment {

    private EditText mTokenEditText;

    private String mToken = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the submit item handled in
        // onOptionsItemSelected never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.confirm_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.submit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OnyxApplication.trackView("Confirm Account");
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.confirm_actionbar_title);
        }

        // Applied on every resume, so a token from a later deep link replaces the field's text.
        mTokenEditText = (EditText) getView().findViewById(R.id.confirm_token);
        // If the field already shows the token, it is left alone rather than reset. A null token
        // leaves whatever the user has typed.
        if (mToken != null && !mTokenEditText.getText().toString().equals(mToken)) {
            mTokenEditText.setText(mToken);
        }
    }

    /**
     * Safe to call before the view exists: the value is only stored here and reaches the field at
     * the next onResume.
     */
    public void setToken(String token) {
        mToken = token;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_item_submit) {
            return super.onOptionsItemSelected(item);
        }

        // Trimming removes only leading and trailing spaces. A shorter result such as "abc 123" (7
        // characters) is refused locally, no request is sent and the method returns false.
        String token = mTokenEditText.getText().toString().trim();
        if (token.length() < 8) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            adb.setMessage(AylaErrors.getError(2003));
            adb.setPositiveButton(R.string.dialog_positive_button, null);
            openDialog(adb);
            return false;
        }

        // Shown before the request starts and hidden only by a callback that finds the fragment
        // still visible.
        showLoading();
        hideKeyboard();

        MiteNia.sharedInstance().getLoginManager().confirmSignUp(token, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                // The response can arrive after the user has left the screen, when getActivity()
                // may be null for the dialog builder, so nothing is done then.
                if (!Util.isFragmentVisible(ConfirmFragment.this))
                    return;
                hideLoading();
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setMessage(R.string.confirm_success_message);
                adb.setPositiveButton(R.string.dialog_positive_button, null);
                openDialog(adb).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Back to the login screen, where the confirmed account can sign in.
                        popBackTo(null);
                    }
                });
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                if (!Util.isFragmentVisible(ConfirmFragment.this))
                    return;
                hideLoading();
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                // Mapped by substrings of the server message, as the neighbouring account screens do.
                if (error.getMessage().contains("already confirmed")) {
                    adb.setMessage(AylaErrors.getError(46));
                } else if (error.getMessage().contains("not found")) {
                    adb.setMessage(AylaErrors.getError(44));
                } else if (error.getMessage().contains("invalid")) {
                    adb.setMessage(AylaErrors.getError(2000));
                } else {
                    // Any message that contains none of the three substrings gets the generic
                    // text.
                    adb.setMessage(R.string.error_unknown);
                }
                adb.setPositiveButton(R.string.dialog_positive_button, null);
                openDialog(adb);
            }
        });
        // Returns true as soon as the request is sent; the outcome arrives later through the two
        // listeners.
        return true;
    }
}
