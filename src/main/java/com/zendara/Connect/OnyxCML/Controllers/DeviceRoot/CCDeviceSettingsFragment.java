package com.zendara.Connect.OnyxCML.Controllers.DeviceRoot;

import com.zendara.Connect.OnyxCML.Controllers.Alerts.CCAlertDetailFragment;
import com.zendara.Connect.OnyxCML.Controllers.DefaultSetpoints.CCDefaultSetpointsFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSettingsEdit.CCDeviceServiceFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSettingsEdit.CCDeviceSettingsEditFragment;
import com.zendara.Connect.OnyxCML.Controllers.Holidays.CCHolidaysFragment;
import com.zendara.Connect.OnyxCML.Controllers.Program.CCDeviceProgramFragment;
import com.rensadex.Onyx.DeviceAlertDetailFragment;
import com.rensadex.Onyx.DeviceAlertsFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceSettingsFragment;

/**
 * Settings page of this flavor: each button opens this flavor's screen, which accounts for the
 * user's role.
 */
public class CCDeviceSettingsFragment extends UTCMLDeviceSettingsFragment {

    @Override
    public Class getDeviceSettingsEditClass() {
        return CCDeviceSettingsEditFragment.class;
    }

    @Override
    public Class getDeviceServiceClass() {
        return CCDeviceServiceFragment.class;
    }

    @Override
    public Class getDeviceProgramClass() {
        return CCDeviceProgramFragment.class;
    }

    @Override
    public Class getDefaultSetpointsFragmentClass() {
        return CCDefaultSetpointsFragment.class;
    }

    @Override
    public Class getHolidaysClass() {
        return CCHolidaysFragment.class;
    }

    @Override
    public Class getDeviceAlertsClass() {
        return CCDeviceAlertsFragment.class;
    }

    /**
     * Alerts list whose rows open the detail that refuses acknowledging for occupants. Created by
     * reflection, so it stays public and static.
     */
    public static class CCDeviceAlertsFragment extends DeviceAlertsFragment {

        @Override
        public DeviceAlertDetailFragment getAlertDetailFragment() {
            return new CCAlertDetailFragment();
        }
    }
}
