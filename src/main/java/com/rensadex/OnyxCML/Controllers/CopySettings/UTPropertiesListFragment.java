/*
 * Lets the user choose which setting groups to copy and hands the choice on as a bit mask. The
 * fixed names in mProperties are shown through PropertyAdapter in a multiple-choice ListView,
 * which tracks the checked positions itself, and Next is enabled only while at least one row is
 * checked. Pressing Next turns the checked positions into a mask with bit i for row i, stores it
 * in DeviceCopyDatastore.selectedSettings and opens the device-selection fragment, which reads
 * that mask to decide what to copy.
 */
package com.rensadex.OnyxCML.Controllers.CopySettings;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.zendara.Connect.R;
import com.rensadex.Onyx.CustomAdapter;
import com.rensadex.Onyx.CustomFragment;
import com.rensadex.Onyx.OnyxActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class UTPropertiesListFragment extends CustomFragment {

    /**
     * Order is significant: the row at position i sets bit 1 << i, so reordering or inserting
     * entries changes which bit each group maps to. The ten entries use bits 0 to 9.
     */
    private ArrayList<String> mProperties = new ArrayList<>(Arrays.asList(
            "Current Mode",
            "Program Schedule",
            "Programmable Temperature Setpoints",
            "Non-Programmable & Hold Temperature Setpoints",
            "Fan Setpoints",
            "Humidification / Dehumidification Settings",
            "Thermostat Location",
            "Servicing Dealer",
            "Holiday Schedule",
            "Notification Settings"));

    /**
     * The checked state lives in this ListView; the mask conversion and the Next button read it
     * directly.
     */
    private ListView mList;
    private Menu mMenu;

    private static class ViewHolder {
        CheckedTextView item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's options-menu callbacks are not called and Next never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.next_menu, menu);
        mMenu = menu; // Save this so we can change the state of the buttons
        setMenuButtonState();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_next) {
            // The mask is stored before the next fragment opens because that fragment reads it
            // when copying.
            DeviceCopyDatastore.selectedSettings = convertSelectedIndexPathsToInteger();
            openFragment(getCopyToDevicesFragment(), "copy_to_devices_fragment", false);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Public and non-final, so a subclass can supply a different device-selection fragment.
     */
    public Fragment getCopyToDevicesFragment() {
        return new UTCopyToDevicesFragment();
    }

    private void setMenuButtonState() {
        // Next is enabled only with at least one checked row; this runs when the menu is created
        // and after each row click.
        mMenu.findItem(R.id.menu_item_next).setEnabled(mList.getCheckedItemCount() > 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((OnyxActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.copy_properties_list_actionbar_title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_container_gradient, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateList();
    }

    private void populateList() {
        if (getView() == null) {
            return;
        }

        // Fill the list
        mList = getView().findViewById(R.id.list_view);
        // Multiple-choice mode makes the ListView toggle a row's checked state on each click.
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        PropertyAdapter adapter = new PropertyAdapter(getContext());
        adapter.setData(mProperties);

        mList.setAdapter(adapter);
        // The ListView does the toggling; this listener only refreshes the Next button.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setMenuButtonState();
            }
        });
    }

    private int convertSelectedIndexPathsToInteger() {
        int val = 0;
        // SparseBooleanArray.get returns false for positions never checked, so those rows add
        // nothing to the mask.
        SparseBooleanArray checkedItems = mList.getCheckedItemPositions();
        int count = mProperties.size();
        for(int i=0; i < count; i++) {
            if(checkedItems.get(i)) {
                // Example: rows 0 ("Current Mode") and 6 ("Thermostat Location") checked give 1 |
                // 64 = 65.
                val |= getValueForIndex(i);
            }
        }
        return val;
    }

    private static int getValueForIndex(int index) {
        // One bit per row; indexes stay below 31 here, so the int mask holds every row.
        return 1 << index;
    }

    // <editor-fold desc="Adapter">
    private static class PropertyAdapter extends CustomAdapter<String> {

        public PropertyAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the view holder
            final ViewHolder vh;
            if (convertView == null) {
                // Inflates only when no recycled view is offered; otherwise the cached holder is
                // reused.
                convertView = getInflater().inflate(R.layout.list_item_checkbox, parent, false);

                vh = new ViewHolder();
                vh.item = convertView.findViewById(R.id.item_text);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // The row shows the property name at this position.
            vh.item.setText(getItem(position));

            return convertView;
        }
    }
    // </editor-fold>
}
