/*
 * Lets a user ask for a password reset e-mail by typing an address and pressing the submit menu
 * item. onResume binds the e-mail field and a button that opens PasswordResetFragment for users
 * who already hold a token. onOptionsItemSelected checks the address, shows a loading state and
 * sends the reset request through the shared login manager, with a subject and template id taken
 * from Constants. Each request callback returns early if the fragment is no longer visible;
 * otherwise it clears the loading state and reports the outcome in a dialog.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

public class ForgotPasswordFragment extends CustomFragment {

	private Button mHaveTokenButton;
	private EditText mEmail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu runs and adds the submit item that starts the request.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forgot_password_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		OnyxApplication.trackView("Forgot Password");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Views are looked up again on every resume; without a view there is nothing to bind, so
		// setup is skipped.
		if (getView() == null) {
			return;
		}

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.forgot_password_actionbar_title);
		}

		mHaveTokenButton = (Button) getView().findViewById(R.id.have_token_button);
		mEmail = (EditText) getView().findViewById(R.id.forgot_password_email);

		// Dims the button to half opacity while pressed and restores it on release; returning
		// false leaves the event unconsumed, so the click listener below still fires.
		mHaveTokenButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setAlpha(0.5f);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setAlpha(1.0f);
				}
				return false;
			}
		});

		mHaveTokenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFragment(new PasswordResetFragment(), "password_reset", false);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.submit_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items other than submit get the default handling. mEmail is assigned in onResume, so
		// this path relies on the fragment having been resumed first.
		if (item.getItemId() != R.id.menu_item_submit) {
			return super.onOptionsItemSelected(item);
		}

		// Dismiss the keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

		// Make sure an e-mail address was provided
		if (mEmail.getText().toString().isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.error_no_email));
			builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
			openDialog(builder);

			// Returning false here and in the next check marks the submit as not handled, and no
			// request is sent.
			return false;
		}

		// Validate their e-mail address
		if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
			// An address such as "user@" fails the Patterns.EMAIL_ADDRESS match and ends here; an
			// empty field was already caught above with its own message.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.register_invalid_email));
			builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
			openDialog(builder);

			return false;
		}

		// Each callback calls hideLoading only after confirming the fragment is still visible.
		showLoading();

		AylaEmailTemplate emailTemplate = new AylaEmailTemplate();
		emailTemplate.setEmailSubject(Constants.ayla_email_subject_password());
		emailTemplate.setEmailTemplateId(Constants.ayla_email_template_id_password());

		// The address is read from the field again here, and the success message reads it once
		// more when the response arrives, so it shows whatever the field holds at that moment.
		MiteNia.sharedInstance().getLoginManager().requestPasswordReset(mEmail.getText().toString(), emailTemplate, new Response.Listener<AylaAPIRequest.EmptyResponse>() {

			@Override
			public void onResponse(AylaAPIRequest.EmptyResponse response) {
				// The response can arrive after the user has left this screen; the check keeps the
				// callback from building dialogs on a fragment that is not shown.
				if (!Util.isFragmentVisible(ForgotPasswordFragment.this)) {
					return;
				}

				hideLoading();

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.forgot_password_success, mEmail.getText().toString()));
				builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
				openDialog(builder);
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(AylaError error) {
				if (!Util.isFragmentVisible(ForgotPasswordFragment.this)) {
					return;
				}

				hideLoading();

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Picks the message by substring of the server's error text: "not found" maps to
				// one AylaErrors entry, "confirm your account" to another, and anything else to
				// the generic unknown-error string.
				if (error.getMessage().contains("not found")) {
					builder.setMessage(AylaErrors.getError(44));
				} else if (error.getMessage().contains("confirm your account")) {
					builder.setMessage(AylaErrors.getError(45));
				} else {
					builder.setMessage(getString(R.string.error_unknown));
				}
				builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
				openDialog(builder);
			}
		});

		// True tells the menu system the submit was handled; the outcome arrives later through the
		// callbacks.
		return true;
	}
}
