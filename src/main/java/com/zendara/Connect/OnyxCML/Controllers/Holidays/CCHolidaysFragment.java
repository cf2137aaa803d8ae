/*
 * Holidays screen that uses CCHolidayAdapter and blocks editing for occupants. Row listeners are
 * attached only for non-occupants, and the add-holiday menu item is disabled for occupants. The
 * role comes from the global UTModel.getModel(), cast to UTCMLTStatModel.
 */
package com.zendara.Connect.OnyxCML.Controllers.Holidays;

import android.view.Menu;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.zendara.Connect.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Controllers.Holidays.HolidayAdapter;
import com.rensadex.OnyxCML.Controllers.Holidays.UTCMLHolidaysFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

public class CCHolidaysFragment extends UTCMLHolidaysFragment {

    @Override
    public HolidayAdapter getHolidayAdapter() {
        return new CCHolidayAdapter();
    }

    @Override
    public void addListenersForListItems() {
        if (!((UTCMLTStatModel) UTModel.getModel()).getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            super.addListenersForListItems();
        }
    }

    @Override
    public void showAddHolidayEnabled(Menu menu) {
        // Other roles leave the menu item in whatever state it already has.
        if (((UTCMLTStatModel) UTModel.getModel()).getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            menu.findItem(R.id.menu_item_add_holiday).setEnabled(false);
        }
    }
}
