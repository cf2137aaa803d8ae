/*
 * Device settings editor that narrows editing by user role after the base class sets visibility.
 * Occupants get a read-only name and location and a hidden notifications section. Managers get a
 * read-only location and hidden notifications, and other roles keep the base layout. The done menu
 * item is disabled only for occupants.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceSettingsEdit;

import android.view.Menu;
import android.view.View;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.zendara.Connect.R;
import com.rensadex.OnyxCML.Controllers.DeviceSettingsEdit.UTCMLDeviceSettingsEditFragment;

public class CCDeviceSettingsEditFragment extends UTCMLDeviceSettingsEditFragment {

    @Override
    public void updateViewVisibility() {
        // This runs first so the role restrictions override whatever visibility the base class
        // applies.
        super.updateViewVisibility();
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            showNameReadOnly();
            showLocationReadOnly();
            showNotificationsHidden();
        } else if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_MANAGER)) {
            showLocationReadOnly();
            showNotificationsHidden();
        }
    }

    @Override
    public void showDoneEnabled(Menu menu) {
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            menu.findItem(R.id.menu_item_done).setEnabled(false);
        }
    }

    public void showNameReadOnly() {
        nameEdit.setEnabled(false);
    }

    public void showLocationReadOnly() {
        street.setEnabled(false);
        city.setEnabled(false);
        state.setEnabled(false);
        postal.setEnabled(false);
        country.setEnabled(false);
    }

    public void showNotificationsHidden() {
        // When there is no view yet, such as before creation, the notifications section is left
        // alone.
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.notifications_cont).setVisibility(View.GONE);
    }
}
