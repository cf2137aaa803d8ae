/*
 * Device service screen that disables the edit menu item for occupants and leaves the menu
 * unchanged for other roles, without calling the base implementation.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceSettingsEdit;

import android.view.Menu;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.zendara.Connect.R;
import com.rensadex.Onyx.DeviceServiceFragment;

public class CCDeviceServiceFragment extends DeviceServiceFragment {

    @Override
    public void updateMenuEditButtonAppearance(Menu menu) {
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            menu.findItem(R.id.menu_item_edit).setEnabled(false);
        }
    }
}
