package com.zendara.Connect.OnyxCML.Controllers.DefaultSetpoints;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.OnyxCML.Controllers.DefaultSetpoints.UTCMLDefaultSetpointsFragment;

/**
 * This class implements a variation of the {@link UTCMLDefaultSetpointsFragment} that accounts for
 * user roles.
 */
public class CCDefaultSetpointsFragment extends UTCMLDefaultSetpointsFragment {

    /**
     * Occupants get the setpoints with their buttons disabled. The base still runs for its layout;
     * the flag is set before the buttons are built.
     */
    @Override
    public void initProgramButtonClickListener() {
        super.initProgramButtonClickListener();

        // Occupants cannot edit default setpoints
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            setpointsView.setDisableButtonListeners(true);
        }
    }
}
