/*
 * Lets the user choose which devices belong to a group, either when creating a new group or when
 * editing an existing one. newInstance packs the group and a Gson-encoded device array into the
 * arguments, and onCreate decodes them, sorts the devices and marks the group as new when it has
 * no key. populateList builds a multi-choice list that pre-selects devices already in the group
 * and records their keys as a baseline, and taps flip each item's isSelected flag. On save,
 * updateGroup either creates the group with the selected keys or sends only the add and remove
 * calls that differ from the baseline, then goes back or shows an error toast.
 */
package com.rensadex.OnyxCML.Controllers.GroupEdit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaGroup;
import com.mitenia.aylasdk.AylaGroupDevice;
import com.mitenia.aylasdk.MiteNia;
import com.zendara.Connect.R;
import com.rensadex.Onyx.CustomFragment;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class GroupEditFragment extends CustomFragment {

    private AylaGroup mGroup;
    private AylaDevice[] mDevices;
    /**
     * Keys of the devices that were in the group when the list was built; updateGroup compares the
     * current selection against these to work out which add and remove calls to send.
     */
    private ArrayList<Integer> mOriginalSelectedKeys = new ArrayList<>();
    /**
     * True when the passed group has no key, so it has never been created; this picks create
     * versus add/remove in updateGroup and the generic versus named title in setupActionBar.
     */
    private boolean mIsNewGroup;
    private GroupEditAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its decoded group, devices and baseline, across configuration
        // changes such as rotation instead of recreating it.
        setRetainInstance(true);

        mGroup = (AylaGroup) getArguments().getSerializable("group");
        String devicesJson = getArguments().getString("devices");
        // The device array arrives as a JSON string written by newInstance and is decoded with the
        // same shared Gson.
        mDevices = MiteNia.sharedInstance().getGson().
                fromJson(devicesJson, AylaDevice[].class);

        mIsNewGroup = (mGroup.key == null);

        // Case-insensitive order by product name, so "lamp" lists before "Porch".
        Arrays.sort(mDevices, new Comparator<AylaDevice>() {
            @Override
            public int compare(AylaDevice o1, AylaDevice o2) {
                return o1.getProductName().compareToIgnoreCase(o2.getProductName());
            }
        });

        // Without this, onCreateOptionsMenu is not called and the cancel and save items never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_container_gradient, container, false);
    }

    public void setupActionBar() {
        // Only phones set the title here; on tablets the action bar is left as it is.
        if (!Util.isTablet(getActivity())) {
            ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionbar != null) {
                if (mIsNewGroup) {
                    actionbar.setTitle(R.string.actionbar_group_edit);
                } else {
                    actionbar.setTitle(mGroup.name);
                }
                actionbar.setDisplayShowCustomEnabled(false);
                actionbar.setDisplayShowTitleEnabled(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group_edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel leaves without sending anything, so selection changes are discarded.
        if (item.getItemId() == R.id.menu_cancel) {
            showPreviousFragment();
            return true;

        } else if (item.getItemId() == R.id.menu_save) {
            updateGroup();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateList();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    public void showPreviousFragment() {
        // The back-stack entry to return to depends on the layout: "device_root" on tablets,
        // "device_list" on phones.
        if (Util.isTablet(getActivity())) {
            popBackTo("device_root");
        } else {
            popBackTo("device_list");
        }
    }

    public void populateList() {
        if (getView() == null) {
            return;
        }
        final ListView listView = (ListView)getView().findViewById(R.id.list_view);
        // The selection that gets saved is the isSelected flag on each adapter item, flipped by
        // the click listener below, not the ListView's checked positions.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mAdapter = new GroupEditAdapter(getContext(), listView);
        ArrayList<GroupEditAdapterItem> items = new ArrayList<>();
        // The retained instance runs this again after a rotation; the baseline is rebuilt, not added to.
        mOriginalSelectedKeys.clear();

        for (AylaDevice device : mDevices) {
            boolean isSelected = false;
            for (AylaGroupDevice gdevice : mGroup.devices) {
                // Both keys are boxed numbers, so they are compared by int value; for example
                // group key 42 matches device key 42, which pre-selects that row and adds 42 to
                // the baseline.
                if (gdevice.key.intValue() == device.getKey().intValue()) {
                    isSelected = true;
                    mOriginalSelectedKeys.add(gdevice.key.intValue());
                    break;
                }
            }

            items.add(new GroupEditAdapterItem(device.getProductName(), device.getDsn(), device.getKey(), isSelected));
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap flips the flag, so two taps on the same row restore its earlier state.
                mAdapter.getItem(position).isSelected = !mAdapter.getItem(position).isSelected;
            }
        });

        mAdapter.setData(items);
        listView.setAdapter(mAdapter);

    }

    public void updateGroup() {
        ArrayList<GroupEditAdapterItem> items = new ArrayList<>(mAdapter.getAll());
        ArrayList<Integer> selectedKeys = new ArrayList<>();
        for (GroupEditAdapterItem cell : items) {
            if (cell.isSelected) {
                // Keys are collected in adapter order, which is the sorted device order.
                selectedKeys.add(cell.key.intValue());
            }
        }


        if (mIsNewGroup) {
            showLoading();
            // A new group has no baseline, so every selected key goes into one create call; with
            // nothing selected an empty array is passed.
            AylaGroup.create(mGroup.name, selectedKeys.toArray(new Number[selectedKeys.size()])).then(new Promise.Runnable() {
                @Override
                public Object run(@Nullable Object input) {
                    hideLoading();
                    showPreviousFragment();

                    return null;
                }
            }).fail(new Promise.Runnable() {
                @Override
                public Object run(@Nullable Object input) {
                    hideLoading();

                    Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();

                    return null;
                }
            }).exec(this);

        } else {
            // For example, with baseline [1, 2] and selection [2, 3], this sends addDevice(3) and
            // removeDevice(1) and leaves key 2 alone.
            ArrayList<Promise> promises = new ArrayList<>();

            for (Integer key : selectedKeys) {
                if (!mOriginalSelectedKeys.contains(key)) {
                    promises.add(mGroup.addDevice(key));
                }
            }

            for (Integer key : mOriginalSelectedKeys) {
                if (!selectedKeys.contains(key)) {
                    promises.add(mGroup.removeDevice(key));
                }
            }

            // Both the success and failure handlers hide the loading indicator, so it does not
            // stay on after the calls finish.
            showLoading();
            Promise.all(promises).then(new Promise.Runnable() {
                @Override
                public Object run(@Nullable Object input) {
                    hideLoading();
                    showPreviousFragment();

                    return null;
                }
            }).fail(new Promise.Runnable() {
                @Override
                public Object run(@Nullable Object input) {
                    hideLoading();

                    // On failure the fragment stays open with the user's selection, so save can be
                    // pressed again.
                    Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();

                    return null;
                }
            }).exec(this);

        }

    }

    public static GroupEditFragment newInstance(AylaGroup group, AylaDevice[] devices) {
        GroupEditFragment fragment = new GroupEditFragment();

        Bundle data = new Bundle();
        data.putSerializable("group", group);
        // The devices travel as a JSON string, not as a Serializable, and onCreate decodes them
        // with the same Gson.
        String devicesJson = MiteNia.sharedInstance().getGson().toJson(devices, AylaDevice[].class);
        data.putString("devices", devicesJson);
        fragment.setArguments(data);

        return fragment;
    }
}
