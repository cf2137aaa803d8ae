/*
 * Edits a device's settings together with a five-field postal address, building on the shared
 * settings-edit screen. setupViewProperties binds the address fields, getDataLoadPromises adds an
 * address fetch whose result onDataLoadSuccess copies into those fields, and validateForm requires
 * the address to be all filled or all blank. After the base device update succeeds,
 * onUpdateModelComplete saves or deletes the address, then pops this fragment or shows an error
 * dialog. The fields must be bound before data loads or saving, since those steps read them
 * directly.
 */
package com.rensadex.OnyxCML.Controllers.DeviceSettingsEdit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.mitenia.aylasdk.AylaDeviceAddress;
import com.zendara.Connect.R;
import com.rensadex.Onyx.DeviceSettingsEditFragment;
import com.rensadex.Onyx.Promise;
import com.rensadex.OnyxCML.Models.UTCMLTStatDemoModel;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.util.ArrayList;

public class UTCMLDeviceSettingsEditFragment extends DeviceSettingsEditFragment {
    /**
     * Address inputs bound in setupViewProperties; they stay null until then, or if the fragment
     * has no view at that point.
     */
    public EditText street;
    public EditText city;
    public EditText state;
    public EditText postal;
    public EditText country;

    @Override
    public boolean isDemoModel() {
        return getModel() instanceof UTCMLTStatDemoModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cml_device_settings_edit_fragment, container, false);
    }

    @Override
    public void setupViewProperties() {
        // The base setup runs first, and the subclass hook runs only after every address field is
        // bound.
        super.setupViewProperties();
        if (getView() != null) {
            this.street = (EditText) getView().findViewById(R.id.street);
            this.city = (EditText) getView().findViewById(R.id.city);
            this.state = (EditText) getView().findViewById(R.id.state);
            this.postal = (EditText) getView().findViewById(R.id.postal);
            this.country = (EditText) getView().findViewById(R.id.country);
            updateViewVisibility();
        }
    }

    @Override
    public ArrayList<Promise> getDataLoadPromises() {
        ArrayList<Promise> promises = super.getDataLoadPromises();
        // The address fetch is appended after whatever the base class loads, so its position in
        // the list depends on how many promises come before it.
        promises.add(((UTCMLTStatModel) getModel()).getAddressForDevice(getModel().device));
        return promises;
    }

    @Override
    public void onDataLoadSuccess(Object result) {
        super.onDataLoadSuccess(result);
        Object[] arr = (Object[])result;
        // Index 1 is taken to hold the address, so any change to the promise list in
        // getDataLoadPromises must keep the address at that position.
        AylaDeviceAddress address = (AylaDeviceAddress) arr[1];

        this.street.setText(address.street);
        this.city.setText(address.city);
        this.state.setText(address.state);
        this.postal.setText(address.postalCode);
        this.country.setText(address.country);
    }

    /**
     * Builds a new address from the field text exactly as typed, without trimming, and sends it to
     * the model for the current device.
     */
    public Promise updateAddress() {
        AylaDeviceAddress address = new AylaDeviceAddress();
        address.street = this.street.getText().toString();
        address.city = this.city.getText().toString();
        address.postalCode = this.postal.getText().toString();
        address.state = this.state.getText().toString();
        address.country = this.country.getText().toString();

        return ((UTCMLTStatModel) getModel()).updateAddressForDevice(getModel().device, address);
    }

    public Promise deleteAddress() {
        return ((UTCMLTStatModel) getModel()).deleteAddressForDevice(getModel().device);
    }

    @Override
    public void onUpdateModelComplete(String error) {
        // On a failed device update the address is left untouched and the base class reports the
        // error.
        if (error != null) {
            // Updating the device failed, just show the error
            super.onUpdateModelComplete(error);
            return;
        }

        // Updating the device succeeded; update the address, or remove it if no street is entered
        Promise p = isEmpty(this.street) ? deleteAddress() : updateAddress();

        // Both outcomes hide the loading indicator; success pops this fragment off the back stack,
        // while failure keeps it open with an error dialog.
        p.then(new Promise.Runnable() {
            @Override
            public Object run(Object input) {
                hideLoading();
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    // Our activity is gone; just return
                    return null;
                }
                // Dismiss this Fragment
                activity.getSupportFragmentManager().popBackStack();
                return null;
            }
        }).fail(new Promise.Runnable() {
            @Override
            public Object run(Object input) {
                // Updating the address failed
                hideLoading();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.error_updating_device_location);
                builder.setPositiveButton(R.string.dialog_positive_button, null);
                openDialog(builder);
                return null;
            }
        }).exec(this);
    }

    @Override
    public boolean validateForm() {
        if (!super.validateForm()) {
            return false;
        }

        // The address must be all-or-none. Check each of the fields for data.
        // It's ok to have no address at all; this removes the address from the server.
        if (isEmpty(street) && isEmpty(city) && isEmpty(state) && isEmpty(postal) && isEmpty(country) ||
                !isEmpty(street) && !isEmpty(city) && !isEmpty(state) && !isEmpty(postal) && !isEmpty(country)) {
            return true;
        } else {
            openDialogWithMessage(R.string.dialog_error_updating_address);
            return false;
        }
    }

    private boolean isEmpty(EditText editText) {
        // Whitespace-only text counts as empty because of the trim.
        return editText.getText().toString().trim().length() == 0;
    }

    public void updateViewVisibility() {
        // Hook for subclasses; does nothing here
    }
}
