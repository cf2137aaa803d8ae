package com.zendara.Connect.OnyxCML.Controllers.Program;

import androidx.fragment.app.Fragment;

import com.zendara.Connect.OnyxCML.Controllers.DefaultSetpoints.CCDefaultSetpointsFragment;
import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.OnyxCML.Controllers.Program.UTCMLDeviceProgramDayFragment;

/**
 * This class implements a variation of the {@link com.rensadex.OnyxCML.Controllers.Program.UTCMLDeviceProgramDayFragment}
 * that accounts for user roles.
 */
public class CCDeviceProgramDayFragment extends UTCMLDeviceProgramDayFragment {

    /**
     * Opens this platform's default setpoints screen instead of the base one.
     */
    @Override
    public Fragment getDefaultSetpointsFragment() {
        return new CCDefaultSetpointsFragment();
    }

    /**
     * Occupants get the day view with its buttons disabled and never receive the base listeners.
     * Every other role gets the base behaviour unchanged.
     */
    @Override
    public void addProgramDayViewListeners() {

        // Occupants cannot edit program days
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT))
            programDayView.setDisableButtonListeners(true);
        else
            super.addProgramDayViewListeners();
    }
}
