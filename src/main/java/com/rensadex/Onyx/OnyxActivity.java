/*
 * Hosts every screen as a fragment inside one container and controls navigation between them. At
 * creation it shows the license screen while a license is unaccepted, otherwise the login screen.
 * Deep-link intents, at launch or arriving later, carry sign-up and password-reset tokens to the
 * matching fragments. openFragment and popBackTo are the shared navigation calls, and popBackTo
 * also clears the global model when returning to the start screens. onPause and onResume keep a
 * background flag that chooses the commit mode, and they pause or restart the SDK and the current
 * model's polling.
 */
package com.rensadex.Onyx;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mitenia.aylasdk.MiteNia;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single activity for the app.
 */
public class OnyxActivity extends AppCompatActivity {
    /**
     * True between onPause and onResume. While set, openFragment commits with state loss allowed,
     * since a plain commit after the activity state has been saved throws an
     * IllegalStateException.
     */
    private boolean mIsInBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        openFirstFragment();

        // Initialize the push notification service.
        if (!ProductFlavor.matches(ProductFlavor.ONYX)) {
            // Push notifications are set up for every flavor except ONYX.
            PushNotificationService.init();
        }
    }

    /**
     * Open the first fragment to display to the user: the license fragment if a license has not
     * been accepted yet, or the login fragment otherwise.
     */
    public void openFirstFragment() {
        // If there are licenses that have not been accepted, we will need to open that fragment first.
        int unacceptedLicense = UTModel.getUnacceptedLicense(this);
        // A result of 0 means no license is pending; any other value is passed on as the license
        // type to show. Launch intents are checked for tokens only in the else branch, so a link
        // that starts the app while a license is pending is not acted on.
        if (unacceptedLicense != 0) {
            openLicenseFragment(unacceptedLicense);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The login fragment is added only when the manager holds none, so an activity
            // recreated with restored fragments keeps them instead of stacking a new login screen.
            if (fragmentManager.getFragments() == null || fragmentManager.getFragments().size() == 0) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.fragment_container, getLoginFragment());
                ft.commit();
            }

            // Check for the arguments.
            checkForToken(getIntent());
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Every visible fragment is asked, with no early exit, so more than one can react. The
        // activity's default Back handling runs only if none of them returned true.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        boolean handled = false;
        for (Fragment f: list ) {
            if (f != null) {
                if(((CustomFragment)f).isVisible()) {
                    if(((CustomFragment)f).onBackPressed()) {
                        // The fragment handled the back press.
                        handled = true;
                    }
                }
            }
        }

        if(!handled) {
            // Pass it on to the super and handle the event.
            super.onBackPressed();
        }
    }

    /**
     * With popBackStack true, the whole back stack is emptied first, using a null name with the
     * inclusive flag. A null tag replaces the container without a back-stack entry, so Back cannot
     * return to the previous screen.
     */
    public void openFragment(Fragment fragment, String tag, boolean popBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        if (popBackStack)
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction t = fm.beginTransaction();
        t.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);

        if (tag != null) {
            t.replace(R.id.fragment_container, fragment, tag);
            t.addToBackStack(tag);
        } else {
        	t.replace(R.id.fragment_container, fragment);
        }
        if (mIsInBackground) {
            t.commitAllowingStateLoss();
        } else {
            t.commit();
        }
    }
    
    public void popBackTo(String tag) {
        // Going back to the device list, the login screen, or the root drops the global model. A
        // null tag with the inclusive flag pops every entry. A named tag with flag 0 pops only the
        // entries above it, so popBackTo("confirm") leaves the confirm screen on top.
        if (tag == null || tag.equals("device_list") || tag.equals("login")) {
            UTModel.setModel(null);
        }
        getSupportFragmentManager().popBackStack(tag, tag == null ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkForToken(intent);
    }

    private void checkForToken(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            // The pattern may match anywhere in the URI string. For text ending in
            // user_reset_password_token?token=Ab12, group 1 is user_reset_password_token and group
            // 2 is Ab12. The token stops at the first non-alphanumeric character and may be empty.
            Pattern pattern = Pattern.compile("(user_sign_up_token|user_reset_password_token)\\?token=([a-zA-Z0-9]*)");
            Matcher m = pattern.matcher(data.toString());
            if (m.find()) {
                String kind = m.group(1);
                String token = m.group(2);

                // Sign-up tokens go to the confirmation fragment, reset tokens to the password reset fragment.

                if (kind.contains("sign_up")) {
                    // An existing confirm fragment receives the new token and is brought back to
                    // the top. Otherwise a new one is created with the token and pushed under the
                    // tag confirm.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("confirm");
                    if (fragment == null) {
                        ConfirmFragment f = new ConfirmFragment();
                        f.setToken(token);
                        openFragment(f, "confirm", false);
                    } else {
                        ((ConfirmFragment)fragment).setToken(token);
                        popBackTo("confirm");
                    }
                } else if (kind.contains("reset_password")) {
                    // Works like the sign-up case, using the password_reset tag and
                    // PasswordResetFragment.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("password_reset");
                    if (fragment == null) {
                        PasswordResetFragment f = new PasswordResetFragment();
                        f.setToken(token);
                        openFragment(f, "password_reset", false);
                    } else {
                        ((PasswordResetFragment)fragment).setToken(token);
                        popBackTo("password_reset");
                    }
                }
            }
        }
    }

    /**
     * Should return the main login Fragment.
     */
    public LoginFragment getLoginFragment() {
        // Public and non-final, so a subclass can return a different login screen for
        // openFirstFragment to show.
        return new LoginFragment();
    }

    private void openLicenseFragment(int licenseType) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.getFragments();
        // Like the login path, the license fragment is added only into an empty manager and
        // without a back-stack entry. arg_acceptance is set true, and arg_type carries the nonzero
        // value from UTModel.getUnacceptedLicense.
        if (fragmentManager.getFragments() == null || fragmentManager.getFragments().size() == 0) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Bundle args = new Bundle();
            args.putBoolean("arg_acceptance", true);
            args.putInt("arg_type", licenseType);
            LicenseFragment frag = new LicenseFragment();
            frag.setArguments(args);
            ft.replace(R.id.fragment_container, frag);
            ft.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Once this flag is set, any openFragment call made while the app is in the background
        // uses commitAllowingStateLoss.
        mIsInBackground = true;
        OnyxApplication.setAppVisible(false);

        MiteNia.sharedInstance().onPause();

        // When the app goes into background, stop the polling.
        if(UTModel.getModel() != null) {
            // Polling for the current model stops while the activity is hidden, and onResume
            // restarts it.
            UTModel.getModel().stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsInBackground = false;
        OnyxApplication.setAppVisible(true);

        MiteNia.sharedInstance().onResume();

        // Need to restart polling at this point if it has already been started.
        if(UTModel.getModel() != null) {
            // Restarts polling for whatever model is current at resume, including one set while
            // the activity was paused.
            UTModel.getModel().start();
        }
    }
}
