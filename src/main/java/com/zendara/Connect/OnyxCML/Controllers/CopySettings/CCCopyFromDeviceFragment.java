/*
 * Copy-from-device screen whose next step is CCPropertiesListFragment, which keeps the copy flow
 * on this package's subclasses.
 */
package com.zendara.Connect.OnyxCML.Controllers.CopySettings;

import androidx.fragment.app.Fragment;

import com.rensadex.OnyxCML.Controllers.CopySettings.UTCopyFromDeviceFragment;

public class CCCopyFromDeviceFragment extends UTCopyFromDeviceFragment {

    @Override
    public Fragment getPropertiesListFragment() {
        return new CCPropertiesListFragment();
    }
}
