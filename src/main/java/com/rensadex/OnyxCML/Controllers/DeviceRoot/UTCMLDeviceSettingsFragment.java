/*
 * Points the base settings screen at the controller's edit, program, default setpoints, holidays
 * and programmable fan classes, and inflates the controller layout. setupButtons gives three extra
 * buttons a ButtonClick, each with one of these classes and a tag. On every model update, the
 * setpoints button is enabled only while the programming-disabled bit in SysStg is clear.
 */
package com.rensadex.OnyxCML.Controllers.DeviceRoot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendara.Connect.R;
import com.rensadex.Onyx.DeviceSettingsFragment;
import com.rensadex.Onyx.UIButton;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Controllers.DefaultSetpoints.UTCMLDefaultSetpointsFragment;
import com.rensadex.OnyxCML.Controllers.DeviceSettingsEdit.UTCMLDeviceSettingsEditFragment;
import com.rensadex.OnyxCML.Controllers.Holidays.UTCMLHolidaysFragment;
import com.rensadex.OnyxCML.Controllers.Program.UTCMLDeviceProgramFragment;
import com.rensadex.OnyxCML.Controllers.ProgrammableFan.UTCMLProgrammableFanFragment;

public class UTCMLDeviceSettingsFragment extends DeviceSettingsFragment
{
    @Override
    public Class getDeviceSettingsEditClass() {
        return UTCMLDeviceSettingsEditFragment.class;
    }

    public Class getProgrammableFanClass() {
        return UTCMLProgrammableFanFragment.class;
    }

    @Override
    public Class getDeviceProgramClass() {
        return UTCMLDeviceProgramFragment.class;
    }

    public Class getDefaultSetpointsFragmentClass() {
        return UTCMLDefaultSetpointsFragment.class;
    }

    public Class getHolidaysClass() {
        return UTCMLHolidaysFragment.class;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the inflated view is returned rather than added to container
        // here.
        return inflater.inflate(R.layout.cml_device_settings_fragment, container, false);
    }

    @Override
    public void setupButtons() {
        super.setupButtons();
        // Checked after the base setup; without a view, the three extra buttons get no handlers.
        if(getView() == null)
            return;
        // The controller layout must define these three ids as UIButton views for the casts to
        // succeed.
        UIButton setpointsButton = (UIButton)getView().findViewById(R.id.setpoints_button);
        UIButton fanButton = (UIButton)getView().findViewById(R.id.fan_button);
        UIButton holidayButton = (UIButton)getView().findViewById(R.id.holiday_button);

        // Attach Click Handlers
        setpointsButton.setOnClickListener(new ButtonClick(getDefaultSetpointsFragmentClass(), "default_setpoints_fragment"));
        holidayButton.setOnClickListener(new ButtonClick(getHolidaysClass(), "holidays"));
        fanButton.setOnClickListener(new ButtonClick(getProgrammableFanClass(), "programmable_fan_fragment"));
    }

    @Override
    public void onModelUpdate(String propertyName) {
        super.onModelUpdate(propertyName);

        // If the programming is disabled, disable the setpoints button
        if(getModel().SysStg != null) {
            int sysStg = (Integer) getModel().SysStg.getValue();
            boolean programmingDisabled = (sysStg & UTTStatModel.SysStgEnum.SysStgProgrammingDisabled.getValue()) > 0;
            // Runs on every update, so the button follows the bit in both directions.
            getView().findViewById(R.id.setpoints_button).setEnabled(!programmingDisabled);
        }
    }
}
