/*
 * Wi-Fi list step of device setup that goes on to CCDeviceRootFragment and takes its model from
 * FlavorConstants.getDeviceModel for the hosting activity.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceSetup;

import androidx.fragment.app.Fragment;

import com.zendara.Connect.OnyxCML.Controllers.DeviceRoot.CCDeviceRootFragment;
import com.rensadex.Onyx.FlavorConstants;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Controllers.DeviceSetup.UTCMLDeviceSetupWifiListFragment;

public class CCDeviceSetupWifiListFragment extends UTCMLDeviceSetupWifiListFragment {

    @Override
    public Fragment getDeviceRootFragment() {
        return new CCDeviceRootFragment();
    }

    @Override
    public UTTStatModel getModel() {
        // The model is looked up again from getActivity() on each call.
        return FlavorConstants.getDeviceModel(getActivity());
    }
}
