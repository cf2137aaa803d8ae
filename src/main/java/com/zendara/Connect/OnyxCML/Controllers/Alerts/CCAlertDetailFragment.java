/*
 * Alert detail screen that passes acknowledgement on to the inherited behavior only when the
 * model's user role is not occupant.
 */
package com.zendara.Connect.OnyxCML.Controllers.Alerts;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.DeviceAlertDetailFragment;

public class CCAlertDetailFragment extends DeviceAlertDetailFragment {

    @Override
    public void acknowledgeAlert(int selectedItem) {
        // For an occupant the call does nothing at all.
        if (!getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            super.acknowledgeAlert(selectedItem);
        }
    }

}
