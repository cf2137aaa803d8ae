/*
 * Supplies this flavor's device list, device root fragment and device model to the shared login
 * flow, which calls these hooks.
 */
package com.zendara.Connect.OnyxCML.Controllers.Login;

import androidx.fragment.app.Fragment;

import com.zendara.Connect.OnyxCML.Controllers.DeviceRoot.CCDeviceRootFragment;
import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;
import com.rensadex.Onyx.FlavorConstants;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Controllers.Login.UTCMLLoginFragment;

public class CCLoginFragment extends UTCMLLoginFragment {

    @Override
    public Fragment getDeviceListFragment() {
        return new CCDevicesGroupedFragment();
    }

    @Override
    public UTTStatModel getModel() {
        // The model comes from the hosting activity, so this must be called while the fragment is
        // attached.
        return FlavorConstants.getDeviceModel(getActivity());
    }

    @Override
    public Fragment getDeviceRootFragment() {
        return new CCDeviceRootFragment();
    }
}
