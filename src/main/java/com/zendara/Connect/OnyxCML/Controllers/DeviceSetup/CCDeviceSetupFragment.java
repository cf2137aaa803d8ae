/*
 * Device setup screen whose Wi-Fi list step is CCDeviceSetupWifiListFragment.
 * CCDeviceSetupFXFragment extends it and changes only the layout.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceSetup;

import androidx.fragment.app.Fragment;

import com.rensadex.OnyxCML.Controllers.DeviceSetup.UTCMLDeviceSetupFragment;

public class CCDeviceSetupFragment extends UTCMLDeviceSetupFragment {

    @Override
    public Fragment getDeviceSetupWifiListFragment() {
        return new CCDeviceSetupWifiListFragment();
    }
}
