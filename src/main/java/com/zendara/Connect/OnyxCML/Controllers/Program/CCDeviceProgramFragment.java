package com.zendara.Connect.OnyxCML.Controllers.Program;

import android.view.Menu;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.zendara.Connect.R;
import com.rensadex.Onyx.DeviceProgramDayFragment;
import com.rensadex.OnyxCML.Controllers.Program.UTCMLDeviceProgramFragment;

/**
 * This class extends the Onyx-CML {@link com.rensadex.OnyxCML.Controllers.Program.UTCMLDeviceProgramFragment} class to
 * account for user roles.
 */
public class CCDeviceProgramFragment extends UTCMLDeviceProgramFragment {

    /**
     * Program days open the day fragment that disables editing for occupants.
     */
    @Override
    public DeviceProgramDayFragment getProgramDayFragment() {
        return new CCDeviceProgramDayFragment();
    }

    /**
     * The base method is not called. Only occupants change the menu, and for other roles the copy
     * item keeps its current state.
     */
    @Override
    public void setOptionsMenuEnabled(Menu menu) {

        // Occupants cannot copy programs, so disable it for them
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            // The menu must contain menu_item_copy, because findItem returns null when the item is
            // absent.
            menu.findItem(R.id.menu_item_copy).setEnabled(false);
        }
    }
}
