/*
 * Shows and changes one fan setting, held as a bit field in fanStg, for a controller model.
 * updateLocalModel refreshes the occupancy and programming-enabled flags from the model.
 * updatePresentation turns fanStg and those flags into one of five button states. A fan button
 * click runs handleFan, which rewrites the override or hold bits, redraws, and then pushes the
 * model. handleFan raises the inherited isModelUpdating flag and edits fanStg before
 * updatePresentation and updateModel read the new bits.
 */
package com.rensadex.OnyxCML.Controllers.DeviceRoot;

import android.view.View;
import android.widget.TextView;

import com.zendara.Connect.R;
import com.rensadex.Onyx.DeviceFanFragment;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel.UTCMLFanStg;

public class UTCMLDeviceFanFragment extends DeviceFanFragment
{
    /**
     * Copied from the model on each updateLocalModel; it chooses whether the occupied or the
     * unoccupied schedule bits count in updatePresentation and handleFan.
     */
    public boolean isProgramOccupied;
    /**
     * False when SysStg carries the programming-disabled bit; then only the two override bits
     * count, and no state shows the override label.
     */
    public boolean isProgrammingEnabled;
    /**
     * Visible only in the two override states reached while programming is enabled; every other
     * show method hides it.
     */
    public TextView overrideLabel;

    @Override
    public void setupViewProperties() {
        super.setupViewProperties();

        // Looked up in the fragment's own view, so getView() must already return the inflated view
        // here.
        overrideLabel = (TextView)getView().findViewById(R.id.override_label);

        // Controller does not (yet) have left/right arrows
        leftButton.setVisibility(View.GONE);
        // Hidden to match hasArrowButtons returning false.
        rightButton.setVisibility(View.GONE);
    }

    @Override
    public boolean hasArrowButtons() {
        return false;
    }

    @Override
    public void attachListeners() {
        // Only the fan button gets a listener, since super is not called.
        fanButton.setOnClickListener(new FanButtonClick());
    }

    @Override
    public void updateLocalModel() {
        super.updateLocalModel();

        // Controller model specific variables
        UTCMLTStatModel cmlModel = (UTCMLTStatModel) getModel();
        // The cast requires the model to be a UTCMLTStatModel.
        isProgramOccupied = cmlModel.isProgramOccupied();

        // Update bool for programming enabled
        int sysStg = (Integer)getModel().SysStg.getValue();
        // Bit test: the flag counts as set whenever the masked value is nonzero, whatever other
        // bits SysStg carries, and SysStg must hold an Integer.
        if((sysStg & UTTStatModel.SysStgEnum.SysStgProgrammingDisabled.getValue()) > 0) {
            isProgrammingEnabled = false;
        } else {
            isProgrammingEnabled = true;
        }
    }

    /**
     * Checks run in priority order and the first match wins: no model, invalid value, programming
     * disabled, override, hold, then the schedule bits for the current occupancy.
     */
    @Override
    public void updatePresentation()
    {
        // No model
        if(getModel() == null) {
            showDisabled();
            return;
        }

        // Invalid setting
        if(fanStg == UTCMLFanStg.UTCMLFanStgInvalid.getValue()) {
            // Equality, not a bit test, so only the exact invalid value leads here.
            showDisabled();
            return;
        }

        // Programming disabled
        if(!isProgrammingEnabled)
        {
            // Check if overridden requested
            if((fanStg & UTCMLFanStg.UTCMLFanStgOverrideAuto.getValue()) > 0) {
                // With programming disabled, hold and schedule bits are ignored and an override
                // shows as a plain state without the label.
                showFanAuto();
                return;
            }

            // Check if overridden on requested
            if((fanStg & UTCMLFanStg.UTCMLFanStgOverrideOn.getValue()) > 0) {
                showFanOn();
                return;
            }

            // Disabled
            showDisabled();
            return;
        }

        // Check if overridden requested
        if((fanStg & UTCMLFanStg.UTCMLFanStgOverrideAuto.getValue()) > 0)
        {
            // Override is tested before hold, so if both an override bit and a hold bit are set,
            // the override label shows and the hold is not reported.
            showFanOverrideAuto();
            return;
        }

        // Check if overridden on requested
        if((fanStg & UTCMLFanStg.UTCMLFanStgOverrideOn.getValue()) > 0) {
            showFanOverrideOn();
            return;
        }

        // Check if hold auto
        if((fanStg & UTCMLFanStg.UTCMLFanStgHoldAuto.getValue()) > 0) {
            // Holds show like schedule states, without the override label.
            showFanAuto();
            return;
        }

        // Check if hold on
        if((fanStg & UTCMLFanStg.UTCMLFanStgHoldOn.getValue()) > 0) {
            showFanOn();
            return;
        }

        // Check occupied
        if(isProgramOccupied)
        {
            // Check if Auto Schedule
            if((fanStg & UTCMLFanStg.UTCMLFanStgOccupiedAuto.getValue()) > 0) {
                showFanAuto();
                return;
            }

            // Check if On Schedule
            if((fanStg & UTCMLFanStg.UTCMLFanStgOccupiedOn.getValue()) > 0) {
                showFanOn();
                return;
            }
        }
        else // Unoccupied
        {
            // Check if Auto Schedule
            if((fanStg & UTCMLFanStg.UTCMLFanStgUnoccupiedAuto.getValue()) > 0) {
                showFanAuto();
                return;
            }

            // Check if On Schedule
            if((fanStg & UTCMLFanStg.UTCMLFanStgUnoccupiedOn.getValue()) > 0) {
                showFanOn();
                return;
            }
        }

        // Should not get past this point
        showDisabled();
    }

    /**
     * A tap with programming enabled clears an existing override; otherwise a hold or schedule
     * showing AUTO gets an ON override and one showing ON gets an AUTO override. With programming
     * disabled it only flips overrides: OverrideAuto set gives OverrideOn, anything else gives
     * OverrideAuto.
     */
    @Override
    public void handleFan()
    {
        // Raised before fanStg is edited and pushed; this method never lowers it.
        isModelUpdating = true;

        // Programming enabled
        if(isProgrammingEnabled)
        {
            // Auto overriden
            if((fanStg & UTCMLFanStg.UTCMLFanStgOverrideAuto.getValue()) > 0) {
                clearFanOverride();
            }
            // On overriden
            else if((fanStg & UTCMLFanStg.UTCMLFanStgOverrideOn.getValue()) > 0) {
                clearFanOverride();
            }
            // Auto hold
            else if((fanStg & UTCMLFanStg.UTCMLFanStgHoldAuto.getValue()) > 0) {
                setFanOverrideOn();
            }
            // On hold
            else if((fanStg & UTCMLFanStg.UTCMLFanStgHoldOn.getValue()) > 0) {
                setFanOverrideAuto();
            }
            // Occupied
            else if(isProgramOccupied) {
                // Only the occupied-auto bit is tested, so any other occupied value, including no
                // occupied bit at all, gets an AUTO override.
                if((fanStg & UTCMLFanStg.UTCMLFanStgOccupiedAuto.getValue()) > 0) {
                    setFanOverrideOn();
                } else {
                    setFanOverrideAuto();
                }
            }
            // Unoccupied
            else {
                if((fanStg & UTCMLFanStg.UTCMLFanStgUnoccupiedAuto.getValue()) > 0) {
                    setFanOverrideOn();
                } else {
                    setFanOverrideAuto();
                }
            }
        }
        // Programming not enabled
        else
        {
            // Auto overriden
            if((fanStg & UTCMLFanStg.UTCMLFanStgOverrideAuto.getValue()) > 0) {
                setFanOverrideOn();
            }
            // Otherwise
            else {
                setFanOverrideAuto();
            }
        }

        // Redraws from the edited local bits first, then sends them with the inherited
        // updateModel.
        updatePresentation();
        updateModel();
    }

    /**
     * Used for no model, the invalid value and values that match no branch; it empties and
     * disables the button.
     */
    public void showDisabled() {
        fanButton.setEnabled(false);
        fanButton.setText("");
        overrideLabel.setVisibility(View.INVISIBLE);
    }

    public void showFanOn() {
        fanButton.setEnabled(true);
        fanButton.setText("ON");
        overrideLabel.setVisibility(View.INVISIBLE);
    }

    public void showFanAuto() {
        fanButton.setEnabled(true);
        fanButton.setText("AUTO");
        overrideLabel.setVisibility(View.INVISIBLE);
    }

    public void showFanOverrideOn() {
        fanButton.setEnabled(true);
        fanButton.setText("ON");
        overrideLabel.setVisibility(View.VISIBLE);
    }

    public void showFanOverrideAuto() {
        fanButton.setEnabled(true);
        fanButton.setText("AUTO");
        overrideLabel.setVisibility(View.VISIBLE);
    }

    public void clearFanOverride() {
        // Keeps every bit except 0x10 and 0x20 and drops any bit above 0xFF; for example 0x35 &
        // 0xCF gives 0x05.
        fanStg &= 0xCF;
    }

    public void setFanOverrideOn() {
        clearFanOverride();
        // Clears first so the new flag replaces an earlier override, as long as both override
        // flags fall in the bits clearFanOverride drops.
        fanStg |= UTCMLFanStg.UTCMLFanStgOverrideOn.getValue();
    }

    public void setFanOverrideAuto() {
        clearFanOverride();
        fanStg |= UTCMLFanStg.UTCMLFanStgOverrideAuto.getValue();
    }

}
