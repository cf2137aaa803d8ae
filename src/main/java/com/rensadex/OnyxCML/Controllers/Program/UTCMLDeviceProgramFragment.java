package com.rensadex.OnyxCML.Controllers.Program;

import com.rensadex.Onyx.DeviceProgramDayFragment;
import com.rensadex.Onyx.DeviceProgramFragment;

/**
 * The weekly program pager of the CML line: its day pages are the occupied/unoccupied
 * {@link UTCMLDeviceProgramDayFragment}.
 */
public class UTCMLDeviceProgramFragment extends DeviceProgramFragment {

    /**
     * Declared with the base return type so flavors can return their own day fragment.
     */
    @Override
    public DeviceProgramDayFragment getProgramDayFragment() {
        return new UTCMLDeviceProgramDayFragment();
    }
}
