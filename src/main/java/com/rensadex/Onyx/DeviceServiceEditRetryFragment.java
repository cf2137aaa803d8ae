package com.rensadex.Onyx;

/**
 * Servicing dealer editor opened by DeviceRootFragment.checkServiceSetup after a new thermostat
 * is registered. It is not opened from the dealer screen, so saving returns to the device root.
 */
public class DeviceServiceEditRetryFragment extends DeviceServiceEditFragment {

    @Override
    protected void showRootView() {
        popBackTo("device_root");
    }
}
