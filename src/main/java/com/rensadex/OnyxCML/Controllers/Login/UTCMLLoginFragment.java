/*
 * Plugs this app's own screens and models into the shared login flow. It supplies the grouped
 * device list, device root and registration fragments, the device model looked up for the activity
 * through FlavorConstants, and a demo model.
 */
package com.rensadex.OnyxCML.Controllers.Login;

import androidx.fragment.app.Fragment;

import com.rensadex.Onyx.FlavorConstants;
import com.rensadex.Onyx.LoginFragment;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;
import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.UTCMLDevicesGroupedFragment;
import com.rensadex.OnyxCML.Controllers.User.UTCMLRegisterFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatDemoModel;

/**
 * The controller for the tab for logging into the app
 */
public class UTCMLLoginFragment extends LoginFragment {

    @Override
    public Fragment getDeviceListFragment() {
        return new UTCMLDevicesGroupedFragment();
    }

    @Override
    public UTTStatModel getModel() {
        return FlavorConstants.getDeviceModel(getActivity());
    }

    @Override
    public UTTStatModel getDemoModel() {
        // Each call builds a new demo model bound to the current activity.
        return new UTCMLTStatDemoModel(getActivity());
    }

    @Override
    public Fragment getDeviceRootFragment() {
        return new UTCMLDeviceRootFragment();
    }

    @Override
    public Fragment getRegisterFragment() {
        return new UTCMLRegisterFragment();
    }
}
