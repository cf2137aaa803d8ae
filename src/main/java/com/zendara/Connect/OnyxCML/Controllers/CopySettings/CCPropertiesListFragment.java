/*
 * Properties list step of the copy flow, whose next screen is CCCopyToDevicesFragment, so the copy
 * chain stays within this package's subclasses.
 */
package com.zendara.Connect.OnyxCML.Controllers.CopySettings;

import androidx.fragment.app.Fragment;

import com.rensadex.OnyxCML.Controllers.CopySettings.UTPropertiesListFragment;

public class CCPropertiesListFragment extends UTPropertiesListFragment {

    @Override
    public Fragment getCopyToDevicesFragment() {
        return new CCCopyToDevicesFragment();
    }
}
