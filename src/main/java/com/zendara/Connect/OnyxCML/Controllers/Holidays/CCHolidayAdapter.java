/*
 * Holiday list adapter that, for occupants, hides each row's delete control and disables the row
 * container. For other roles it changes nothing and skips the base implementation.
 */
package com.zendara.Connect.OnyxCML.Controllers.Holidays;

import android.view.View;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Controllers.Holidays.HolidayAdapter;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

public class CCHolidayAdapter extends HolidayAdapter {

    @Override
    public void enableHolidaySelectionAndDeletion(ViewHolder holder) {
        // The cast means the global model must be a UTCMLTStatModel, or this throws.
        if (((UTCMLTStatModel) UTModel.getModel()).getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            holder.delete.setVisibility(View.GONE);
            holder.container.setEnabled(false);
        }
    }
}
