/*
 * Lets the user pick target devices and copies the settings chosen earlier from the source device
 * onto each of them. It reads the source, the candidate list and the settings mask from
 * DeviceCopyDatastore, shows the candidates through DeviceAdapter, whose items carry their own
 * selected flags, and enables the Copy menu item only while some item is selected. Pressing Copy
 * builds a promise chain: fetch the source address when location is chosen, then issue copy calls
 * for every selected target and join them with Promise.all, then either clear the datastore and
 * pop the back stack or show an error. populateList iterates DeviceCopyDatastore.availableDevices,
 * so init must have filled it before this fragment's activity-created step.
 */
package com.rensadex.OnyxCML.Controllers.CopySettings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceAddress;
import com.mitenia.aylasdk.AylaDeviceCopyWrapper;
import com.zendara.Connect.R;
import com.rensadex.Onyx.CustomAdapter;
import com.rensadex.Onyx.CustomFragment;
import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.UTModel;
import com.rensadex.Onyx.Util;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.util.ArrayList;
import java.util.Arrays;

public class UTCopyToDevicesFragment extends CustomFragment {

    private DeviceAdapter mAdapter;
    private Menu mMenu;
    /**
     * Guards copyProperties against a second run while one is in progress; it is set before the
     * chain starts and cleared in both the success step and the failure step.
     */
    private boolean isCopying = false;

    /**
     * Caches a row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        TextView text;
        ImageButton warning;
        CheckBox checkbox;
    }

    /**
     * Pairs a candidate device with its own selection flag; row clicks toggle this flag, and
     * getSelectedItems and hasCheckedItem read it rather than the ListView's checked positions.
     */
    private static class DeviceAdapterItem {
        AylaDevice device;
        boolean isSelected = false;

        public DeviceAdapterItem(AylaDevice device) {
            this.device = device;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's options-menu callbacks are not called and the Copy item
        // never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.copy_menu, menu);
        mMenu = menu; // Save this so we can change the state of the buttons
        setMenuButtonState();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_copy) {
            copyProperties();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setMenuButtonState() {
        // Copy is enabled only while at least one adapter item is selected; this runs when the
        // menu is created and again after every row toggle.
        mMenu.findItem(R.id.menu_item_copy).setEnabled(mAdapter.hasCheckedItem());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_container_gradient, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the host activity is an OnyxActivity.
        ActionBar actionBar = ((OnyxActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.copy_to_devices_actionbar_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // populateList needs the inflated view, which exists by this point; it returns early if
        // getView is still null.
        populateList();
    }

    private void populateList() {
        if (getView() == null) {
            return;
        }

        // Fill the list
        ListView list = getView().findViewById(R.id.list_view);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // A new adapter is built on each call, so every selection starts cleared. Each available
        // device becomes an unselected item, including the source device, which getView shows
        // disabled.
        mAdapter = new DeviceAdapter(getContext());
        ArrayList<DeviceAdapterItem> adapterArgument = new ArrayList<>();
        for (AylaDevice d : DeviceCopyDatastore.availableDevices) {
            adapterArgument.add(new DeviceAdapterItem(d));
        }
        mAdapter.setData(adapterArgument);
        list.setAdapter(mAdapter);
    }

    private void copyProperties() {
        // Ignores repeated Copy taps while a copy is already running.
        if (isCopying) {
            return;
        }
        isCopying = true;
        // Read once so every step of the chain uses the same source wrapper.
        final AylaDeviceCopyWrapper srcDevice = DeviceCopyDatastore.device;

        showLoadingWithMessage(R.string.copying_device);

        // Fetch the source address first when the location is being copied
        Promise p;
        // UTPropertyLocation is the "Thermostat Location" entry in UTPropertiesListFragment. When it is
        // unset, the next step receives true instead of an address.
        if ((DeviceCopyDatastore.selectedSettings & UTCMLTStatModel.UTPropertyLocation) > 0) {
            p = AylaDeviceAddress.getAddressForDevice(srcDevice.getDevice());
        } else {
            p = Promise.resolve(true);
        }

        p.then(new Promise.Runnable() {
            @Override
            public Object run(Object arg) {
                // Collects one promise per copy or address call across all selected targets.
                ArrayList copyPromiseList = new ArrayList<>();

                for (AylaDevice d : mAdapter.getSelectedItems()) {
                    // The list comes from the model for the current mask and this target's role,
                    // so two targets can receive different property lists.
                    String[] propertiesToCopy = getPropertiesForOptions(d);

                    // Copy faults and system settings first
                    ArrayList<String> copyPropertyList = new ArrayList<>(Arrays.asList(propertiesToCopy));
                    // UTPropertyNotifications is the "Notification Settings" entry. With it set, Fault and
                    // SysEvent go in their own call with last argument 2 and are removed from the
                    // main list, so they are never sent twice.
                    if ((DeviceCopyDatastore.selectedSettings & UTCMLTStatModel.UTPropertyNotifications) > 0) {
                        // The split happens only when the list contains "Fault"; a list holding
                        // "SysEvent" without "Fault" keeps it in the main call.
                        if (copyPropertyList.contains("Fault")) {
                            copyPromiseList.add(srcDevice.copyProperties(new String[]{"Fault", "SysEvent"}, d, 2));

                            copyPropertyList.remove("Fault");
                            copyPropertyList.remove("SysEvent");
                            // Rebuilds the array so the length check below sees the reduced list;
                            // if only Fault and SysEvent were present, the length becomes zero and
                            // no main call is made.
                            propertiesToCopy = copyPropertyList.toArray(new String[copyPropertyList.size()]);
                        }
                    }

                    // Copy settings
                    if (propertiesToCopy.length > 0) {
                        // Skipped when nothing is left, so a target can get no settings call at
                        // all.
                        copyPromiseList.add(srcDevice.copyProperties(propertiesToCopy, d, 1));
                    }

                    // Copy the location
                    if ((DeviceCopyDatastore.selectedSettings & UTCMLTStatModel.UTPropertyLocation) > 0 &&
                            hasLocationCopyPermissions(d)) {
                        // arg is the address from the first step. The cast holds only because this
                        // branch needs the same UTPropertyLocation bit that chose getAddressForDevice.
                        final AylaDeviceAddress address = (AylaDeviceAddress) arg;
                        // The address is sent only when both city and country are non-empty;
                        // otherwise location is not copied to this target and no error is raised.
                        if (!address.city.equals("") && !address.country.equals("")) {
                            copyPromiseList.add(AylaDeviceAddress.updateAddressForDevice(d, address));
                        }
                    }
                }

                // Returns the combined promise of every collected call; with no selected targets
                // the list is empty.
                return Promise.all(copyPromiseList);
            }
        }).then(new Promise.Runnable() {
            @Override
            public Object run(Object arg) {
                // Reset first so a later Copy tap is accepted again.
                isCopying = false;
                hideLoading();
                Toast.makeText(getContext(), R.string.copy_success, Toast.LENGTH_SHORT).show();
                // Shared state is cleared only on success; on failure the datastore keeps the
                // source, candidates and mask, so Copy can be pressed again on this screen.
                DeviceCopyDatastore.clear();

                // Tablets and phones return to different back-stack tags.
                if (Util.isTablet(getActivity())) {
                    popBackTo("device_root");
                } else {
                    popBackTo("device_list");
                }

                return null;
            }
        }).fail(new Promise.Runnable() {
            @Override
            public Object run(Object arg) {
                // Failure resets the guard and loading state but leaves the adapter's selections
                // as they were.
                isCopying = false;
                hideLoading();
                Toast.makeText(getContext(), R.string.error_copying_settings, Toast.LENGTH_SHORT).show();
                return null;
            }
        }).exec(this);
    }

    public String[] getPropertiesForOptions(AylaDevice device) {
        // A device with no grant is treated as owned, so the owner role chooses its properties;
        // otherwise the grant's role does.
        String role = device.getGrant() == null ? UTCMLTStatModel.USER_ROLE_OWNER : device.getGrant().role;
        // The cast assumes the active model is a UTCMLTStatModel.
        UTCMLTStatModel tstatModel = ((UTCMLTStatModel) UTModel.getModel());
        return tstatModel.getPropertiesForOptions(DeviceCopyDatastore.selectedSettings, role);
    }

    public void displayUnsupportedPropertiesDialog(AylaDevice device) {
        // Each unsupported property becomes a new line starting with "-", and the joined text is
        // inserted into the copy_warning string.
        String[] unsupportedProperties = getUnsupportedPropertiesForOptions(device);
        StringBuilder builder = new StringBuilder();
        for (String s : unsupportedProperties) {
            builder.append("\n")
                    .append("-")
                    .append(s);
        }

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.copy_warning_title)
                .setMessage(getString(R.string.copy_warning, builder.toString()))
                .setPositiveButton(R.string.dialog_positive_button, null)
                .show();
    }

    public String[] getUnsupportedPropertiesForOptions(AylaDevice device) {
        // Returns an empty array, so getView keeps every warning icon hidden.
        return new String[0];
    }

    /**
     * Always true here, so the location goes to every selected target whenever UTPropertyLocation is set.
     */
    public boolean hasLocationCopyPermissions(AylaDevice device) {
        return true;
    }

    // <editor-fold desc="Adapter">
    private class DeviceAdapter extends CustomAdapter<DeviceAdapterItem> {

        public DeviceAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the item
            final DeviceAdapterItem item = getItem(position);
            // The holder is final so the click listeners below can use it.
            final ViewHolder vh;
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.list_item_checkbox_warning, parent, false);

                vh = new ViewHolder();

                vh.text = convertView.findViewById(R.id.item_text);
                vh.warning = convertView.findViewById(R.id.item_warning);
                vh.checkbox = convertView.findViewById(R.id.item_checkbox);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Text and checkbox are set on every bind because a recycled row may still show
            // another device.
            vh.text.setText(getItem(position).device.getProductName());
            vh.checkbox.setChecked(getItem(position).isSelected);

            // Every view property below is set in both branches, since a recycled row may last
            // have been the disabled source row or a normal row.
            if (item.device.equals(DeviceCopyDatastore.device.getDevice())) {
                // We're on the select device which we're copying FROM, don't allow that
                convertView.setAlpha(0.5f);
                convertView.setClickable(false);
                convertView.setEnabled(false);
                // With no listener, tapping the source row cannot toggle its flag, so it is never
                // selected and never a copy target.
                convertView.setOnClickListener(null);

                // A null drawable hides the checkbox box on the source row; the other branch
                // restores it.
                vh.checkbox.setButtonDrawable(null);

                vh.warning.setVisibility(View.GONE);
                vh.warning.setOnClickListener(null);
            } else {
                convertView.setAlpha(1.0f);
                convertView.setClickable(true);
                convertView.setEnabled(true);
                // The listener is recreated on each bind and captures this position's item and
                // holder, so a recycled row toggles the item it currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.isSelected = !item.isSelected;
                        vh.checkbox.setChecked(item.isSelected);

                        // Refreshes Copy after each toggle.
                        setMenuButtonState();
                    }
                });

                // If we have unsupported properties to display, show the warning icon
                vh.checkbox.setButtonDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox));
                vh.warning.setVisibility(getUnsupportedPropertiesForOptions(item.device).length > 0 ? View.VISIBLE : View.GONE);
                vh.warning.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayUnsupportedPropertiesDialog(item.device);
                    }
                });
            }

            return convertView;
        }

        /**
         * Returns devices in list order whose flags are set; the source row can never contribute
         * one.
         */
        public ArrayList<AylaDevice> getSelectedItems() {
            ArrayList<AylaDevice> items = new ArrayList<>();

            for (int i = 0; i < getCount(); ++i) {
                if (getItem(i).isSelected) {
                    items.add(getItem(i).device);
                }
            }

            return items;
        }

        /**
         * Stops at the first selected item; false for an empty list.
         */
        public boolean hasCheckedItem() {
            for (int i = 0; i < getCount(); ++i) {
                if (getItem(i).isSelected) {
                    return true;
                }
            }

            return false;
        }
    }
    // </editor-fold>
}
