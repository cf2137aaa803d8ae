/*
 * Variant of the device setup screen that keeps the parent's behavior, including its Wi-Fi list
 * step, but inflates the cml_device_setup_fx_fragment layout instead.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceSetup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendara.Connect.R;

public class CCDeviceSetupFXFragment extends CCDeviceSetupFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cml_device_setup_fx_fragment, container, false);
    }
}
