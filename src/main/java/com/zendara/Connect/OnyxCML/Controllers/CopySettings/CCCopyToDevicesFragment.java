/*
 * Decides, for each target device, which settings may be copied to it and whether its location may
 * be copied, based on the role in the device's grant. A device with no grant is treated as owned
 * by the user. The chosen settings are read from the static field
 * DeviceCopyDatastore.selectedSettings, so whatever that field holds when these methods run
 * decides the result.
 */
package com.zendara.Connect.OnyxCML.Controllers.CopySettings;

import com.mitenia.aylasdk.AylaDevice;
import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.FlavorConstants;
import com.rensadex.OnyxCML.Controllers.CopySettings.DeviceCopyDatastore;
import com.rensadex.OnyxCML.Controllers.CopySettings.UTCopyToDevicesFragment;

public class CCCopyToDevicesFragment extends UTCopyToDevicesFragment {

    @Override
    public String[] getPropertiesForOptions(AylaDevice device) {
        String role = device.getGrant() == null ? CCTStatModel.USER_ROLE_OWNER : device.getGrant().role;
        return FlavorConstants.getDeviceModel(getActivity()).getPropertiesForOptions(DeviceCopyDatastore.selectedSettings, role);
    }

    @Override
    public String[] getUnsupportedPropertiesForOptions(AylaDevice device) {
        String role = device.getGrant() == null ? CCTStatModel.USER_ROLE_OWNER : device.getGrant().role;
        return FlavorConstants.getDeviceModel(getActivity()).getUnsupportedPropertiesForOptions(DeviceCopyDatastore.selectedSettings, role);
    }

    @Override
    public boolean hasLocationCopyPermissions(AylaDevice device) {
        String role = device.getGrant() == null ? CCTStatModel.USER_ROLE_OWNER : device.getGrant().role;
        // Only the owner and installer roles may copy location, so a manager or occupant grant
        // yields false.
        return role.equals(CCTStatModel.USER_ROLE_OWNER) || role.equals(CCTStatModel.USER_ROLE_INSTALLER);
    }

}
