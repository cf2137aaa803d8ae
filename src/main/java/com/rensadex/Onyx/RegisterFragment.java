/*
 * Collects sign-up details, checks them locally and submits a new account through the SDK login
 * manager, then shows a result dialog. onResume calls initViews, which binds every field, so the
 * fields are null until the fragment has resumed once. The submit menu item drives submitForm,
 * which runs validateForm, buildUser, buildEmailTemplate and updateModel in that order. The
 * country spinner uses position 0 as a placeholder that cannot be picked, and validation rejects
 * that position. On success the user reaches ConfirmFragment after tapping the dialog button, and
 * some failure messages are swapped for canned AylaErrors texts.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaEmailTemplate;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.AylaUser;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

public class RegisterFragment extends CustomFragment {

  /**
   * Bound in initViews on each resume and null before the first one; the email field also supplies
   * the window token used to hide the keyboard on submit.
   */
  public EditText email;
  public EditText password;
  public EditText confirmPassword;
  private EditText mFirstName;
  private EditText mLastName;
  private EditText mPhone;
  private EditText mStreet;
  private EditText mCity;
  private EditText mStateProvince;
  private EditText mPostal;
  private Spinner mCountry;

  public RegisterFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu is not called and the submit item never appears.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.register_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    OnyxApplication.trackView("Registration");
  }

  /**
   * Rebinds every field and rewires its listeners and adapter on every resume. It returns early
   * when the fragment has no view yet or its view was destroyed, leaving the fields as they were.
   */
  public void initViews() {
    if (getView() == null) {
        // No view to initialize right now.
        return;
    }

    email = (EditText) getView().findViewById(R.id.register_email);
    password = (EditText) getView().findViewById(R.id.register_password);
    confirmPassword = (EditText) getView().findViewById(R.id.register_confirm_password);
    // Matches the password fields' typeface to the email field's so all three inputs look alike.
    password.setTypeface(email.getTypeface());
    confirmPassword.setTypeface(email.getTypeface());

    mFirstName = (EditText) getView().findViewById(R.id.first_name);
    mLastName = (EditText) getView().findViewById(R.id.last_name);
    mPhone = (EditText) getView().findViewById(R.id.phone);
    mStreet = (EditText) getView().findViewById(R.id.street);
    mCity = (EditText) getView().findViewById(R.id.city);
    mStateProvince = (EditText) getView().findViewById(R.id.state);
    mPostal = (EditText) getView().findViewById(R.id.postal);
    mCountry = (Spinner) getView().findViewById(R.id.country);
    // A resume keeps the country already picked.
    int pickedCountry = mCountry.getSelectedItemPosition();

    // Clicking Next on the keyboard should close the keyboard and show the country list
    mPhone.setOnEditorActionListener((textView, actionID, keyEvent) -> {
      // The handler returns true for every action, so this field consumes all editor actions and
      // not only Next.
      if ( actionID == EditorInfo.IME_ACTION_NEXT) {
        hideKeyboard();
        textView.clearFocus();
        mCountry.requestFocus();
        // performClick opens the country dropdown right away, so the user can pick without another
        // tap.
        mCountry.performClick();
      }
      return true;
    });

    // The first country entry is a placeholder and cannot be picked
    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.registration_countries)) {
      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // Greys out the placeholder row in the dropdown; isEnabled below is what makes it
        // unselectable.
        view.setEnabled(position != 0);
        return view;
      }

      @Override
      public boolean isEnabled(int position) {
        return !(position == 0);
      }
    };
    mCountry.setAdapter(spinnerAdapter);
    // Position 0 is already the default after setAdapter, so only a real pick is restored; false
    // skips the selection animation.
    if (pickedCountry > 0) mCountry.setSelection(pickedCountry, false);

    // Move focus to the next field after a country is selected
    mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      // False until the first onItemSelected call. That first call is treated as the spinner
      // reporting its current selection rather than a user choice, so focus is not pulled to the
      // street field on every resume.
      private boolean isInitialized = false;

      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        int spinnerPosition = adapterView.getSelectedItemPosition();
        ((TextView) view).setTextColor( spinnerPosition == 0 ? getResources().getColor(R.color.hint_color) :
                getResources().getColor(R.color.brand_text_color_primary) );
        // After a real pick, focus moves to the street field and the soft keyboard is asked to
        // show for it.
        if (isInitialized) {
          mCountry.clearFocus();
          mStreet.requestFocus();
          if (getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
              imm.showSoftInput(mStreet, InputMethodManager.SHOW_IMPLICIT);
            }
          }
        } else {
          isInitialized = true;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.register_actionbar_title);
    }
    initViews();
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
        // Uses the email field's window token, so initViews must have run before the menu item is
        // tapped.
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);

        submitForm();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void submitForm() {
    // Validate the form before attempting to register
    if (!validateForm()) {
      // validateForm has already shown a dialog naming the first failed rule.
      return;
    }

    // Run form submission
    AylaUser newUser = buildUser();
    AylaEmailTemplate emailTemplate = buildEmailTemplate();
    updateModel(newUser, emailTemplate);
  }

  public AylaUser buildUser() {
    AylaUser newUser = new AylaUser();
    newUser.setEmail(email.getText().toString());
    newUser.setPassword(password.getText().toString());
    newUser.setFirstname(mFirstName.getText().toString());
    newUser.setLastname(mLastName.getText().toString());
    // The adapter holds strings from registration_countries, so the cast to String holds.
    newUser.setCountry((String) mCountry.getSelectedItem());  // non-null, validation has passed
    // Optional fields are set only when non-empty, so blank inputs leave those properties unset on
    // the user object instead of setting them to empty strings.
    if (!mPhone.getText().toString().isEmpty()) {
      newUser.setPhone(mPhone.getText().toString());
    }
    if (!mStreet.getText().toString().isEmpty()) {
      newUser.setStreet(mStreet.getText().toString());
    }
    if (!mCity.getText().toString().isEmpty()) {
      newUser.setCity(mCity.getText().toString());
    }
    if (!mStateProvince.getText().toString().isEmpty()) {
      newUser.setState(mStateProvince.getText().toString());
    }
    if (!mPostal.getText().toString().isEmpty()) {
      newUser.setZip(mPostal.getText().toString());
    }

    return newUser;
  }

  public AylaEmailTemplate buildEmailTemplate() {
    AylaEmailTemplate emailTemplate = new AylaEmailTemplate();
    // Template id and subject come from Constants; ResendConfirmationFragment builds the same
    // pair.
    emailTemplate.setEmailTemplateId(Constants.ayla_email_template_id());
    emailTemplate.setEmailSubject(Constants.ayla_email_subject());
    return emailTemplate;
  }

  public void updateModel(AylaUser aylaUser, AylaEmailTemplate emailTemplate) {
    // The loading indicator stays up while the sign-up call runs; each callback hides it only
    // after passing its visibility check.
    showLoading();
    MiteNia.sharedInstance().getLoginManager().signUp(aylaUser, emailTemplate,
                new Response.Listener<AylaUser>() {
                    @Override
                    public void onResponse(AylaUser response) {

                        // The response can arrive after the fragment has left the screen, so the
                        // callback returns before touching views, resources or the activity.
                        if (! Util.isFragmentVisible( RegisterFragment.this ))
                            return;

                        hideLoading();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.registration_successful_title));
                        builder.setMessage(getString(R.string.registration_successful_message));
                        builder.setPositiveButton(getString(R.string.dialog_positive_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The dialog can outlive the fragment's attachment, so the
                                    // click is ignored when there is no activity to open
                                    // ConfirmFragment in.
                                    if ((OnyxActivity) (getActivity()) == null)
                                        return;

                                    openFragment(new ConfirmFragment(), "confirm", false);
                                }
                            });
                        openDialog(builder);
                    }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError aylaError) {

                    if (! Util.isFragmentVisible ( RegisterFragment.this  ))
                        return;

                    hideLoading();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Matching is by case-sensitive substring. A network-type error or a message
                    // containing "currently unreachable" gets the AylaErrors text for code 15, a
                    // message containing "already been taken" gets the text for code 2005, and any
                    // other error shows the server message unchanged.
                    if (aylaError.getErrorType() == AylaError.ErrorType.NetworkError ||
                        aylaError.getMessage().contains("currently unreachable")) {
                      builder.setMessage(AylaErrors.getError(15));
                    } else if (aylaError.getMessage().contains("already been taken")) {
                      builder.setMessage(AylaErrors.getError(2005));
                    } else {
                      builder.setMessage(aylaError.getMessage());
                    }
                    builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
                    openDialog(builder);
                }
            });
  }

  public boolean validateForm() {
    // One builder serves every check. Each failing check sets its message, shows the dialog and
    // returns false, so only the first broken rule is reported, in the order below.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setPositiveButton(getString(R.string.dialog_positive_button), null);

    if (email.getText().toString().isEmpty()) {
      builder.setMessage(getString(R.string.error_email_required));
      openDialog(builder);
      return false;
    }
    if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
      builder.setMessage(getString(R.string.register_invalid_email));
      openDialog(builder);
      return false;
    }
    // The password must be 8 to 128 characters long and contain at least one lowercase letter, one
    // uppercase letter and one digit; every failure shows the same message. For example,
    // "abcd1234" passes the length, lowercase and digit tests but fails the uppercase one.
    if (password.getText().length() < 8 || password.getText().length() > 128 ||
        !password.getText().toString().matches(".*[a-z].*") ||
        !password.getText().toString().matches(".*[A-Z].*") ||
        !password.getText().toString().matches(".*[0-9].*")) {
      builder.setMessage(getString(R.string.error_password_length));
      openDialog(builder);
      return false;
    }
    if (!confirmPassword.getText().toString().equals(password.getText().toString())) {
      builder.setMessage(getString(R.string.passwords_do_not_match));
      // Only the confirmation is cleared, so the user retypes it while the password itself is
      // kept.
      confirmPassword.setText("");
      openDialog(builder);
      return false;
    }
    if (mFirstName.getText().toString().isEmpty()) {
      builder.setMessage(getString(R.string.error_first_name_required));
      openDialog(builder);
      return false;
    }
    if (mLastName.getText().toString().isEmpty()) {
      builder.setMessage(getString(R.string.error_last_name_required));
      openDialog(builder);
      return false;
    }
    // Position 0 is the placeholder, so the user has not picked a country yet.
    if (mCountry.getSelectedItemPosition() == 0) {
      builder.setMessage(getString(R.string.error_country_required));
      openDialog(builder);
      return false;
    }
    // Phone is optional: it is checked against Patterns.PHONE only when something was entered.
    if ( !mPhone.getText().toString().isEmpty() && !Patterns.PHONE.matcher(mPhone.getText().toString()).matches()) {
      builder.setMessage(getString(R.string.error_invalid_phone));
      openDialog(builder);
      return false;
    }
    return true;
  }
}
