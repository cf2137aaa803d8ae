/*
 * Drives the thermostat setpoint page: heat and cool wheel pickers, plus a play/pause button that
 * switches between the schedule and a hold override. onModelUpdate copies device properties into
 * local fields and two UTTempSetpoint holders, one for the schedule (SchStpts) and one for the
 * hold (TmpOvr1). updatePresentation then picks the picker lists, the button state and which
 * setpoints to show. Picker changes and button taps set or clear the hold, redraw, and write
 * TmpOvrSt, plus TmpOvr1 when holding. While that write is pending, isModelUpdating stops the
 * redraw methods from moving the pickers or relabelling the button.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceSetpointFragment extends DeviceFragmentAbstract {

    public WheelPicker heatSetpointPicker;
    public WheelPicker coolSetpointPicker;
    public UIButton    scheduleButton;
    public TextView    scheduleTextTop;
    public TextView    scheduleTextBottom;

    /**
     * Mirrors TmpOvrSt: true while the hold setpoints apply instead of the schedule.
     */
    public boolean     isProgramHold = false;
    /**
     * Set by updateModel and cleared in the write's default callback. While it is true, the show*
     * methods leave the pickers and labels unchanged.
     */
    public boolean     isModelUpdating = false;
    public boolean     isCelsius;

    public UTTempSetpoint holdSetpoints = new UTTempSetpoint();
    public UTTempSetpoint scheduleSetpoints = new UTTempSetpoint();

    /**
     * Set when the view is created and when the Celsius flag changes; updatePresentation rebuilds
     * the picker lists once, then clears it.
     */
    public boolean     shouldReloadPickers = true;
    /**
     * Raw SysStg bit field; isProgramEnabled and updateLocalModel each test individual flags in
     * it.
     */
    public int         sysStg;

    /**
     * Raw UsrMd1 value; updatePresentation compares it against fixed values to enable each picker.
     */
    public int         usrMd;
    public boolean     heatEnabled;
    public boolean     coolEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_setpoint_fragment, container, false);
    }

    @Override
    void onViewPagerFocus() {
        super.onViewPagerFocus();
        OnyxApplication.trackView("Setpoint");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes only after TmpOvr1 has loaded, because updateLocalModel casts the other
        // property values without null checks of its own beyond SysStg.
        if (getModel() != null && getModel().TmpOvr1 != null) {
            onModelUpdate(null);
            updatePresentation();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() == null) {
            return;
        }

        // The new picker views have no lists yet, so the next updatePresentation must fill them.
        shouldReloadPickers = true;

        heatSetpointPicker = (WheelPicker) getView().findViewById(R.id.heat_setpoint);
        // Listener type 0 writes the heat hold setpoint; any other type writes the cool one.
        heatSetpointPicker.setOnValueChangeListener(new SetpointValueChangeListener(0));

        coolSetpointPicker = (WheelPicker) getView().findViewById(R.id.cool_setpoint);
        coolSetpointPicker.setOnValueChangeListener(new SetpointValueChangeListener(1));

        scheduleTextTop = (TextView) getView().findViewById(R.id.setpoint_schedule_text_top);
        scheduleTextBottom = (TextView) getView().findViewById(R.id.setpoint_schedule_text_bottom);

        scheduleButton = (UIButton) getView().findViewById(R.id.setpoint_schedule_button);
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The redraw must come before updateModel. Once updateModel sets isModelUpdating,
                // showProgramHold and showProgramRunning return early, and the button would keep
                // its old icon and text.
                toggleProgramHold();
                updatePresentation();
                updateModel();
            }
        });
    }

    // MARK: - Schedule Setpoint Manipulation

    public boolean isProgramEnabled() {
        // Programming counts as enabled when the SysStgProgrammingDisabled bit is clear in sysStg.
        return ((sysStg & UTTStatModel.SysStgEnum.SysStgProgrammingDisabled.getValue()) <= 0);
    }

    public void toggleProgramHold() {
        if (isProgramHold) {
            clearProgramHold();
        } else {
            setProgramHold();
        }
    }

    public void clearProgramHold() {
        isProgramHold = false;
    }

    /**
     * The schedule is copied into the hold setpoints only on the switch into hold. Later picker
     * edits during a hold are therefore not overwritten by the listener's repeated calls.
     */
    public void setProgramHold() {
        if (isProgramHold == false) {
            isProgramHold = true;
            initHoldSetpoints();
        }
    }

    public void initHoldSetpoints() {
        setHoldSetpointsToProgramSetpoints();
    }

    public void setHoldSetpointsToProgramSetpoints() {
        holdSetpoints.heatSetpoint = scheduleSetpoints.heatSetpoint;
        holdSetpoints.coolSetpoint = scheduleSetpoints.coolSetpoint;
    }

    // MARK: - Show/Hide setpoints and schedule features

    public void showDisabled() {
        showHeatDisabled();
        showCoolDisabled();
        showProgramDisabled();
    }

    public void showHeatDisabled() {
        heatSetpointPicker.setEnabled(false);
    }

    public void showHeatEnabled() {
        heatSetpointPicker.setEnabled(true);
    }

    public void showCoolDisabled() {
        coolSetpointPicker.setEnabled(false);
    }

    public void showCoolEnabled() {
        coolSetpointPicker.setEnabled(true);
    }

    /**
     * INVISIBLE rather than GONE keeps the space these views take, so the rest of the layout does
     * not shift.
     */
    public void showProgramDisabled() {
        scheduleButton.setEnabled(false);
        scheduleButton.setVisibility(View.INVISIBLE);
        scheduleTextTop.setVisibility(View.INVISIBLE);
        scheduleTextBottom.setVisibility(View.INVISIBLE);
    }

    public void showProgramEnabled() {
        scheduleButton.setEnabled(true);
        scheduleButton.setVisibility(View.VISIBLE);
        scheduleTextTop.setVisibility(View.VISIBLE);
        scheduleTextBottom.setVisibility(View.VISIBLE);
    }

    public void showProgramHold() {
        if (isModelUpdating) {
            return;
        }

        scheduleButton.setSrc(R.drawable.right_icon); //Play image
        scheduleTextTop.setText(getResources().getString(R.string.setpoint_schedule_top, "PAUSED"));
        scheduleTextBottom.setText(getResources().getString(R.string.setpoint_schedule_bottom, "PLAY"));
    }

    public void showProgramRunning() {
        if (isModelUpdating) {
            return;
        }

        scheduleButton.setSrc(R.drawable.pause_icon); //Pause image
        scheduleTextTop.setText(getResources().getString(R.string.setpoint_schedule_top, "RUNNING"));
        scheduleTextBottom.setText(getResources().getString(R.string.setpoint_schedule_bottom, "PAUSE"));
    }

    public void showProgramSetpoints() {
        // Skipped unless both pickers report interaction state 0 and no write is pending, so a
        // model refresh does not move a wheel under the user. Each setpoint is matched as a string
        // in heatSetpoints() and coolSetpoints().
        if (heatSetpointPicker.getInteractionState() == 0 &&
                coolSetpointPicker.getInteractionState() == 0 &&
                isModelUpdating == false) {
            int heatIndex = getModel().heatSetpoints().indexOf("" + scheduleSetpoints.heatSetpoint);
            int coolIndex = getModel().coolSetpoints().indexOf("" + scheduleSetpoints.coolSetpoint);

            heatSetpointPicker.setValueIndex(heatIndex, true, false);
            coolSetpointPicker.setValueIndex(coolIndex, true, false);
        }
    }

    public void showProgramHoldSetpoints() {
        if (heatSetpointPicker.getInteractionState() == 0 &&
                coolSetpointPicker.getInteractionState() == 0 &&
                isModelUpdating == false) {

            // A setpoint missing from the list makes indexOf return -1, which Math.max turns into
            // index 0, the first entry.
            int heatIndex = Math.max(0, getModel().heatSetpoints().indexOf("" + holdSetpoints.heatSetpoint));
            int coolIndex = Math.max(0, getModel().coolSetpoints().indexOf("" + holdSetpoints.coolSetpoint));


            heatSetpointPicker.setValueIndex(heatIndex, true, false);
            coolSetpointPicker.setValueIndex(coolIndex, true, false);
        }
    }

    // MARK: - Data Model Logic

    public void setIsCelsius(boolean isCelsius) {
        // Only a real change flags the pickers for reload, so repeated model updates keep the
        // current lists and positions.
        if (this.isCelsius != isCelsius) {
            this.isCelsius = isCelsius;
            shouldReloadPickers = true;
        }
    }

    public void updateLocalModel() {
        // SysStg serves as the readiness check; the properties read after it are cast without
        // their own null checks.
        if (getModel().SysStg == null) {
            return;
        }

        heatEnabled = getModel().heatEnabled();
        coolEnabled = getModel().coolEnabled();

        sysStg = (int)getModel().SysStg.getValue();
        // isCelsius comes from the SysStgIsCelsius bit, while updatePresentation chooses the
        // picker lists through getModel().isCelsiusEnabled().
        setIsCelsius((sysStg & UTTStatModel.SysStgEnum.SysStgIsCelsius.getValue()) > 0);
        // Any positive TmpOvrSt value means a hold is active.
        isProgramHold = ((int) getModel().TmpOvrSt.getValue() > 0);

        // SchStpts and TmpOvr1 each carry both setpoints in one integer, which
        // initWithHeatAndCoolSetpoints splits. Both holders get the same deadband and the same
        // min/max limits.
        scheduleSetpoints.initWithHeatAndCoolSetpoints((int)getModel().SchStpts.getValue());
        scheduleSetpoints.deadband = (int)getModel().Deadband.getValue();
        scheduleSetpoints.coolSetpointMin = (int)getModel().ClStptMin.getValue();
        scheduleSetpoints.coolSetpointMax = (int)getModel().ClStptMax.getValue();
        scheduleSetpoints.heatSetpointMin = (int)getModel().HtStptMin.getValue();
        scheduleSetpoints.heatSetpointMax = (int)getModel().HtStptMax.getValue();

        holdSetpoints.initWithHeatAndCoolSetpoints((int)getModel().TmpOvr1.getValue());
        holdSetpoints.deadband = (int)getModel().Deadband.getValue();
        holdSetpoints.coolSetpointMin = (int)getModel().ClStptMin.getValue();
        holdSetpoints.coolSetpointMax = (int)getModel().ClStptMax.getValue();
        holdSetpoints.heatSetpointMin = (int)getModel().HtStptMin.getValue();
        holdSetpoints.heatSetpointMax = (int)getModel().HtStptMax.getValue();

        usrMd = (int)getModel().UsrMd1.getValue();
    }

    // Style the VC to reflect the current data stored in the data model
    public void updatePresentation() {
        // The lists are swapped only when flagged, so ordinary refreshes keep the pickers where
        // they are.
        if (shouldReloadPickers) {
            shouldReloadPickers = false;
            if (getModel().isCelsiusEnabled())
            {
                heatSetpointPicker.setList(getModel().heatSetpointsInCelcius());
                coolSetpointPicker.setList(getModel().coolSetpointsInCelcius());
            } else {
                heatSetpointPicker.setList(getModel().heatSetpoints());
                coolSetpointPicker.setList(getModel().coolSetpoints());
            }
        }

        // With programming enabled, the hold flag decides which setpoints and button labels show.
        // With it disabled, the schedule controls are hidden and the hold setpoints are shown.
        if (isProgramEnabled()) {
            showProgramEnabled();
            if (isProgramHold) {
                showProgramHold();
                showProgramHoldSetpoints();
            }
            else {
                showProgramRunning();
                showProgramSetpoints();
            }
        }
        else {
            showProgramDisabled();
            showProgramHoldSetpoints();
        }

        if (this.heatEnabled) {
            // The heat picker is enabled only when heating is available and usrMd is neither 0 nor
            // 2. The cool picker below is likewise disabled for usrMd 0, 1 or 4.
            if (this.usrMd == 0 || this.usrMd == 2) {
                showHeatDisabled();
            } else {
                showHeatEnabled();
            }
        } else {
            showHeatDisabled();
        }

        if (this.coolEnabled) {
            if (this.usrMd == 0 || this.usrMd == 1 || this.usrMd == 4) {
                showCoolDisabled();
            } else {
                showCoolEnabled();
            }
        } else {
            showCoolDisabled();
        }
    }

    @Override
    public void onModelUpdate(final String propertyName) {
        updateLocalModel();
        updatePresentation();
    }

    public void updateModel() {
        // Nothing is sent until both override properties exist.
        if (getModel().TmpOvr1 == null || getModel().TmpOvrSt == null) {
            return;
        }

        isModelUpdating = true;

        List<AylaProperty> properties = new ArrayList<>();
        List<AylaDatapoint> datapoints = new ArrayList<>();

        AylaDatapoint datapointTmpOvrSt = null;
        // In hold, TmpOvr1 gets the combined hold setpoints and TmpOvrSt gets 1. Otherwise only
        // TmpOvrSt 0 is sent, and TmpOvr1 keeps its last value. TmpOvrSt is always added last, so
        // each datapoint pairs with the property at the same index.
        if (isProgramHold)
        {
            datapointTmpOvrSt = new AylaDatapoint<>(1);
            AylaDatapoint datapointsTmpOvr1 = new AylaDatapoint(holdSetpoints.heatAndCoolSetpoints());

            datapoints.add(datapointsTmpOvr1);
            properties.add(getModel().TmpOvr1);
        }
        else
        {
            datapointTmpOvrSt = new AylaDatapoint<>(0);
        }

        datapoints.add(datapointTmpOvrSt);
        properties.add(getModel().TmpOvrSt);

        // The default callback clears isModelUpdating, which lets later redraws move the pickers
        // and relabel the button again.
        getModel().setProperties(properties, datapoints, new AylaHandler(this).setOnDefault(new AylaRunnable() {
            @Override
            public void run() {
                isModelUpdating = false;
            }
        }));
    }

    // MARK: - User Interaction Logic

    public void adjustComplimentarySetpoint(WheelPicker picker) {
        // Both current setpoints are read from heatSetpoints() and coolSetpoints() at the pickers'
        // indices, then parsed as integers.
        int deadband = (int)getModel().Deadband.getValue();
        int heatSetpoint = Integer.parseInt(getModel().heatSetpoints().get(heatSetpointPicker.getValueIndex()));
        int coolSetpoint = Integer.parseInt(getModel().coolSetpoints().get(coolSetpointPicker.getValueIndex()));

        // Keeps cool at least one deadband above heat by moving whichever picker the user did not
        // touch. With a deadband of 2, raising heat to 74 against cool 75 gives 74 > 73, so cool
        // moves to 76. Lowering cool to 70 against heat 69 gives 70 < 71, so heat moves to 68.
        if (picker == heatSetpointPicker) { // Heat setpoint was changed
            if (heatSetpoint > coolSetpoint - deadband) { //cool setpoint is too low
                updatePickerValue(coolSetpointPicker, heatSetpoint + deadband);
            }
        } else { // cool setpoint was changed
            if (coolSetpoint < heatSetpoint + deadband) { //heat setpoint is too high
                updatePickerValue(heatSetpointPicker, coolSetpoint - deadband);
            }
        }
    }

    public void updatePickerValue(WheelPicker picker, int setpoint) {
        // The setpoint arrives in Fahrenheit. In Celsius mode it is converted and printed with one
        // decimal in the default locale; otherwise it is printed as a whole number.
        if (getModel().isCelsiusEnabled()) {
            picker.setValue(String.format(Locale.getDefault(), "%.1f", UTTempSetpoint.fahrenheitToCelcius(setpoint)), true, true);
        } else {
            picker.setValue("" + setpoint, true, true);
        }
    }

    /**
     * Routes a picker change to the heat or the cool hold setpoint, according to the type given at
     * construction.
     */
    private class SetpointValueChangeListener implements WheelPicker.OnValueChangeListener {

        int mType;

        SetpointValueChangeListener(int type) {
            this.mType = type;
        }

        @Override
        public void onValueChanged(WheelPicker picker, String oldVal, String newVal, int newIndex) {
            // Any picker change enters hold. On the first change this also copies the schedule
            // setpoints into holdSetpoints, before the new value overwrites one of them.
            setProgramHold();
            int valueIndex = picker.getValueIndex();
            int valueInt;
            String value;
            // The value comes from heatSetpoints() or coolSetpoints() at the picker's current
            // index, not from newVal.
            if (this.mType == 0) {
                value = getModel().heatSetpoints().get(valueIndex);
                valueInt = Integer.parseInt(value);
                holdSetpoints.heatSetpoint = valueInt;
            } else {
                value = getModel().coolSetpoints().get(valueIndex);
                valueInt = Integer.parseInt(value);
                holdSetpoints.coolSetpoint = valueInt;
            }
            adjustComplimentarySetpoint(picker);
            // The redraw runs before updateModel for the same reason as in the schedule button's
            // handler: once the write starts, isModelUpdating blocks the show* methods.
            updatePresentation();
            updateModel();
        }

    }

}
