/*
 * Supplies the controller variants to the base root fragment: the ordered child fragment classes,
 * the grouped device list, the options menu, and a check for a demo model.
 */
package com.rensadex.OnyxCML.Controllers.DeviceRoot;

import androidx.fragment.app.Fragment;

import com.zendara.Connect.R;
import com.rensadex.Onyx.DeviceHomeFragment;
import com.rensadex.Onyx.DeviceModeFragment;
import com.rensadex.Onyx.DeviceRootFragment;
import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.UTCMLDevicesGroupedFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatDemoModel;

public class UTCMLDeviceRootFragment extends DeviceRootFragment
{
    private Class[] mChildFragments = null;

    @Override
    public Class[] getChildFragments() {
        // Returns the stored array when it is set; while it is null, each call builds a fresh
        // array of five classes in this order.
        if(mChildFragments != null)
            return mChildFragments;
        return new Class[]{
                UTCMLDeviceSettingsFragment.class,
                UTCMLDeviceFanFragment.class,
                DeviceHomeFragment.class,
                UTCMLDeviceSetpointFragment.class,
                DeviceModeFragment.class
        };
    }

    @Override
    public Fragment getDeviceListFragment() {
        return new UTCMLDevicesGroupedFragment();
    }

    @Override
    public boolean isDemoModel() {
        // instanceof gives false when getModel() returns null.
        return (getModel() instanceof UTCMLTStatDemoModel);
    }

    @Override
    public int getOptionsMenuId() {
        return R.menu.grouped_devices_menu;
    }
}
