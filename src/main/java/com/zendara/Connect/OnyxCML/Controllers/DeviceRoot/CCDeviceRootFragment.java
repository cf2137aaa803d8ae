/*
 * Device root screen that supplies its ordered child fragment classes and uses
 * CCDevicesGroupedFragment as the device list.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceRoot;

import androidx.fragment.app.Fragment;

import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;
import com.rensadex.Onyx.DeviceHomeFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;

public class CCDeviceRootFragment extends UTCMLDeviceRootFragment {

    /**
     * Nothing shown assigns this field, so it stays null and getChildFragments builds a new array
     * on each call.
     */
    private Class<?>[] mChildFragments = null;

    @Override
    public Class[] getChildFragments() {
        if (mChildFragments != null) {
            return mChildFragments;
        }
        // Returned in this order: settings, fan, home, setpoint, mode.
        return new Class[] {
                CCDeviceSettingsFragment.class,
                CCDeviceFanFragment.class,
                DeviceHomeFragment.class,
                CCDeviceSetpointFragment.class,
                CCDeviceModeFragment.class
        };
    }

    @Override
    public Fragment getDeviceListFragment() {
        return new CCDevicesGroupedFragment();
    }
}
