/*
 * Hub screen whose buttons open device sub-screens. setupButtons gives each button a ButtonClick
 * holding a fragment class and a tag; a click instantiates that class by reflection and opens it
 * through openFragment. The classes come from public getter methods that a subclass can override
 * to swap in other screens. onModelUpdate runs on every model update and on every resume, and
 * enables or disables the humidity and program buttons from model values.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class DeviceSettingsFragment extends DeviceFragmentAbstract {

    //
    // Fragment
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_settings_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupButtons();
    }

    public void setupButtons() {
        // Quick return
        if (getView() == null) {
            // Without a view there are no buttons to wire, and the listeners stay unset.
            return;
        }

        // Find buttons
        UIButton humidityButton = (UIButton) getView().findViewById(R.id.humidity_button);
        UIButton programButton = (UIButton) getView().findViewById(R.id.program_button);
        UIButton serviceButton = (UIButton) getView().findViewById(R.id.service_button);
        UIButton alertsButton = (UIButton) getView().findViewById(R.id.alerts_button);
        UIButton settingsButton = (UIButton) getView().findViewById(R.id.settings_button);
        UIButton aboutButton = (UIButton) getView().findViewById(R.id.about_button);

        // Set listeners
        humidityButton.setOnClickListener(new ButtonClick(getDeviceHumidityClass(), "device_humidity"));
        programButton.setOnClickListener(new ButtonClick(getDeviceProgramClass(), "device_program"));
        alertsButton.setOnClickListener(new ButtonClick(getDeviceAlertsClass(), "device_alerts"));
        settingsButton.setOnClickListener(new ButtonClick(getDeviceSettingsEditClass(), "device_settings_edit"));
        aboutButton.setOnClickListener(new ButtonClick(DeviceAboutFragment.class, "device_about_fragment"));
        // For the ONYX and MIZCO flavors the service button is hidden and gets no listener.
        if (ProductFlavor.matches(ProductFlavor.ONYX) || ProductFlavor.matches(ProductFlavor.MIZCO)) {
            serviceButton.setVisibility(View.GONE);
        } else {
            serviceButton.setOnClickListener(new ButtonClick(getDeviceServiceClass(), "device_service"));
        }
    }

    /**
     * The target class needs an accessible no-argument constructor. If it is not accessible or
     * cannot be instantiated, the stack trace is printed and nothing opens.
     */
    public class ButtonClick implements View.OnClickListener {

        // Class of the targeted fragment, tag for fragment manager

        Class mFragmentClass;
        String mTag;

        public ButtonClick(Class fragmentClass, String tag) {
            mFragmentClass = fragmentClass;
            mTag = tag;
        }

        @Override
        public void onClick(View view) {
            // Create a fragment and open it
            Fragment fragToShow = null;
            try {
                fragToShow = (Fragment) mFragmentClass.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return;
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
                return;
            }

            openFragment(fragToShow, mTag, false);
        }
    }

    /**
     * This getter and the ones below are override points that choose which fragment each button
     * opens.
     */
    public Class getDeviceProgramClass() {
        return DeviceProgramFragment.class;
    }

    public Class getDeviceSettingsEditClass() {
        return DeviceSettingsEditFragment.class;
    }

    public Class getDeviceAlertsClass() {
        return DeviceAlertsFragment.class;
    }

    public Class getDeviceHumidityClass() {
        return DeviceHumidityFragment.class;
    }

    public Class getDeviceServiceClass() {
        return DeviceServiceFragment.class;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Force update calls the onModelUpdate
        onModelUpdate(null);
    }

    @Override
    void onViewPagerFocus() {
        super.onViewPagerFocus();
        OnyxApplication.trackView("Settings");
    }

    //
    // Device callbacks
    //

    @Override
    public void onModelUpdate(String propertyName) {
        // Quick return
        if (getView() == null) {
            return;
        }

        // Model not ready
        if (getModel() == null) {
            return;
        }

        // Disable humidity button if dehumidifier/humidifier is not installed

        // Humidity
        if (getModel().HumStg1 != null && Integer.valueOf(255).equals(getModel().HumStg1.getValue())
                && getModel().DHStg1 != null && Integer.valueOf(255).equals(getModel().DHStg1.getValue())) {
            getView().findViewById(R.id.humidity_button).setEnabled(false);
        } else {
            getView().findViewById(R.id.humidity_button).setEnabled(true);
        }

        // Program
        if (getModel().SysStg != null) {
            // The value is unboxed to int, so it must be a non-null Integer.
            int sysStg = (Integer) getModel().SysStg.getValue();
            // This is a bit test: the button is disabled when sysStg has any bit of the
            // programming-disabled flag set, whatever its other bits are.
            if ((sysStg & UTTStatModel.SysStgEnum.SysStgProgrammingDisabled.getValue()) > 0) {
                getView().findViewById(R.id.program_button).setEnabled(false);
            } else {
                getView().findViewById(R.id.program_button).setEnabled(true);
            }
        }
    }
}
