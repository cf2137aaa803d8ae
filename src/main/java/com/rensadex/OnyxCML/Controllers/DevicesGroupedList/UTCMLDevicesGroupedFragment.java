/*
 * Lists the user's devices grouped in an expandable list, with an "All Systems" group built here
 * and placed first that holds every fetched device. getListItems fetches groups and devices
 * together, prepends the all group, sorts, then shows either the new-device setup prompt or
 * populateList, which creates the adapter and attaches the click and long-press listeners.
 * Long-pressing a real group offers edit, rename or delete through dialogs; a rename re-sorts in
 * place while a delete refetches everything. currentSelectedGroup and currentSelectedDevice hold
 * list positions so tablets can highlight and restore the chosen device after the list is rebuilt.
 */
package com.rensadex.OnyxCML.Controllers.DevicesGroupedList;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaGroup;
import com.mitenia.aylasdk.AylaGroupDevice;
import com.zendara.Connect.R;
import com.rensadex.Onyx.DeviceListFragment;
import com.rensadex.Onyx.FlavorConstants;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.UTModel;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.Onyx.Util;
import com.rensadex.OnyxCML.Controllers.CopySettings.UTCopyFromDeviceFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;
import com.rensadex.OnyxCML.Controllers.DeviceSetup.UTCMLDeviceSetupFragment;
import com.rensadex.OnyxCML.Controllers.GroupEdit.GroupEditFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UTCMLDevicesGroupedFragment extends DeviceListFragment {

    /**
     * Null until the first fetch succeeds; after sorting, index 0 is always the "All Systems"
     * group, which populateList expands and selectCurrentDeviceIfTablet reads from.
     */
    private ArrayList<AylaGroup> mGroups;

    private GroupedDevicesAdapter mAdapter;

    /**
     * Group position of the selected device row, paired with currentSelectedDevice; -1 means
     * nothing is selected.
     */
    public int currentSelectedGroup = -1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two menu items handled here open a dialog or a fragment and report the event as
        // consumed.
        switch (item.getItemId()) {
        case R.id.menu_add_group:
            addGroupModal();
            return true;
        case R.id.menu_copy_settings:
            openCopySettingsFragment();
            return true;
        }

        // Any other menu item falls through to the base list fragment.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void attachRefreshListener() {
        // Listeners can only be attached once the fragment's view exists.
        if(getView() == null) {
            return;
        }

        SwipeRefreshLayout swipeRefreshLayoutList = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout_list);
        swipeRefreshLayoutList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once because getListItems shows its own loading
                // indicator for the fetch.
                SwipeRefreshLayout swipeRefreshLayoutList = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout_list);
                swipeRefreshLayoutList.setRefreshing(false);
                getListItems(false);
            }
        });

        // Both layouts get the same listener, since populateList decides which of the two is
        // visible.
        SwipeRefreshLayout swipeRefreshLayoutExpandableList = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout_expandable_list);
        swipeRefreshLayoutExpandableList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SwipeRefreshLayout swipeRefreshLayoutExpandableList = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout_expandable_list);
                swipeRefreshLayoutExpandableList.setRefreshing(false);
                getListItems(false);
            }
        });
    }
    @Override
    public UTTStatModel createTStatModel() {
        return FlavorConstants.getDeviceModel(getActivity());
    }

    @Override
    public int getOptionsMenuId() {
        return R.menu.grouped_devices_menu;
    }
    @Override
    public void getListItems(boolean loadingCachedItems) {
        // With cached groups the old list is drawn immediately so the screen is not empty while
        // the fresh fetch below still runs.
        if (mGroups != null && loadingCachedItems) {
            populateList();
        }
        showLoading();
        // Promise.all returns results in argument order, so results[0] is the group list and
        // results[1] the device list.
        Promise.all(UTModel.fetchGroupsAndDevices(), UTModel.fetchDevices()).then(new Promise.Runnable<Object[]>() {
            @Override
            public Object run(Object[] results) {
                mGroups = (ArrayList<AylaGroup>) results[0];
                mDevices = ((ArrayList<AylaDevice>) results[1]);
                // Must follow the mDevices assignment, because the all group is copied from
                // mDevices, and must precede sortGroups so the new group is ordered with the rest.
                addAllGroup();
                sortGroups(true);
                // The all group's device_count equals mDevices.size(), so with at least one
                // fetched device this always goes to populateList.
                if (!userHasRegisteredDevice()) {
                    showSetupNewDevice();
                } else {
                    populateList();
                }
                hideLoading();
                return null;
            }
        }).fail(new Promise.Runnable() {
            // On failure only the indicator is hidden; mGroups and mDevices keep their previous
            // values.
            @Override
            public Object run(Object error) {
                hideLoading();
                return null;
            }
        }).exec(this);
    }
    @Override
    protected void populateList() {
        if (getView() == null) {
            return;
        } else if (!Util.isTablet(getActivity())) {
            hideLoading();
        }
        // Swaps to the expandable layout; the flat list layout is never shown by this fragment.
        getView().findViewById(R.id.refresh_layout_list).setVisibility(View.GONE);
        getView().findViewById(R.id.refresh_layout_expandable_list).setVisibility(View.VISIBLE);
        ExpandableListView listView = (ExpandableListView)getView().findViewById(R.id.expandable_list_view);
        listView.setChildDivider(new ColorDrawable(Color.WHITE));
        listView.setGroupIndicator(null);
        // mDevices must already be set, which holds because mGroups and mDevices are assigned
        // together in the fetch callback.
        if (mDevices.size() == 0) {
            showSetupNewDevice();
        } else {
            hideSetupNewDevice();
            // A new adapter is built on every call, so highlight state lives in
            // currentSelectedGroup and currentSelectedDevice and is reapplied by
            // selectCurrentDeviceIfTablet.
            mAdapter = new GroupedDevicesAdapter(getActivity());
            listView.setOnItemLongClickListener(new GroupLongPress());
            listView.setOnChildClickListener(new DeviceClick());
            listView.setAdapter(mAdapter);
            mAdapter.setData(mGroups);
            // Group 0 is "All Systems" after sorting, so every device is visible on first display.
            listView.expandGroup(0);
            selectCurrentDeviceIfTablet();
        }
    }
    /**
     * Each rejected name opens a fresh dialog, so the typed text is lost; the availability check
     * runs before the empty check. A valid name becomes an unsaved AylaGroup carrying only its
     * name, which the edit fragment receives.
     */
    private void addGroupModal() {
        final EditText name = new EditText(getActivity());
        name.setTextColor(Color.BLACK);
        name.setSingleLine(true);
        int margin = getResources().getDimensionPixelSize(R.dimen.modal_custom_view_margin);

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.group_add_modal_title)
                .setView(name, margin, 0, margin, 0)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing null as the skip group checks the name against every group,
                        // including "All Systems", so "all systems" is refused as a duplicate.
                        if (!isGroupNameAvailable(null, name.getText().toString())) {
                            Toast.makeText(getContext(), R.string.group_name_unavailable, Toast.LENGTH_SHORT).show();
                            addGroupModal();
                        } else if (name.getText().toString().equals("")) {
                            Toast.makeText(getContext(), R.string.group_name_invalid, Toast.LENGTH_SHORT).show();
                            addGroupModal();
                        } else {
                            hideKeyboard();
                            AylaGroup newGroup = new AylaGroup();
                            newGroup.name = name.getText().toString();
                            openGroupCreateEditFragment(newGroup);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_negative_button, null)
                .show();
    }
    private void openCopySettingsFragment() {
        Fragment copyFragment = getCopyFromDeviceFragment();
        // The copy fragment always receives an empty argument bundle.
        Bundle extras = new Bundle();
        copyFragment.setArguments(extras);
        openFragment(copyFragment, "copy_from_device_fragment", false);
    }
    /**
     * Public factory for the copy screen, kept separate so it can be overridden.
     */
    public Fragment getCopyFromDeviceFragment() {
        return new UTCopyFromDeviceFragment();
    }

    @Override public Fragment getDeviceRootFragment() {
        return new UTCMLDeviceRootFragment();
    }

    @Override public Fragment getDeviceSetupFragment() {
        return new UTCMLDeviceSetupFragment();
    }
    private void openGroupCreateEditFragment(AylaGroup newGroup) {
        // The edit screen gets the group plus an array of every fetched device to choose members
        // from.
        Fragment fragment = GroupEditFragment.newInstance(newGroup, mDevices.toArray(new AylaDevice[mDevices.size()]));
        openFragment(fragment, "group_edit_fragment", false);
    }

    private void renameGroupModal(final AylaGroup group) {
        final EditText name = new EditText(getActivity());
        name.setTextColor(Color.BLACK);
        name.setText(group.name);
        name.setSingleLine(true);
        // Places the cursor after the prefilled current name.
        name.setSelection(group.name.length());
        int margin = getResources().getDimensionPixelSize(R.dimen.modal_custom_view_margin);

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.group_rename_modal_title)
                .setView(name, margin, 0, margin, 0)
                .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The group being renamed is skipped, so changing only its case, such as
                        // "Upstairs" to "upstairs", is allowed.
                        if (!isGroupNameAvailable(group, name.getText().toString())) {
                            Toast.makeText(getContext(), R.string.group_name_unavailable, Toast.LENGTH_SHORT).show();
                            renameGroupModal(group);
                        } else if (name.getText().toString().equals("")) {
                            Toast.makeText(getContext(), R.string.group_name_invalid, Toast.LENGTH_SHORT).show();
                            renameGroupModal(group);
                        } else {
                            renameGroup(group, name.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_negative_button, null)
                .show();
    }
    /**
     * Success only re-sorts group order and refreshes the existing adapter, with no refetch;
     * mAdapter is always set here because long-press menus exist only after populateList has run.
     */
    private void renameGroup(AylaGroup group, String newName) {
        showLoading();
        group.rename(newName).then(new Promise.Runnable() {
            @Override
            public Object run(Object input) {
                hideLoading();
                // Device order inside groups is unchanged by a rename, so only the groups are
                // re-sorted.
                sortGroups(false);
                mAdapter.notifyDataSetChanged();
                return null;
            }
        }).fail(new Promise.Runnable() {
            @Override
            public Object run(Object error) {
                hideLoading();
                Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                return null;
            }
        }).exec(this);
    }
    /**
     * Linear, case-insensitive scan; skip is matched with equals, and a true result means no other
     * group uses the name.
     */
    private boolean isGroupNameAvailable(AylaGroup skip, String name) {
        for (AylaGroup group : mGroups) {
            if (skip != null && skip.equals(group)) {
                continue;
            }
            if (name.compareToIgnoreCase(group.name) == 0) {
                return false;
            }
        }
        return true;
    }

    private void deleteGroupModal(final AylaGroup group) {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.group_delete_modal_message, group.name))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteGroup(group);
                    }
                })
                .setNegativeButton(R.string.dialog_negative_button, null)
                .show();
    }
    private void deleteGroup(AylaGroup group) {
        // Positions are cleared before deleting, because the refetch rebuilds the list and the old
        // group and child indexes may point at different rows.
        resetDeviceSelection();
        group.delete().then(new Promise.Runnable() {
            @Override
            public Object run(Object input) {
                // A successful delete reloads groups and devices from scratch rather than removing
                // the entry locally.
                getListItems(false);
                return null;
            }
        }).fail(new Promise.Runnable() {
            @Override
            public Object run(Object error) {
                Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                return null;
            }
        }).exec(this);
    }
    /**
     * Builds the synthetic group keyed "_all"; GroupLongPress uses that key to block editing it,
     * and sortGroups uses its name to keep it first.
     */
    private void addAllGroup() {
        AylaGroup allGroup = new AylaGroup();
        allGroup.name = "All Systems";
        allGroup.key = "_all";
        allGroup.device_count = mDevices.size();

        for (AylaDevice device : mDevices) {
            AylaGroupDevice groupDevice = new AylaGroupDevice();
            // Each AylaDevice is copied into an AylaGroupDevice so the adapter can treat the all
            // group like a fetched group; clicks map back to the device by dsn.
            groupDevice.key = device.getKey().intValue();
            groupDevice.dsn = device.getDsn();
            groupDevice.connection_status = device.getConnectionStatus().getStringValue();
            groupDevice.oem_model = device.getOemModel();
            groupDevice.product_class = device.getProductClass();
            groupDevice.product_name = device.getProductName();
            allGroup.devices.add(groupDevice);
        }

        // Inserted at index 0; sortGroups also keeps it there.
        mGroups.add(0, allGroup);
    }
    private void sortGroups(boolean sortDevices) {
        Collections.sort(mGroups, new Comparator<AylaGroup>() {
            @Override
            public int compare(AylaGroup lhs, AylaGroup rhs) {
                // "All Systems" is forced ahead of every other group; all other names compare
                // case-insensitively, so "attic" comes before "Basement".
                if (lhs.name.equals("All Systems")) {
                    return -1;
                } else if (rhs.name.equals("All Systems")) {
                    return 1;
                } else {
                    return lhs.name.compareToIgnoreCase(rhs.name);
                }
            }
        });

        // Callers that change only a group name pass false to leave device order as it is.
        if (!sortDevices) {
            return;
        }

        // Devices in every group, including "All Systems", are ordered by product_name ignoring
        // case.
        for (AylaGroup group : mGroups) {
            Collections.sort(group.devices, new Comparator<AylaGroupDevice>() {
                @Override
                public int compare(AylaGroupDevice lhs, AylaGroupDevice rhs) {
                    return lhs.product_name.compareToIgnoreCase(rhs.product_name);
                }
            });
        }
    }
    /**
     * True as soon as any group reports a positive device_count.
     */
    private boolean userHasRegisteredDevice() {
        for (AylaGroup group : mGroups) {
            if (group.device_count > 0) {
                return true;
            }
        }

        return false;
    }
    @Override
    public void selectCurrentDeviceIfTablet() {
        if (getView() == null) {
            return;
        }

        // Selection highlighting and auto-selection apply only to the tablet layout.
        if (!Util.isTablet(getActivity())) {
            return;
        }

        ExpandableListView listView = (ExpandableListView) getView().findViewById(R.id.expandable_list_view);
        GroupedDevicesAdapter adapter = (GroupedDevicesAdapter)listView.getExpandableListAdapter();
        UTTStatModel model = UTModel.getModel();

        // When a model exists but has no device, the first device of the first group is selected
        // so the tablet detail pane has content; getChild(0,0) is reached only after populateList
        // has confirmed mDevices is non-empty.
        if (model != null && model.device == null) {
            String dsn = adapter.getChild(0,0).dsn;
            AylaDevice firstDevice = findDeviceByDsn(dsn);
            // Selection happens only if the row's dsn matches a fetched device.
            if (firstDevice != null) {
                currentSelectedGroup = 0;
                currentSelectedDevice = 0;
                selectDevice(firstDevice, false);
            }
        }

        // Reapplies the stored highlight to the freshly built adapter and opens the group holding
        // it.
        if (currentSelectedGroup != -1 && currentSelectedDevice != -1) {
            adapter.setSelected(currentSelectedGroup, currentSelectedDevice);
            listView.expandGroup(currentSelectedGroup);
        }
    }

    private void resetDeviceSelection() {
        currentSelectedGroup = -1;
        currentSelectedDevice = -1;
    }
    /**
     * Returns the first fetched device with this dsn, or null when none matches; dsn must be
     * non-null.
     */
    private AylaDevice findDeviceByDsn(String dsn) {
        for (AylaDevice device : mDevices) {
            if (dsn.equals(device.getDsn())) {
                return device;
            }
        }

        return null;
    }

    /**
     * Adapter rows hold AylaGroupDevice copies, so the clicked row is mapped back to its
     * AylaDevice by dsn before selecting it.
     */
    public class DeviceClick implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            GroupedDevicesAdapter groupListAdapter = (GroupedDevicesAdapter)parent.getExpandableListAdapter();
            AylaGroupDevice groupDevice = groupListAdapter.getChild(groupPosition, childPosition);
            AylaDevice device = findDeviceByDsn(groupDevice.dsn);

            // A row whose dsn matches no fetched device is consumed without changing the
            // selection.
            if (device == null) {
                return true;
            }
            // Stores the positions so selectCurrentDeviceIfTablet can restore the highlight after
            // the list is rebuilt.
            currentSelectedGroup = groupPosition;
            currentSelectedDevice = childPosition;
            selectDevice(device, true);
            if (Util.isTablet(getActivity())) {
                 groupListAdapter = (GroupedDevicesAdapter)parent.getExpandableListAdapter();
                 groupListAdapter.setSelected(currentSelectedGroup, currentSelectedDevice);
            }

            return true;
        }
    }

    private class GroupLongPress implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
            //Figure out if the user pressed on a listview item
            //or a listViewAdapter group item
            int itemType = ExpandableListView.getPackedPositionType(id);
            // Long presses on device rows return false and are left to default handling; only
            // group headers open the menu.
            if (itemType != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                return false;
            }

            ExpandableListView expandableListView = (ExpandableListView)parent;
            // Converts the flat row position to a packed group and child position to find which
            // group header was pressed.
            long packedPosition = expandableListView.getExpandableListPosition(position);
            final int groupIndex = ExpandableListView.getPackedPositionGroup(packedPosition);
            final AylaGroup group = (AylaGroup)expandableListView.getExpandableListAdapter().getGroup(groupIndex);

            // The "All Systems" group cannot be edited, renamed or deleted.
            if (group.key.equals("_all")) {
                return false;
            }

            new AlertDialog.Builder(getContext())
                    .setTitle(group.name)
                    .setItems(R.array.group_longpress_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen option is matched by its displayed text, so the switch
                            // acts only when the resource array's strings are exactly "Edit",
                            // "Rename" or "Delete"; any other string reaches default and only
                            // dismisses.
                            String option = getResources().getStringArray(R.array.group_longpress_options)[which];
                            switch(option) {
                                case "Edit": openGroupCreateEditFragment(group);
                                    break;
                                case "Rename": renameGroupModal(group);
                                    break;
                                case "Delete": deleteGroupModal(group);
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();

            // Returning true consumes the long press so no click follows it.
            return true;
        }
    }
}
