/*
 * Shows the login screen and sends the user on to the device screens once signed in. onResume
 * fills the email and password fields from fragment arguments, as onConfigurationChanged sets
 * them, or else from shared preferences. It then wires the LAN switch, the version label and the
 * login button, and handleRememberMe may press that button itself to log in automatically.
 * LoginListener checks the input and calls UTModel.login with a handler whose success and error
 * callbacks can both lead to openNext, which picks the next screen by device type. The options
 * menu opens the account fragments or a demo model, and a tap gesture on the root view switches
 * the SDK service type.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.AylaSystemSettings;
import com.rensadex.Util.TapGestureRecognizer;

/**
 * Basic Login fragment
 */
public class LoginFragment extends CustomFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is never invoked, so the login menu
        // items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        // The recognizer sits on the whole inflated layout; as usual on Android, the root only
        // receives touches that no child view handles.
        addServiceChangeEasterEgg(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Records a screen view under the fixed name "Login" in the application's analytics
        // tracker.
        OnyxApplication.trackView("Login");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recreate the login fragment to support possible internal layout changes.
        Bundle extras = new Bundle();
        // The current field text is copied into the arguments of a fresh fragment. That fragment's
        // onResume prefers these arguments over saved preferences, so typed but unsaved input
        // survives the replacement.
        extras.putString("email", ((EditText)getView().findViewById(R.id.email)).getText().toString());
        extras.putString("password", ((EditText)getView().findViewById(R.id.password)).getText().toString());

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(extras);
        // replace is used without addToBackStack, so the old instance is swapped out and Back does
        // not return to it.
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any loading indicator still on screen, since a login attempt shows one via
        // showLoadingWithMessage.
        hideLoading();
        
        // Setup the ActionBar.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(R.string.app_name);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        
        // Null out the background drawable.
        getActivity().getWindow().setBackgroundDrawable(null);

        // Listen for changes to the LAN Mode switch element.
        SwitchCompat lanSwitch = (SwitchCompat)getView().findViewById(R.id.lan_mode_switch);
        // The null check lets layouts without the switch work. The switch state is copied into the
        // static UTModel.isLanModeEnabled, which the login error callback reads to decide whether
        // to try a local login.
        if(lanSwitch != null) {
            lanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    UTModel.isLanModeEnabled = isChecked;
                }
            });
        }
        
        // Set the version string box
        try {
            // versionName comes from the package manager, so a versionName of 2.1 makes the label
            // read v2.1. A lookup failure only logs the stack trace and leaves the label as
            // inflated.
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            TextView version = (TextView)getView().findViewById(R.id.version);
            version.setText("v" + pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set the contents of the email and password boxes if we have args coming in from the
        // onConfigurationChanged() handler.
        EditText email = (EditText)getView().findViewById(R.id.email);
        EditText pass = (EditText)getView().findViewById(R.id.password);
        // Gives the password field the email field's typeface, so both fields render in the same
        // font.
        pass.setTypeface(email.getTypeface());
        SharedPreferences prefs = getActivity().getSharedPreferences(UTModel.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Arguments with an email key win over preferences. Saved credentials are used only when
        // both the username and password keys exist, and the stored password is passed through
        // Util.decrypt with UTModel.SALT before it is shown.
        if(getArguments() != null && getArguments().get("email") != null) {
            email.setText(getArguments().getString("email", ""));
            pass.setText(getArguments().getString("password", ""));
        } else if(prefs.contains(UTModel.PREF_USERNAME) && prefs.contains(UTModel.PREF_PASSWORD)) {
            // Load saved combination from preferences
            email.setText(prefs.getString(UTModel.PREF_USERNAME, ""));
            pass.setText(Util.decrypt(prefs.getString(UTModel.PREF_PASSWORD, ""), UTModel.SALT));
        }
        
        // The listener is attached before handleRememberMe runs, because that method may call
        // performClick on this button.
        getView().findViewById(R.id.login_button).setOnClickListener(new LoginListener());
        handleRememberMe();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.login_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not matched here, so a selection is never
        // passed on to other handlers.
        switch(item.getItemId()) {
            case R.id.login_menu_register_new_account:
                openFragment(getRegisterFragment(), "register", false);
                break;

            case R.id.login_menu_confirm_account:
                openFragment(new ConfirmFragment(), "confirm", false);
                break;

            case R.id.login_menu_resend_confirmation:
                openFragment(new ResendConfirmationFragment(), "resend_confirmation", false);
                break;

            case R.id.login_menu_forgot_password:
                openFragment(new ForgotPasswordFragment(), "forgot_password", false);
                break;

            case R.id.login_menu_demo:
                // The demo entry skips login. A demo model is built around a locally created
                // device marked Online and named Demo Thermostat, set as the global model, and the
                // device root is then opened.
                UTTStatModel model = getDemoModel();
                AylaDevice dev = new AylaDevice();
                dev.setConnectionStatus(AylaDevice.ConnectionStatus.Online);
                dev.setProductName("Demo Thermostat");
                model.initWithDevice(dev);
                UTModel.setModel(model);
                openFragment(getDeviceRootFragment(), "device_root", false);
                break;

        }

        return true;
    }
    
    /**
     * Restores the Remember Me checkbox from preferences and saves later changes back. It lets the
     * label act as a second tap target, and starts an automatic login when the saved state allows
     * it.
     */
    private void handleRememberMe() {
        // Load Remember Me checkbox preference from shared prefs
        final CheckBox rememberMeCheckbox = (CheckBox)getView().findViewById(R.id.remember_me);
        final SharedPreferences prefs = getContext().getSharedPreferences(UTModel.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        final boolean rememberMe = prefs.getBoolean(UTModel.PREF_REMEMBER_ME, false);
        // The checked state is restored before the change listener is attached, so this call
        // writes nothing back to preferences.
        rememberMeCheckbox.setChecked(rememberMe);
        
        // Store a reference to the value of the remember me checkbox in shared preferences so that it
        // is persisted (and is preserved across app restarts)
        
        // Set onclick listeners
        getView().findViewById(R.id.remember_me_label).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch(action) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        rememberMeCheckbox.setAlpha(1.0f);
                        break;

                    case MotionEvent.ACTION_DOWN:
                        rememberMeCheckbox.setAlpha(0.5f);
                        break;

                    default:
                        break;

                }

                // Returning false leaves the event unconsumed, so the label's click listener below
                // still fires on release. This handler only dims the checkbox to half opacity
                // while the finger is down and restores it on up or cancel.
                return false;
            }
        });

        getView().findViewById(R.id.remember_me_label).setOnClickListener(new View.OnClickListener() {
                                                                              @Override
                                                                              public void onClick(View v) {
                                                                                  // toggle changes the checked state and therefore
                                                                                  // fires the checkbox's change listener, which saves
                                                                                  // the new value.
                                                                                  rememberMeCheckbox.toggle();
                                                                              }
                                                                          }
        );

        rememberMeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(UTModel.PREF_REMEMBER_ME, isChecked);
                // apply writes asynchronously. The saved value is what the next handleRememberMe
                // call reads to decide on auto login.
                editor.apply();
            }
        });

        // Auto login if the remember me field is checked & there's credentials in prefs
        if(rememberMe && !prefs.getString(UTModel.PREF_USERNAME, "").equals("") &&  !prefs.getString(UTModel.PREF_PASSWORD, "").equals("")) {
            // Runs only when the box was saved as checked and both stored username and password
            // are non-empty. The click goes through LoginListener like a manual tap, using
            // whatever the fields currently hold.
            getView().findViewById(R.id.login_button).performClick();
        }
    }

    /**
     * OnClickListener for the Login Button
     */
    private class LoginListener implements View.OnClickListener {
        /**
         * Reads both fields and validates them. It then either starts a login through
         * UTModel.login or shows an error dialog.
         */
        @Override
        public void onClick(View view) {
            final EditText email = (EditText)getView().findViewById(R.id.email);
            final EditText pass = (EditText)getView().findViewById(R.id.password);
            
            final String emailString = email.getText().toString();
            final String passString = pass.getText().toString();
            
            // The button stays disabled until the handler's default runnable or the
            // validation-failure branch re-enables it, which blocks repeated requests while one is
            // pending.
            view.setEnabled(false);
            
            // Hide the virtual keyboard
            hideKeyboard();

            // Now try to login.
            if(!emailString.equals("") && !passString.equals("") && Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
                showLoadingWithMessage(R.string.logging_in);
                // Of the three runnables given to the handler, only the default one hides the
                // loading indicator and re-enables the button; when each runs is decided by
                // AylaHandler.
                AylaHandler handler = new AylaHandler(LoginFragment.this)
                    .setOnDefault(new AylaRunnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            getView().findViewById(R.id.login_button).setEnabled(true);
                        }
                    })
                    .setOnSuccess(new AylaRunnable() {
                        @Override
                        public void run() {
                            openNext();
                        }
                    })
                    .setOnError(new AylaRunnable() {
                        @Override
                        public void run() {
                            // Activity could have been shutdown by now, so ensures we have access to hosting activity, otherwise return
                            if (getActivity() == null) { return; }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Any error whose message contains 401 is reported as a wrong email or
                            // password, and no local login is attempted for it.
                            if (getError().getMessage().contains("401")) {
                                builder.setMessage(R.string.error_invalid_email_password);
                            } else {
                                if (UTModel.isLanModeEnabled) {
                                    // For other errors with LAN mode on, the same credentials are
                                    // tried through UTModel.loginLocally. Success continues
                                    // exactly like an online login and returns before any dialog
                                    // is built.
                                    if (UTModel.loginLocally(getActivity(), emailString, passString)) {
                                        // Login locally worked, just drop back like a normal login
                                        openNext();
                                        return;
                                    } else {
                                        builder.setMessage(R.string.error_service_unreachable);
                                    }
                                } else {
                                    builder.setMessage(R.string.error_unknown);
                                }
                            }

                            // The single positive button has no listener, so tapping it only
                            // dismisses the dialog.
                            builder.setPositiveButton(R.string.dialog_positive_button, null);
                            openDialog(builder);
                        }
                    });

                // Starts the request; its outcome arrives only through the handler built above.
                UTModel.login(getActivity(), emailString, passString, handler);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.error_no_email_password);
                builder.setPositiveButton(R.string.dialog_positive_button, null);
                openDialog(builder);
                // Re-enabled here because no request was started, so no handler callback will do
                // it.
                view.setEnabled(true);
            }
        }
    }
    
    /*
     * Determine where to open the next Fragment; device list or device root, depending off of whether we're on a phone or a tablet.
     */
    private void openNext() {
        // On tablets, the flavor's model is initialized with no device and made global before the
        // device root opens with slide animations and a back-stack entry. Phones go to the device
        // list through openFragment instead.
        if(Util.isTablet(getActivity())) {
            UTTStatModel model = getModel();
            model.initWithDevice(null);
            UTModel.setModel(model);
            FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
            t.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
            t.replace(R.id.fragment_container, getDeviceRootFragment(), "device_root");
            t.addToBackStack("device_root");
            t.commit();
        } else {
            openFragment(getDeviceListFragment(), "device_list", false);
        }
    }
    
    /**
     * These factory methods are public and non-final, so a subclass can supply different screens
     * or models without changing the navigation code above.
     */
    public Fragment getDeviceRootFragment() {
        return new DeviceRootFragment();
    }
    
    public Fragment getDeviceListFragment() {
        return new DeviceListFragment();
    }
    
    public Fragment getRegisterFragment() {
        return new RegisterFragment();
    }

    public UTTStatModel getDemoModel() {
        return new UTTStatDemoModel(getActivity());
    }
    
    public UTTStatModel getModel() {
        // Uses the same FlavorConstants.getDeviceModel factory that OnyxApplication calls to get
        // the polled property list.
        return FlavorConstants.getDeviceModel(getActivity());
    }
    
    public void addServiceChangeEasterEgg(View v) {
        // tapRequirementReached fires once the recognizer's own tap condition is met; that
        // condition is defined in TapGestureRecognizer.
        TapGestureRecognizer tapGestureRecognizer = new TapGestureRecognizer() {
            /*
            Toggles the Ayla service between Field and Development, reinitializes the SDK and
            saves the choice for later sessions.
             */
            @Override
            public void tapRequirementReached() {
                AylaSystemSettings settings = MiteNia.sharedInstance().getSystemSettings();
                // Field switches to Development, and any other type switches to Field, so repeated
                // triggers alternate between the two.
                if(MiteNia.sharedInstance().getSystemSettings().serviceType == AylaSystemSettings.ServiceType.Field) {
                    settings.serviceType = AylaSystemSettings.ServiceType.Development;
                    Toast.makeText(LoginFragment.this.getContext(), "Switched to Development service", Toast.LENGTH_SHORT).show();
                } else {
                    settings.serviceType = AylaSystemSettings.ServiceType.Field; // Default against this app
                    Toast.makeText(LoginFragment.this.getContext(), "Switched to Field service", Toast.LENGTH_SHORT).show();
                }
                // Reinitializes the SDK with the changed settings object, so the new service takes
                // effect without restarting the app.
                MiteNia.initialize(settings);
                SharedPreferences.Editor prefs = LoginFragment.this.getActivity().getSharedPreferences(OnyxApplication.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
                // Saved as 0 for Development and 1 for anything else. OnyxApplication.onCreate
                // maps 0 and 1 back to those types at the next start, reading 1 when nothing is
                // stored.
                prefs.putInt(OnyxApplication.PREF_SERVICE_TYPE, (settings.serviceType == AylaSystemSettings.ServiceType.Development ? 0 : 1));
                prefs.apply();
            }
        };

        v.setOnTouchListener(tapGestureRecognizer);
    }
}
