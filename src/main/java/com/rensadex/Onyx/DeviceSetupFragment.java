/*
 * First step of device setup. It shows an introductory layout and a Next menu item that opens the
 * Wi-Fi list step. The options menu and the action bar title are set in onResume, so they are
 * reapplied each time the screen returns. getDeviceSetupWifiListFragment can be overridden to
 * choose the next screen.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class DeviceSetupFragment extends CustomFragment {

    //
    // Fragment override
    //

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add options menu
        inflater.inflate(R.menu.next_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_item_next);
        item.setEnabled(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_setup_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OnyxApplication.trackView("Device Setup");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The menu is requested on each resume, and any loading indicator left from a later step
        // is cleared.
        setHasOptionsMenu(true);
        hideLoading();

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.device_setup_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.menu_item_next:
                openFragment(getDeviceSetupWifiListFragment(), "device_setup_wifi_list", false);
                // Returning true marks the Next item handled; any other item falls through to
                // false.
                return true;
        }
        return false;
    }

    public Fragment getDeviceSetupWifiListFragment() {
        return new DeviceSetupWifiListFragment();
    }
}
