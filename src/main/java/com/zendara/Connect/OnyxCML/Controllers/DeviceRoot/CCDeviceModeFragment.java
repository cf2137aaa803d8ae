package com.zendara.Connect.OnyxCML.Controllers.DeviceRoot;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.zendara.Connect.R;
import com.rensadex.Onyx.DeviceModeFragment;

/**
 * Mode page that occupants can see but not change.
 */
public class CCDeviceModeFragment extends DeviceModeFragment {

    /**
     * Runs at the end of each model update, after the mode buttons were enabled from SysStg. The
     * base never re-enables Off, so it is re-enabled here for other roles (tablets keep the page
     * when another device is chosen).
     */
    @Override
    public void updatePresentationForUserRole() {
        if (getModel() == null || getView() == null) {
            return;
        }

        // Occupants cannot change the mode
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            showDisabled();
        } else {
            getView().findViewById(R.id.mode_off_button).setEnabled(true);
        }
    }
}
