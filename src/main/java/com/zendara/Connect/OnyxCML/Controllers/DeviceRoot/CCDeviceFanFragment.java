package com.zendara.Connect.OnyxCML.Controllers.DeviceRoot;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceFanFragment;

/**
 * Fan page that occupants can see but not change.
 */
public class CCDeviceFanFragment extends UTCMLDeviceFanFragment {

    /**
     * Every presentation re-enables the fan button, so the occupant check runs after it each time.
     * The button keeps its text.
     */
    @Override
    public void updatePresentation() {
        super.updatePresentation();

        // Occupants cannot change the fan
        if (getModel() != null && getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            fanButton.setEnabled(false);
        }
    }
}
