/*
 * Swaps in the CML Wi-Fi list screen as the next step of the shared device setup flow.
 */
package com.rensadex.OnyxCML.Controllers.DeviceSetup;

import androidx.fragment.app.Fragment;

import com.rensadex.Onyx.DeviceSetupFragment;

public class UTCMLDeviceSetupFragment extends DeviceSetupFragment {
    @Override
    public Fragment getDeviceSetupWifiListFragment() {
        return new UTCMLDeviceSetupWifiListFragment();
    }
}
