/*
 * Grouped device list that points its navigation targets at this package's subclasses for
 * copy-from-device, device root and the setup start. Its thermostat model comes from
 * FlavorConstants.getDeviceModel for the activity, the same source that the Wi-Fi list and
 * copy-to-devices screens use.
 */
package com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList;

import androidx.fragment.app.Fragment;

import com.zendara.Connect.OnyxCML.Controllers.CopySettings.CCCopyFromDeviceFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceRoot.CCDeviceRootFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSetup.CCDeviceSetupModelSelectionFragment;
import com.rensadex.Onyx.FlavorConstants;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.UTCMLDevicesGroupedFragment;

public class CCDevicesGroupedFragment extends UTCMLDevicesGroupedFragment {

    @Override
    public Fragment getCopyFromDeviceFragment() {
        return new CCCopyFromDeviceFragment();
    }

    @Override
    public UTTStatModel createTStatModel() {
        return FlavorConstants.getDeviceModel(getActivity());
    }

    @Override
    public Fragment getDeviceRootFragment() {
        return new CCDeviceRootFragment();
    }

    @Override
    public Fragment getDeviceSetupFragment() {

        // Setup begins with model selection.
        return new CCDeviceSetupModelSelectionFragment();
    }


}
