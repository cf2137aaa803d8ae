/*
 * Fetches the user's devices through a UTModel promise, sorts a copy by name and shows each
 * device's product name in the container's list. While the request runs, the loading indicator is
 * shown. A failure hides it and shows a generic error toast. A tap hands the tapped device and the
 * full sorted list to DeviceCopyDatastore, then opens the next step that getPropertiesListFragment
 * supplies.
 */
package com.rensadex.OnyxCML.Controllers.CopySettings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.mitenia.aylasdk.AylaDevice;
import com.zendara.Connect.R;
import com.rensadex.Onyx.CustomAdapter;
import com.rensadex.Onyx.CustomFragment;
import com.rensadex.Onyx.DeviceListFragment;
import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.UTModel;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Start of copying settings: lists the user's thermostats by name. Tapping one makes it the
 * source, stores it with every listed device (the next steps dim the source among the targets)
 * in DeviceCopyDatastore, and opens the settings list.
 */
public class UTCopyFromDeviceFragment extends CustomFragment {

    /**
     * Replaced by a sorted copy once the fetch succeeds; the whole list, the source included, goes
     * to DeviceCopyDatastore.
     */
    private ArrayList<AylaDevice> mDevices = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain R.id.list_view, which populateList looks up.
        return inflater.inflate(R.layout.list_container_gradient, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadDevices();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host activity to be an OnyxActivity.
        ActionBar actionBar = ((OnyxActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.copy_from_device_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    private void loadDevices() {
        showLoading();
        // The success and failure handlers are chained first; exec then runs the chain and is
        // given this fragment.
        UTModel.fetchDevices().then(new Promise.Runnable<ArrayList<AylaDevice>>() {
            @Override
            public Object run(ArrayList<AylaDevice> devices) {
                hideLoading();
                // The fetched list is copied, so sorting does not reorder the list the model
                // returned.
                mDevices = new ArrayList<>(devices);
                Collections.sort(mDevices, new DeviceListFragment.DeviceNameComparator());
                populateList();
                return null;
            }
        }).fail(new Promise.Runnable() {
            @Override
            public Object run(Object error) {
                hideLoading();
                // Every failure shows the same message, whatever the error object holds.
                Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                return null;
            }
        }).exec(this);
    }

    private void populateList() {
        // The fetch can finish after the view is gone; in that case the device list is only kept
        // in mDevices.
        if (getView() == null) {
            return;
        }

        ListView list = getView().findViewById(R.id.list_view);
        DeviceAdapter adapter = new DeviceAdapter(getContext());
        adapter.setData(mDevices);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The source is the adapter's item at the tapped position.
                DeviceCopyDatastore.init((AylaDevice) parent.getItemAtPosition(position), mDevices);
                openFragment(getPropertiesListFragment(), "copy_properties_list_fragment", false);
            }
        });
    }

    /**
     * The next copy step; flavors return their own.
     */
    public Fragment getPropertiesListFragment() {
        // Public and overridable, so a subclass can return its own next step.
        return new UTPropertiesListFragment();
    }

    private static class DeviceAdapter extends CustomAdapter<AylaDevice> {

        public DeviceAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when possible; the cast below needs list_item_simple's root view to
            // be a TextView.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.list_item_simple, parent, false);
            }
            ((TextView) convertView).setText(getItem(position).getProductName());
            return convertView;
        }
    }
}
