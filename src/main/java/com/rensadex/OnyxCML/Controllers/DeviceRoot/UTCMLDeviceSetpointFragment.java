/*
 * Drives the schedule labels and setpoint pickers for a controller thermostat, adding occupied,
 * unoccupied and holiday states and a fan hold to the base setpoint screen. updateLocalModel
 * copies the holiday flag, both occupancy setpoint pairs and the fan bits into fields.
 * updatePresentation compares the schedule or hold setpoints with those pairs to pick labels.
 * toggleProgramHold and initHoldSetpoints copy a pair and its fan choice into the hold, and
 * updateModel writes the hold flag, the hold setpoints when holding, and the fan bits.
 * isModelUpdating keeps the local fanStg and labels steady while a write is pending.
 */
package com.rensadex.OnyxCML.Controllers.DeviceRoot;

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaProperty;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.AylaRunnable;
import com.rensadex.Onyx.DeviceSetpointFragment;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTTempSetpoint;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel.UTCMLFanStg;

import java.util.Arrays;

public class UTCMLDeviceSetpointFragment extends DeviceSetpointFragment
{
    /**
     * True when HolOvrActive is above zero; it selects the holiday label, shows the unoccupied
     * pair in the pickers, and makes a new hold start from the occupied pair.
     */
    public boolean isHolidayRunning = false;
    /**
     * Rebuilt from the model's unoccupied heat and cool values on every updateLocalModel.
     */
    public UTTempSetpoint unoccupiedSetpoints;
    /**
     * Rebuilt from the model's occupied heat and cool values on every updateLocalModel.
     */
    public UTTempSetpoint occupiedSetpoints;
    /**
     * This fragment's own fan bit field, sent with every updateModel; hold bits are set when a
     * hold starts, and hold and override bits are cleared when it ends.
     */
    public int fanStg;

    @Override
    public void onModelUpdate(String propertyName) {
        // Ignores propertyName and skips the base handler; any property change reloads all fields
        // and redraws.
        updateLocalModel();
        updatePresentation();
    }

    @Override
    public void updateLocalModel()
    {
        super.updateLocalModel();
        UTCMLTStatModel cmlModel = (UTCMLTStatModel)getModel();

        // Expects the model to be a UTCMLTStatModel with an Integer in HolOvrActive.
        isHolidayRunning = ((Integer)cmlModel.HolOvrActive.getValue() > 0);
        unoccupiedSetpoints = new UTTempSetpoint().initWithHeatAndCoolSetpoints(cmlModel.unoccupiedHeatSetpoint(), cmlModel.unoccupiedCoolSetpoint());
        occupiedSetpoints = new UTTempSetpoint().initWithHeatAndCoolSetpoints(cmlModel.occupiedHeatSetpoint(), cmlModel.occupiedCoolSetpoint());

        // Don't overwrite while model is updating, nor with a value not yet arrived
        if(!isModelUpdating && getModel().FanStg1.getValue() != null)
        {
            // fanStg stays 0 until the first FanStg1 value arrives.
            fanStg = (Integer)getModel().FanStg1.getValue();
        }
    }

    @Override
    public void updatePresentation()
    {
        super.updatePresentation();


        // With programming disabled only the base presentation runs and none of these labels
        // change.
        if(isProgramEnabled())
        {
            if(isProgramHold)
            {
                // Occupied is tested first, so if both pairs are equal a matching hold reads as
                // hold occupied; a hold matching neither pair gets the plain hold label.
                if(isHoldOccupied())
                {
                    showProgramHoldOccupied();
                }
                else if(isHoldUnoccupied())
                {
                    showProgramHoldUnoccupied();
                }
                else
                {
                    showProgramHold();
                }

                // In every hold case the pickers show the hold setpoints.
                showProgramHoldSetpoints();
            }
            else if(isHolidayRunning)
            {
                // Holiday is checked only when no hold is active.
                showProgramHoliday();
                showUnoccupiedSetpoints();
            }
            else
            {
                // Same matching as for the hold but against the running schedule: for example,
                // schedule heat 68 and cool 74 with occupied 68/74 reads as occupied.
                if(isProgramOccupied())
                {
                    showProgramRunningOccupied();
                }
                else if(isProgramUnoccupied())
                {
                    showProgramRunningUnoccupied();
                }
                else {
                    showProgramRunning();
                }

                showProgramSetpoints();
            }
        }
    }

    @Override
    public void updateModel()
    {
        // Raised before the write; the runnable given to setOnDefault below lowers it again.
        isModelUpdating = true;

        if(isProgramHold)
        {
            AylaDatapoint tmpOvrStDatapoint = new AylaDatapoint<>(1);
            AylaDatapoint tmpOvrDatapoint = new AylaDatapoint<>(holdSetpoints.heatAndCoolSetpoints());
            AylaDatapoint fanDatapoint = new AylaDatapoint<>(fanStg);
            // Properties and datapoints pair up by position: TmpOvrSt gets 1, TmpOvr1 gets the
            // hold setpoints, and FanStg1 gets the fan bits.
            getModel().setProperties(Arrays.asList(new AylaProperty[]{getModel().TmpOvrSt, getModel().TmpOvr1, getModel().FanStg1}), Arrays.asList(new AylaDatapoint[]{tmpOvrStDatapoint, tmpOvrDatapoint, fanDatapoint}), new AylaHandler(this).setOnDefault(new AylaRunnable() {
                @Override
                public void run() {
                    isModelUpdating = false;
                }
            }));
        }
        else
        {
            // Without a hold, only TmpOvrSt is written (as 0) together with FanStg1; TmpOvr1 is
            // not sent.
            AylaDatapoint tmpOvrStDatapoint = new AylaDatapoint<>(0);
            AylaDatapoint fanDatapoint = new AylaDatapoint<>(fanStg);
            getModel().setProperties(Arrays.asList(new AylaProperty[]{getModel().TmpOvrSt, getModel().FanStg1}), Arrays.asList(new AylaDatapoint[]{tmpOvrStDatapoint, fanDatapoint}), new AylaHandler(this).setOnDefault(new AylaRunnable() {
                @Override
                public void run() {
                    isModelUpdating = false;
                }
            }));
        }
    }

    public void showProgramHoldOccupied()
    {
        // Each label method does nothing while isModelUpdating is raised, so the labels keep what
        // was last drawn until the flag drops.
        if(isModelUpdating)
            return;

        scheduleButton.setSrc(R.drawable.right_icon);
        scheduleTextTop.setText(com.zendara.Connect.R.string.hold_occupied);
        scheduleTextBottom.setText(com.zendara.Connect.R.string.resume_schedule);
    }

    public void showProgramHoldUnoccupied()
    {
        if(isModelUpdating)
            return;

        scheduleButton.setSrc(R.drawable.right_icon);
        scheduleTextTop.setText(com.zendara.Connect.R.string.hold_unoccupied);
        scheduleTextBottom.setText(com.zendara.Connect.R.string.resume_schedule);
    }

    @Override
    public void showProgramHold()
    {
        if(isModelUpdating)
            return;

        scheduleButton.setSrc(R.drawable.right_icon);
        scheduleTextTop.setText(com.zendara.Connect.R.string.program_hold);
        scheduleTextBottom.setText(com.zendara.Connect.R.string.resume_schedule);
    }

    public void showProgramRunningOccupied()
    {
        if(isModelUpdating)
            return;

        scheduleButton.setSrc(R.drawable.unoccupied_button);
        scheduleTextTop.setText(com.zendara.Connect.R.string.scheduled_occupied);
        scheduleTextBottom.setText(com.zendara.Connect.R.string.press_for_unoccupied);
    }

    public void showProgramRunningUnoccupied()
    {
        if(isModelUpdating)
            return;

        scheduleButton.setSrc(R.drawable.occupied_button);
        scheduleTextTop.setText(com.zendara.Connect.R.string.scheduled_unoccupied);
        scheduleTextBottom.setText(com.zendara.Connect.R.string.press_for_occupied);
    }

    public void showProgramHoliday()
    {
        if(isModelUpdating)
            return;

        scheduleButton.setSrc(R.drawable.occupied_button);
        scheduleTextTop.setText(com.zendara.Connect.R.string.scheduled_holiday);
        scheduleTextBottom.setText(com.zendara.Connect.R.string.press_for_occupied);
    }

    /**
     * Unlike the label methods, this is not gated by isModelUpdating; the values reach the pickers
     * as strings.
     */
    public void showUnoccupiedSetpoints()
    {
        heatSetpointPicker.setValue(unoccupiedSetpoints.heatSetpoint + "");
        coolSetpointPicker.setValue(unoccupiedSetpoints.coolSetpoint + "");
    }

    /**
     * Exact equality on both values; one differing value makes it false.
     */
    public boolean isProgramOccupied() {
        return (
                (scheduleSetpoints.heatSetpoint == occupiedSetpoints.heatSetpoint) &&
                        (scheduleSetpoints.coolSetpoint == occupiedSetpoints.coolSetpoint)
        );
    }

    public boolean isProgramUnoccupied() {
        return (
                (scheduleSetpoints.heatSetpoint == unoccupiedSetpoints.heatSetpoint) &&
                        (scheduleSetpoints.coolSetpoint == unoccupiedSetpoints.coolSetpoint)
        );
    }

    public boolean isHoldOccupied()
    {
        return
                (
                        (holdSetpoints.heatSetpoint == occupiedSetpoints.heatSetpoint) &&
                                (holdSetpoints.coolSetpoint == occupiedSetpoints.coolSetpoint)
                );
    }

    public boolean isHoldUnoccupied() {
        return
                (
                        (holdSetpoints.heatSetpoint == unoccupiedSetpoints.heatSetpoint) &&
                                (holdSetpoints.coolSetpoint == unoccupiedSetpoints.coolSetpoint)
                );
    }

    @Override
    public void toggleProgramHold() {
        // Ending a hold also clears the fan hold and override bits; starting one sets the hold and
        // then moves to the opposite of the current schedule.
        if(isProgramHold)
        {
            clearProgramHold();
        }
        else
        {
            setProgramHold();
            toggleHoldSetpoints();
        }
    }

    @Override
    public void clearProgramHold()
    {
        // Removes the fan hold bits and then the override bits, so only the low four bits survive:
        // for example 0xF3 becomes 0x03.
        isProgramHold = false;
        clearFanHold();
        clearFanOverride();
    }

    /**
     * Seeds the hold from the schedule in force, with a holiday counted as unoccupied; a schedule
     * matching neither pair copies only the setpoints and leaves the fan bits alone.
     */
    @Override
    public void initHoldSetpoints() {
        if(isHolidayRunning)
        {
            setHoldSetpointsToUnoccupiedSetpoints();
            setFanHoldToUnoccupiedSetpoints();
        }
        else if(isProgramOccupied())
        {
            setHoldSetpointsToOccupiedSetpoints();
            setFanHoldToOccupiedSetpoints();
        }
        else if(isProgramUnoccupied())
        {
            setHoldSetpointsToUnoccupiedSetpoints();
            setFanHoldToUnoccupiedSetpoints();
        }
        else
        {
            // Set holds to schedule setpoints
            setHoldSetpointsToProgramSetpoints();
        }
    }

    /**
     * Holiday or unoccupied gives the occupied pair, occupied gives the unoccupied pair, and a
     * custom schedule gets its own setpoints with the fan bits untouched.
     */
    public void toggleHoldSetpoints()
    {
        // Holidays reset to occupied
        if(isHolidayRunning)
        {
            setHoldSetpointsToOccupiedSetpoints();
            setFanHoldToOccupiedSetpoints();
        }
        // Occupied schedule resets to unoccupied
        else if(isProgramOccupied())
        {
            setHoldSetpointsToUnoccupiedSetpoints();
            setFanHoldToUnoccupiedSetpoints();
        }
        // Unoccupied schedule resets to occupied
        else if(isProgramUnoccupied())
        {
            setHoldSetpointsToOccupiedSetpoints();
            setFanHoldToOccupiedSetpoints();
        }
        // Custom schedule resets to schedule setpoints
        else
        {
            setHoldSetpointsToProgramSetpoints();
        }
    }

    public void setHoldSetpointsToOccupiedSetpoints()
    {
        holdSetpoints.heatSetpoint = occupiedSetpoints.heatSetpoint;
        holdSetpoints.coolSetpoint = occupiedSetpoints.coolSetpoint;
    }

    public void setHoldSetpointsToUnoccupiedSetpoints()
    {
        holdSetpoints.heatSetpoint = unoccupiedSetpoints.heatSetpoint;
        holdSetpoints.coolSetpoint = unoccupiedSetpoints.coolSetpoint;
    }

    /**
     * Copies the schedule's fan choice into the hold: occupied-on set gives hold on; otherwise,
     * including when no occupied bit is set, it gives hold auto.
     */
    public void setFanHoldToOccupiedSetpoints()
    {
        // If schedule On -> hold on
        if(isFanOccupiedOn())
        {
            setFanHoldOn();
        }
        // Otherwise (Schedule Auto) -> hold auto
        else
        {
            setFanHoldAuto();
        }
    }

    public void setFanHoldToUnoccupiedSetpoints()
    {
        // If schedule On -> hold on
        if(isFanUnoccupiedOn())
        {
            setFanHoldOn();
        }
        // Otherwise (Schedule Auto) -> hold auto
        else {
            setFanHoldAuto();
        }
    }

    public boolean isFanOccupiedOn() {
        return ((fanStg & UTCMLFanStg.UTCMLFanStgOccupiedOn.getValue()) > 0);
    }

    public boolean isFanUnoccupiedOn() {
        return ((fanStg & UTCMLFanStg.UTCMLFanStgUnoccupiedOn.getValue()) > 0);
    }

    public void clearFanHold() {
        // Keeps the low six bits and drops 0x40, 0x80 and anything above; for example 0xC3 & 0x3F
        // gives 0x03.
        fanStg &= 0x3F;
    }

    public void setFanHoldOn()
    {
        clearFanHold();
        fanStg |= UTCMLFanStg.UTCMLFanStgHoldOn.getValue();
    }

    public void clearFanOverride() {
        // Uses the same mask as the fan screen: drops 0x10 and 0x20 and anything above 0xFF.
        fanStg &= 0xCF;
    }

    public void setFanHoldAuto()
    {
        clearFanHold();
        fanStg |= UTCMLFanStg.UTCMLFanStgHoldAuto.getValue();
    }
}
