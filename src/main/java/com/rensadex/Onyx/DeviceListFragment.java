/*
 * Lists the user's thermostats, lets the user pick one, and offers device setup when there are
 * none. onResume sets up the action bar and listeners and calls getListItems. That call draws any
 * cached list at once, then fetches from UTModel, stores the result in mDevices and redraws
 * through populateList. selectDevice builds a new model, stops and replaces the one held by
 * UTModel, and then either opens a root fragment on phones or, on tablets, hides this list and
 * tells the existing root fragment to reload. On tablets the list is shown and hidden through
 * transactions on its "device_list" tag, and the first device is chosen automatically when no
 * model or device is set.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mitenia.aylasdk.AylaDevice;

import java.util.ArrayList;
import java.util.Comparator;

///////////////////////////////////////////////////////////////////////////////////////////////
// DeviceListFragment:                                                                        //
//     Shows a list of thermostats for user to select                                             //
///////////////////////////////////////////////////////////////////////////////////////////////
public class DeviceListFragment extends CustomFragment {
    /**
     * Null until the first fetch succeeds. After that it holds the last result, which may be
     * empty.
     */
    protected ArrayList<AylaDevice> mDevices;

    /**
     * Row position highlighted in the device adapter, -1 when none; set by row clicks and by
     * tablet auto-selection, and kept across recreation because the instance is retained.
     */
    public int currentSelectedDevice = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Tablets get no options menu from this fragment; phones get the menu whose logout and
        // add-device items onOptionsItemSelected handles.
        if (Util.isTablet(getActivity())) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // On phones back moves the whole task to the background rather than leaving the list; on
        // tablets nothing happens here, and true is returned either way.
        if (!Util.isTablet(getActivity())) {
            getActivity().moveTaskToBack(true);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_list_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getOptionsMenuId(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_logout:
                UTModel.logout(getContext());
                popBackTo(null);
                return true;
            case R.id.menu_add_new_device:
                setupNewDevice();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OnyxApplication.trackView("Devices");
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
        hideSetupNewDevice();
        attachRefreshListener();
        attachOutsideTouchListener();
        // true lets a previously fetched list appear before the network fetch finishes.
        getListItems(true);
    }

    public void attachRefreshListener() {
        if (getView() == null) return;

        SwipeRefreshLayout layout = (SwipeRefreshLayout) getView().findViewById(R.id
                .refresh_layout_list);
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_layout_list)).setRefreshing(false);
                getListItems(false);
            }
        });
    }

    public void attachOutsideTouchListener() {
        // Phones return here; on tablets a tap on the outside_touch view hides the list fragment
        // found by its "device_list" tag.
        if (!Util.isTablet(getActivity())) return;

        getView().findViewById(R.id.outside_touch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceListFragment listFragment = (DeviceListFragment)getActivity().getSupportFragmentManager()
                        .findFragmentByTag("device_list");
                if (listFragment != null) {
                    listFragment.hideList();
                }
            }
        });
    }

    public void setupActionBar() {
        // On tablets the action bar is left as it is.
        if (Util.isTablet(getActivity())) return;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.device_list_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    public void getListItems(boolean fromCache) {
        // we might have data already, update immediately if so
        if (mDevices != null && fromCache) {
            populateList();
        }

        // start the network loading animation
        showLoading();
        // Success stores the new list, which may be empty, and redraws; failure leaves mDevices
        // untouched.
        UTModel.fetchDevices()
                .then(new Promise.Runnable<ArrayList<AylaDevice>>() {
                    @Override
                    public Object run(ArrayList<AylaDevice> result) {
                        hideLoading();

                        // Update the contents of the list
                        setDevices(result);
                        populateList();
                        return null;
                    }
                })
                .fail(new Promise.Runnable() {
                    @Override
                    public Object run(Object result) {
                        hideLoading();
                        // A failed fetch keeps the cached list on screen and reports the error.
                        Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        return null;
                    }
                }).exec();

    }

    public void setDevices(ArrayList<AylaDevice> devices) {
        mDevices = devices;
    }

    protected void populateList() {
        // The fetch callback can run after the view is gone, so drawing stops here then.
        if (getView() == null) return;

        // List is populated, we're all done with the indeterminate progress view
        if (!Util.isTablet(getActivity())) {
            // Matters for the cached path in getListItems, which draws before the fetch ends;
            // tablets keep the indicator.
            hideLoading();
        }

        ListView lv = (ListView) getView().findViewById(R.id.list_view);
        // Callers reach this only after mDevices was set, either from cache or from a fetch
        // result. An empty list swaps in the single-row setup adapter instead of the device
        // adapter.
        if (mDevices.size() == 0) {
            // NO DEVICES FOUND - setup new device
            showSetupNewDevice();
        } else {
            hideSetupNewDevice();
            // A new adapter is built on each redraw, which loses the highlight, so
            // selectCurrentDeviceIfTablet restores it below.
            DeviceAdapter adapter = new DeviceAdapter(getActivity());
            adapter.setData(mDevices);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new DeviceClick());

            selectCurrentDeviceIfTablet();
        }
    }

    public void showSetupNewDevice() {
        if (getActivity() == null) return;
        if (getView() == null) return;

        // The expandable-list container is hidden and the plain list shown, so the setup row
        // appears in the same ListView used for devices.
        getView().findViewById(R.id.refresh_layout_expandable_list).setVisibility(View.GONE);
        getView().findViewById(R.id.refresh_layout_list).setVisibility(View.VISIBLE);
        ListView lv = (ListView) getView().findViewById(R.id.list_view);
        lv.setAdapter(new SetupNewDeviceAdapter(getActivity()));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setupNewDevice();
            }
        });

        // Handle special case: tablet button
        if (Util.isTablet(getActivity())) {
            DeviceRootFragment currentRoot = (DeviceRootFragment)getActivity()
                    .getSupportFragmentManager().findFragmentByTag("device_root");
            // The tablet setup button is shown only when a root fragment exists and its model
            // isn't of the demo model class; otherwise only the list row offers setup.
            if (currentRoot != null && !(currentRoot.getModel().getClass().equals
                    (getDemoModelClass()))) {
                hideLoading();
                getActivity().findViewById(R.id.root_setup_new_device_button)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setupNewDevice();
                            }
                        });
                getActivity().findViewById(R.id.root_setup_new_device_button).setOnTouchListener
                        (new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Dims the button to half opacity while pressed and restores it on
                                // release or cancel; returning false leaves the event unconsumed
                                // so the click listener still fires.
                                v.setAlpha(0.5f);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                v.setAlpha(1.0f);
                                break;
                        }
                        return false;
                    }
                });
                getActivity().findViewById(R.id.indicator_container).setVisibility(View.GONE);
                getActivity().findViewById(R.id.tablet_setup_new_device_cont).setVisibility(View
                        .VISIBLE);
            }
        }
    }

    public void hideSetupNewDevice() {
        // Undoes the tablet part of showSetupNewDevice: the setup button is hidden and the
        // indicators come back. Both views are null-checked before use.
        if (Util.isTablet(getActivity())) {
            View setupNewButton = getActivity().findViewById(R.id.tablet_setup_new_device_cont);
            View ptIndicators = getActivity().findViewById(R.id.indicator_container);
            if (setupNewButton != null) setupNewButton.setVisibility(View.GONE);
            if (ptIndicators != null) ptIndicators.setVisibility(View.VISIBLE);
        }
    }

    public void selectCurrentDeviceIfTablet() {
        // Select a device if none is selected at launch
        if (!Util.isTablet(getActivity())) return;

        ListView lv = (ListView) getActivity().findViewById(R.id.list_view);
        DeviceAdapter adapter = (DeviceAdapter)lv.getAdapter();

        // With no model or no device chosen yet, the first list entry is picked without hiding the
        // list. mDevices is non-empty here because populateList calls this only in its non-empty
        // branch.
        if (UTModel.getModel() == null || UTModel.getModel().device == null) {
            // Default to choosing the first device at init
            AylaDevice device = mDevices.get(0);
            if (device != null) {
                currentSelectedDevice = 0;
                // When autoselecting, don't hide the list
                selectDevice(device, false);
            }
        }

        // Highlights the stored position, whether it came from this auto-pick or an earlier click.
        adapter.setSelected(currentSelectedDevice);
    }

    /**
     * Compared against the root fragment's model class to decide whether the tablet setup button
     * appears.
     */
    public Class getDemoModelClass() {
        return UTTStatDemoModel.class;
    }

    public Fragment getDeviceRootFragment() {
        return new DeviceRootFragment();
    }

    public Fragment getDeviceSetupFragment() {
        return new DeviceSetupFragment();
    }

    public UTTStatModel createTStatModel() {
        return FlavorConstants.getDeviceModel(getActivity());
    }

    /**
     * Finds the first added DeviceRootFragment and, in order, clears its setup flag, rebuilds its
     * pager and pushes an update so it draws the model selectDevice just stored.
     */
    private void notifyRootFragmentModelSelected() {
        for (Fragment page : getActivity().getSupportFragmentManager().getFragments()) {
            if (page instanceof DeviceRootFragment && page.isAdded()) {
                DeviceRootFragment root = ((DeviceRootFragment) page);
                root.setIsDeviceSetup(false);
                root.initializePageViewer();
                root.onModelUpdate(null);
                break;
            }
        }
    }

    public void setupNewDevice() {
        openFragment(getDeviceSetupFragment(), "device_setup", false);
    }

    public void hideList() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag("device_list");

        if (!frag.isHidden()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.list_enter, R.anim.list_exit);
            ft.hide(frag);
            ft.commit();
        }
    }

    public void showList() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = fm.findFragmentByTag("device_list");

        // Unlike hideList, this commits the show without checking visibility, using the same enter
        // and exit animations.
        ft.setCustomAnimations(R.anim.list_enter, R.anim.list_exit);
        ft.show(frag);
        ft.commit();
    }

    public void selectDevice(AylaDevice device, boolean hideThenLoad) {
        // The new model is built and bound to the device before the old one is stopped, then
        // stored in UTModel, where selectCurrentDeviceIfTablet reads it back through
        // UTModel.getModel().
        UTTStatModel model = createTStatModel();
        model.initWithDevice(device);
        if (UTModel.getModel() != null) {
            UTModel.getModel().stop();
            UTModel.setModel(null);
        }
        UTModel.setModel(model);

        if (Util.isTablet(getActivity())) {
            // Row clicks pass true so the list slides away; tablet auto-selection passes false so
            // it stays. Tablets reload the existing root in place, while phones open a new root
            // fragment.
            if (hideThenLoad) {
                hideList();
            }
            showLoading();
            notifyRootFragmentModelSelected();
        } else {
            openFragment(getDeviceRootFragment(), "device_root", false);
        }
    }


    public int getOptionsMenuId() {
        return R.menu.device_list_menu;
    }

    /**
     * Holds a row's icon and text views in the row's tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView text;
    }

   ////////////////////////////////////////////////////////////////////////////////////////////
    // Adapters
    ////////////////////////////////////////////////////////////////////////////////////////////
    public static class SetupNewDeviceAdapter extends CustomAdapter<AylaDevice> {
        public SetupNewDeviceAdapter(Context context) {
            super(context);
        }
        @Override
        public int getCount() {
            // Always exactly one row, the setup-new-device entry.
            return 1;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.list_item_simple, parent, false);
            } else if (getContext() == null) {
                return convertView;
            }

            TextView view = (TextView) convertView;
            view.setText(getContext().getResources().getString(R.string.setup_new_device));
            return convertView;
        }
    }

    public class DeviceClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
            // The position is stored before selecting so later redraws keep this row highlighted;
            // phones store it but set no highlight here.
            currentSelectedDevice = i;
            DeviceAdapter adapter = (DeviceAdapter)parent.getAdapter();
            AylaDevice device = adapter.getItem(i);
            selectDevice(device, true);
            if (Util.isTablet(getActivity())) {
                adapter.setSelected(i);
            }
        }
    }

    private static class DeviceAdapter extends CustomAdapter<AylaDevice> {
        public DeviceAdapter(Context context) {
            super(context);
            // Gives CustomAdapter the case-insensitive product-name comparator defined below.
            setComparator(new DeviceNameComparator());
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AylaDevice device = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.device_list_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
                holder.text = (TextView) convertView.findViewById(R.id.item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The selected row gets a flat brand color; every other row gets the selector drawable
            // back, which also resets recycled rows that were once selected.
            if (getSelected() == position) {
                convertView.setBackgroundColor(getContext().getResources().
                        getColor(R.color.brand_color_secondary));
            } else {
                convertView.setBackground(getContext().getResources().
                        getDrawable(R.drawable.list_item_selector));
            }
            holder.text.setText(device.getProductName());
            // Green icon for Online, red for every other connection status.
            holder.icon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    device.getConnectionStatus() == AylaDevice.ConnectionStatus.Online ? R.drawable
                            .wireless_icon_green :
                            R.drawable.wireless_icon_red));
            return convertView;
        }
    }

    public static class DeviceNameComparator implements Comparator<AylaDevice> {
        @Override
        public int compare(AylaDevice device1, AylaDevice device2) {
            // Case-insensitive, so "a" orders before "B", whereas a plain compareTo would put "B"
            // first.
            return device1.getProductName().compareToIgnoreCase(device2.getProductName());
        }
    }
}
