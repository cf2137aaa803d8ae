package com.zendara.Connect.OnyxCML.Controllers.DeviceRoot;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceSetpointFragment;

/**
 * Setpoint page that occupants can see but not change.
 */
public class CCDeviceSetpointFragment extends UTCMLDeviceSetpointFragment {

    /**
     * Every presentation re-enables the wheels and the schedule button, so the occupant check runs
     * after it each time. The schedule labels stay visible.
     */
    @Override
    public void updatePresentation() {
        super.updatePresentation();

        // Occupants cannot hold, resume or change setpoints
        if (getModel() != null && getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            showHeatDisabled();
            showCoolDisabled();
            scheduleButton.setEnabled(false);
        }
    }
}
