/*
 * Customizes the shared Wi-Fi list setup step: it supplies the CML device root screen to open
 * next, and takes its model from FlavorConstants for the hosting activity.
 */
package com.rensadex.OnyxCML.Controllers.DeviceSetup;

import androidx.fragment.app.Fragment;

import com.rensadex.Onyx.DeviceSetupWifiListFragment;
import com.rensadex.Onyx.FlavorConstants;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;

public class UTCMLDeviceSetupWifiListFragment extends DeviceSetupWifiListFragment {
    @Override
    public Fragment getDeviceRootFragment() {
        return new UTCMLDeviceRootFragment();
    }

    @Override
    public UTTStatModel getModel() {
        return FlavorConstants.getDeviceModel(getActivity());
    }
}
