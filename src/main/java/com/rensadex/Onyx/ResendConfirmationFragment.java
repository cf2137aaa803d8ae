/*
 * Lets a user ask for a new account confirmation email for an address they type. onResume binds
 * the single email field, and the submit menu item checks that field: first that it is not empty,
 * then that it matches the email pattern. It then shows loading and calls the SDK login manager's
 * resendConfirmationEmail with a template built from Constants. Both callbacks touch the UI only
 * while the fragment is visible. On success the address is formatted into a message, and on
 * failure two known server messages are swapped for canned AylaErrors texts.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaEmailTemplate;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.Formatter;

public class ResendConfirmationFragment extends CustomFragment {

  private EditText mEmail;

  public ResendConfirmationFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this the submit item is never added and the form cannot be sent.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.resend_confirmation_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    OnyxApplication.trackView("Resend Confirm Token");
  }

  @Override
  public void onResume() {
    super.onResume();

    // With no view yet, the title is left as it was and mEmail is not bound.
    if (getView() == null) {
        // No view to update
        return;
    }

    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.resend_confirmation_actionbar_title);
    }

    // Rebound on every resume; mEmail stays null until the first resume that has a view.
    mEmail = (EditText) getView().findViewById(R.id.resend_confirmation_email);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.submit_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_item_submit:
        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Depends on mEmail having been bound in onResume.
        imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

        if (mEmail.getText().toString().isEmpty()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setMessage(getString(R.string.error_no_email));
          builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
          openDialog(builder);
          // After the dialog is shown, false reports the menu item as not handled, so normal menu
          // processing goes on; the invalid-email branch below does the same.
          return false;
        }

        // Validate the user's email
        if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setMessage(getString(R.string.register_invalid_email));
          builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
          openDialog(builder);
          return false;
        }

        // Run form submission
        showLoading();
        // Same template id and subject as the registration flow.
        AylaEmailTemplate emailTemplate = new AylaEmailTemplate();
        emailTemplate.setEmailTemplateId(Constants.ayla_email_template_id());
        emailTemplate.setEmailSubject(Constants.ayla_email_subject());
        MiteNia.sharedInstance().getLoginManager().resendConfirmationEmail(mEmail.getText().toString(), emailTemplate,
                    new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                        @Override
                        public void onResponse(AylaAPIRequest.EmptyResponse response) {

                            if (! Util.isFragmentVisible( ResendConfirmationFragment.this ))
                                return;

                            hideLoading();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // The address is read from the field when the response arrives, not
                            // when submit was pressed, so any edit made in between shows up in the
                            // message.
                            builder.setMessage(new Formatter().format(getString(R.string.resend_confirmation_success),
                                mEmail.getText().toString()).toString());
                            builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
                            openDialog(builder);
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError aylaError) {

                            if (! Util.isFragmentVisible( ResendConfirmationFragment.this  ))
                                return;

                            hideLoading();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Case-sensitive substring matches: "not found" gets the AylaErrors
                            // text for code 44, "already confirmed" gets the text for code 46, and
                            // anything else shows the server message unchanged.
                            if (aylaError.getMessage().contains("not found")) {
                              builder.setMessage(AylaErrors.getError(44));
                            } else if (aylaError.getMessage().contains("already confirmed")) {
                              builder.setMessage(AylaErrors.getError(46));
                            } else {
                              builder.setMessage(aylaError.getMessage());
                            }
                            builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
                            openDialog(builder);
                        }
                    });
        // The request was started, so the item counts as handled even though the result comes
        // later.
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
