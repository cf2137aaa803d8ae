/*
 * Lets the user edit the servicing dealer's name and phone for the current device and write both
 * back to the device. When the view is ready it clears this device's cached preference entry,
 * fills the fields from the model's dlrName and dlrPhone values, and watches the phone field. The
 * Done menu item checks the phone, then sends the name and the formatted phone in one
 * setProperties call. The handler hides the loading state, pops the back stack on success, or
 * shows an error dialog on failure.
 */
package com.rensadex.Onyx;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaProperty;

import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

public class DeviceServiceEditFragment extends DeviceFragmentAbstract {

    EditText mDealerName;
    EditText mDealerPhone;

    MenuItem mDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the Done item appears in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_service_edit_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() == null) {
            return;
        }

        // The cast assumes the host activity is an AppCompatActivity; it may still have no action
        // bar, hence the null check.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.device_service_edit_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Clean SharedPreferences
        SharedPreferences prefs = getActivity().getSharedPreferences("com.zendara.Connect",
                getActivity().MODE_PRIVATE);
        // Only the entry keyed by this device's DSN is removed; apply() writes the change in the
        // background without blocking the UI thread.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(getModel().device.getDsn());
        editor.apply();

        mDealerName = (EditText) getView().findViewById(R.id.dealer_edit_name);
        mDealerPhone = (EditText) getView().findViewById(R.id.dealer_edit_phone);
        // Both fields are filled only when a dealer name value exists; the phone text is copied
        // from dlrPhone as stored, without reformatting.
        if (getModel().dlrName != null && getModel().dlrName.getValue() != null) {
            mDealerName.setText((String) getModel().dlrName.getValue());
            mDealerPhone.setText((String) getModel().dlrPhone.getValue());
        }
        // Done, disabled for an invalid stored phone, comes back once the field holds a valid one.
        mDealerPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // mDone is null until onCreateOptionsMenu runs, so edits made before the menu
                // exists have no effect here.
                if (mDone != null && isPhoneValid()) {
                    mDone.setEnabled(true);
                }
            }
        });

        OnyxApplication.trackView("Edit Servicing Dealer");
    }

    @Override
    public void onModelUpdate(final String propertyName) {
        super.onModelUpdate(propertyName);
        // Clears the spinner that createDatapoints shows, once the model reports a property
        // change.
        hideLoading();
        setAllowInteraction(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done_menu, menu);
        mDone = menu.findItem(R.id.menu_item_done);
        // Checked when the menu is built; the phone field's watcher enables Done again once the
        // phone is valid. The tap handler checks again because the field can change afterwards.
        if (!isPhoneValid()) {
            mDone.setEnabled(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_done) {
            hideKeyboard();

            // An invalid phone keeps the screen open, shows an error dialog and sends nothing.
            if (isPhoneValid()) {
                createDatapoints();
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setMessage(getString(R.string.error_invalid_phone));
                adb.setPositiveButton(R.string.dialog_positive_button, null);
                openDialog(adb);
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty field counts as valid, so the dealer phone can be cleared. Otherwise exactly ten
     * digits must remain after non-digits are stripped. For example "(555) 123-4567" strips to
     * 5551234567 and passes, while "555-1234" strips to seven digits and fails.
     */
    private boolean isPhoneValid() {
        String phone = mDealerPhone.getText().toString();
        String sanitizedPhone = getSanitizedPhone();

        //Empty Phone
        if (phone.length() == 0) {
            return true;
        }

        return sanitizedPhone.length() == 10;
    }

    /**
     * Every non-digit character is removed, so spaces, brackets, dashes and a leading plus sign
     * are all dropped.
     */
    private String getSanitizedPhone() {
        String phone = mDealerPhone.getText().toString();
        phone = phone.replaceAll("\\D", "");
        return phone;
    }

    /**
     * Builds the display form from a digits-only string. Ten digits become "(555) 123-4567" and
     * seven become "555-1234". Any other length formats nothing, so the result is an empty string.
     */
    private String formatPhone(String phone) {
        Formatter f = new Formatter();

        if (phone.length() == 10) {
            f.format("(%s) %s-%s", phone.substring(0,3), phone.substring(3,6), phone.substring(6,10));
        } else if (phone.length() == 7) {
            f.format("%s-%s", phone.substring(0,3), phone.substring(3,7));
        }
        return f.toString();
    }

    /**
     * The name text and the reformatted phone go out in one setProperties call. The datapoint list
     * and the property list are built in the same order, so each datapoint lines up with its
     * property.
     */
    private void createDatapoints() {
        showLoading();
        final AylaDatapoint<String> dlrNameDatapoint = new AylaDatapoint<String>(mDealerName.getText().toString());
        final AylaDatapoint<String> dlrPhoneDatapoint = new AylaDatapoint<String>(formatPhone(getSanitizedPhone()));

        List<AylaDatapoint> datapoints = Arrays.asList(dlrNameDatapoint, dlrPhoneDatapoint);
        List<AylaProperty> properties = Arrays.asList(getModel().dlrName, getModel().dlrPhone);

        // The default callback hides the loading view. Success leaves the screen, and an error
        // keeps it open with a generic message.
        AylaHandler handler = new AylaHandler(this);
        handler.setOnDefault(new AylaRunnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
        handler.setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                showRootView();
            }
        });
        handler.setOnError(new AylaRunnable() {
            @Override
            public void run() {
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setMessage(R.string.error_unknown);
                adb.setNeutralButton(R.string.dialog_positive_button, null);
                openDialog(adb);
            }
        });

        getModel().setProperties(properties, datapoints, handler);
    }

    /**
     * Chooses the back-stack tag to return to. During device registration it is device_root on
     * tablets or device_list otherwise; in every other case it is device_service.
     */
    protected void showRootView() {
        if (getArguments() != null && getArguments().getBoolean("registering_device", false)) {
            if (Util.isTablet(getActivity())) {
                popBackTo("device_root");
            } else {
                popBackTo("device_list");
            }
        } else {
            popBackTo("device_service");
        }
    }

}
