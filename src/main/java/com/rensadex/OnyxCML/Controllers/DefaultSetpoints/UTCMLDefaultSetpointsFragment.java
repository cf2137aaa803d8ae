/*
 * Shows and edits a thermostat's occupied and unoccupied default heat and cool setpoints as two
 * columns of a ProgramDay view. When the activity is created, the fragment copies the setpoints
 * and their shared limits from the UTCMLTStatModel into two UTTempSetpoint holders, configures the
 * view, and draws the columns from those holders. Tapping a heat or cool button opens a
 * wheel-picker dialog. Pressing Done stores the choice in the matching holder and writes all four
 * setpoints, packed into one integer, to the OccStpts property. While that write is pending,
 * isModelUpdating makes model pushes and local reloads do nothing, and both completion callbacks
 * clear it and redraw from the model.
 */
package com.rensadex.OnyxCML.Controllers.DefaultSetpoints;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.mitenia.aylasdk.AylaDatapoint;
import com.zendara.Connect.R;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.AylaRunnable;
import com.rensadex.Onyx.DeviceFragmentAbstract;
import com.rensadex.Onyx.OnyxApplication;
import com.rensadex.Onyx.ProgramDay;
import com.rensadex.Onyx.ProgramPeriodData;
import com.rensadex.Onyx.UTTempSetpoint;
import com.rensadex.Onyx.Util;
import com.rensadex.Onyx.WheelPicker;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UTCMLDefaultSetpointsFragment extends DeviceFragmentAbstract {
    /**
     * Assigned in initSetpointsView; updatePresentation and the click listener use it, so nothing
     * may touch it before that method has found the view.
     */
    public ProgramDay setpointsView;

    /**
     * Holds the period 1 values that updatePresentation draws, the dialog edits and updateModel
     * packs into the datapoint.
     */
    UTTempSetpoint unoccupiedSetpoints = new UTTempSetpoint();
    /**
     * Same as the unoccupied holder but for period 0; both holders share the model's max, min and
     * deadband limits.
     */
    UTTempSetpoint occupiedSetpoints = new UTTempSetpoint();

    /**
     * True from the start of updateModel until either Ayla callback runs, so that pending edits in
     * the holders are not replaced by model values mid-write.
     */
    public boolean isModelUpdating = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_occupied_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: the holders must be filled before drawing, and updatePresentation needs
        // the setpointsView that initSetpointsView assigns.
        updateLocalModel();
        initSetpointsView();
        updatePresentation();
        OnyxApplication.trackView("Setpoints");
    }

    public void initSetpointsView() {
        if (getView() == null) {
            return;
        }

        List<String> heatSetpoints = getModel().heatSetpoints();
        List<String> coolSetpoints = getModel().coolSetpoints();
        setpointsView = getView().findViewById(R.id.default_setpoints_view);
        // The ranges come from the first and last entries, so each list must be non-empty and
        // sorted from highest to lowest (max first, as setTempRanges takes them). An empty list throws here.
        setpointsView.setTempRanges(
                Integer.parseInt(heatSetpoints.get(0)),
                Integer.parseInt(heatSetpoints.get(heatSetpoints.size() - 1)),
                Integer.parseInt(coolSetpoints.get(0)),
                Integer.parseInt(coolSetpoints.get(coolSetpoints.size() - 1))
        );

        setpointsView.setHasTimeButtons(false);
        setpointsView.setPeriodAmount(2);
        // The unit flag is read once here, so a later change of unit reaches the view only if this
        // method runs again.
        setpointsView.setCelsiusEnabled(getModel().isCelsiusEnabled());
        setpointsView.setFirstPeriodDisabled(false);
        setpointsView.setTopLabelGenerator(new SetpointViewTopLabelGenerator());
        initProgramButtonClickListener();
    }

    public void initProgramButtonClickListener() {
        setpointsView.setOnProgramButtonClickListener(new SetpointButtonClickListener());
        // Tablets get a fixed 500dp column area and 80dp margins, while phones keep the layout
        // width with 40dp margins. applyDimension scales dp by display density and the cast
        // truncates, e.g. 40dp at density 2.0 gives 80px.
        if (Util.isTablet(getContext())) {
            setpointsView.setLayoutParams(
                new LinearLayout.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, this.getResources().getDisplayMetrics()),
                LinearLayout.LayoutParams.MATCH_PARENT));
            setpointsView.setColumnMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, this.getResources().getDisplayMetrics()));
        } else {
            setpointsView.setColumnMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.getResources().getDisplayMetrics()));
        }
    }

    /**
     * Labels period 0 as occupied and every other period as unoccupied, with the matching icon.
     * The label is inflated without attaching so that ProgramDay can place it.
     */
    private class SetpointViewTopLabelGenerator implements ProgramDay.TopLabelGenerator {
        @Override
        public View createTopLabelForPeriod(int period, ProgramPeriodData periodData) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.default_setpoints_top_label, setpointsView, false);

            ((TextView) view.findViewById(R.id.text))
                    .setText(getString((period == 0) ? R.string.occupied : R.string.unoccupied));

            // Set image appropriately
            ((ImageView) view.findViewById(R.id.image))
                    .setImageDrawable(ContextCompat.getDrawable(getContext(), (period == 0) ?
                            com.rensadex.Onyx.R.drawable.occupied_icon :
                            com.rensadex.Onyx.R.drawable.unoccupied_icon));

            return view;
        }
    }

    /**
     * Opens a picker preset to the clicked period's current heat or cool value. Only Done changes
     * anything, because dismissing the dialog leaves the holders and the model untouched.
     */
    private class SetpointButtonClickListener implements ProgramDay.OnProgramButtonClickListener {
        @Override
        public void onClick(View view, final int buttonType, final ProgramPeriodData clickPeriodData) {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.program_day_temp_dialog, setpointsView, false);

            final WheelPicker tempPicker = dialogView.findViewById(R.id.temp_picker);

            // Button type 1 is the heat setpoint, anything else the cool setpoint
            if (buttonType == ProgramDay.PERIOD_HEAT_BUTTON) {
                // Stored setpoints are treated as Fahrenheit and converted for display. The picked
                // index is later looked up in the Fahrenheit list, so each Celsius list must have
                // the same length and order as its Fahrenheit list.
                if (getModel().isCelsiusEnabled()) {
                    String tempValue = String.format(Locale.getDefault(), "%.1f", UTTempSetpoint.fahrenheitToCelcius(clickPeriodData.heatSetpoint));
                    setPickerListAndData(tempPicker, getModel().heatSetpointsInCelcius(), tempValue);
                } else {
                    setPickerListAndData(tempPicker, getModel().heatSetpoints(), clickPeriodData.heatSetpoint + "");
                }
            } else {
                if (getModel().isCelsiusEnabled()) {
                    String tempValue = String.format(Locale.getDefault(), "%.1f", UTTempSetpoint.fahrenheitToCelcius(clickPeriodData.coolSetpoint));
                    setPickerListAndData(tempPicker, getModel().coolSetpointsInCelcius(), tempValue);
                } else {
                    setPickerListAndData(tempPicker, getModel().coolSetpoints(), clickPeriodData.coolSetpoint + "");
                }
            }

            new AlertDialog.Builder(getContext())
                    .setView(dialogView)
                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Period 0 is the occupied column, matching the order of the list
                            // built in updatePresentation.
                            if (clickPeriodData.period == 0) {
                                if (buttonType == ProgramDay.PERIOD_HEAT_BUTTON) {
                                    occupiedSetpoints.setHeatSetpoint(getHeatSetpointAtIndex(tempPicker.getValueIndex()));
                                } else {
                                    occupiedSetpoints.setCoolSetpoint(getCoolSetpointAtIndex(tempPicker.getValueIndex()));
                                }
                            } else {
                                if (buttonType == ProgramDay.PERIOD_HEAT_BUTTON) {
                                    unoccupiedSetpoints.setHeatSetpoint(getHeatSetpointAtIndex(tempPicker.getValueIndex()));
                                } else {
                                    unoccupiedSetpoints.setCoolSetpoint(getCoolSetpointAtIndex(tempPicker.getValueIndex()));
                                }
                            }

                            // Sends all four setpoints, not just the edited one, because they
                            // travel together in a single property.
                            updateModel();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host activity to be an AppCompatActivity. The custom action bar
        // view is hidden so that the plain title shows.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowCustomEnabled(false);
            ab.setTitle(R.string.default_setpoints_actionbar_title);
            ab.setDisplayShowTitleEnabled(true);
        }
    }

    public void updatePresentation() {

        // The occupied entry comes first and the unoccupied second, matching the period 0/1 split
        // used by the top labels and the Done handler.
        ArrayList<ProgramPeriodData> periodList = new ArrayList<ProgramPeriodData>(Arrays.asList(
                new ProgramPeriodData(0, 0,
                        occupiedSetpoints.heatSetpoint, occupiedSetpoints.coolSetpoint,
                        0, 0), // Time information not required for occupied setpoints, so ignoring
                new ProgramPeriodData(0, 1,
                        unoccupiedSetpoints.heatSetpoint, unoccupiedSetpoints.coolSetpoint,
                        0, 0)));

        setpointsView.setPeriodData(0, periodList);
    }

    public void updateLocalModel() {
        // Skipped during a pending write so that the user's just-chosen values stay on screen
        // until the write completes.
        if (isModelUpdating) {
            return;
        }

        UTCMLTStatModel model = (UTCMLTStatModel) getModel();

        occupiedSetpoints.initWithHeatAndCoolSetpoints(model.occupiedHeatSetpoint(), model.occupiedCoolSetpoint());
        // Both holders get identical limits from the model properties; only the setpoint pairs
        // differ between them.
        occupiedSetpoints.setHeatSetpointMax((Integer) model.HtStptMax.getValue());
        occupiedSetpoints.setHeatSetpointMin((Integer) model.HtStptMin.getValue());
        occupiedSetpoints.setCoolSetpointMax((Integer) model.ClStptMax.getValue());
        occupiedSetpoints.setCoolSetpointMin((Integer) model.ClStptMin.getValue());
        occupiedSetpoints.setDeadband((Integer) model.Deadband.getValue());

        unoccupiedSetpoints.initWithHeatAndCoolSetpoints(model.unoccupiedHeatSetpoint(), model.unoccupiedCoolSetpoint());
        unoccupiedSetpoints.setHeatSetpointMax((Integer) model.HtStptMax.getValue());
        unoccupiedSetpoints.setHeatSetpointMin((Integer) model.HtStptMin.getValue());
        unoccupiedSetpoints.setCoolSetpointMax((Integer) model.ClStptMax.getValue());
        unoccupiedSetpoints.setCoolSetpointMin((Integer) model.ClStptMin.getValue());
        unoccupiedSetpoints.setDeadband((Integer) model.Deadband.getValue());
    }

    public void updateModel() {
        // The flag is set before the request so that model updates arriving meanwhile are ignored
        // by onModelUpdate.
        isModelUpdating = true;

        showLoading();

        // Construct datapoint to send. Bytes from most to least significant: ucs, uhs, ocs, ohs
        int datapointValue = (unoccupiedSetpoints.coolSetpoint << 24) |
                (unoccupiedSetpoints.heatSetpoint << 16) |
                (occupiedSetpoints.coolSetpoint << 8) |
                (occupiedSetpoints.heatSetpoint);
        // Each setpoint must fit in 0–255 to stay in its own byte. For example, ucs 85, uhs 60,
        // ocs 75 and ohs 70 give 1426063360 + 3932160 + 19200 + 70 = 1430014790. A cool setpoint
        // of 128 or more in the top byte sets the sign bit and makes the int negative.
        AylaDatapoint<Integer> datapoint = new AylaDatapoint<>(datapointValue);
        UTCMLTStatModel model = (UTCMLTStatModel) getModel();
        model.setProperty(model.OccStpts, datapoint, new AylaHandler(this)
                .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before updateLocalModel, since that method would
                        // otherwise return early and the view would keep its pre-write state.
                        hideLoading();
                        isModelUpdating = false;
                        updateLocalModel();
                        updatePresentation();
                    }
                })
                .setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        // Errors take the same path as success: the holders are reloaded from the
                        // model, so a rejected edit disappears from the screen.
                        hideLoading();
                        isModelUpdating = false;
                        updateLocalModel();
                        updatePresentation();
                    }
                }));
    }

    @Override
    public void onModelUpdate(String action) {
        // Ignores pushes during a write; the write's own callbacks reload and redraw afterwards.
        if (isModelUpdating) { return; }

        updateLocalModel();
        updatePresentation();
    }

    private void setPickerListAndData(WheelPicker tempPicker, List<String> dataList, String defaultValue) {
        // The list is set before the value because the value is chosen from that list's entries.
        tempPicker.setList(dataList);
        tempPicker.setValue(defaultValue, false, false);
    }

    private int getHeatSetpointAtIndex(int index) {
        // Reads the Fahrenheit list on each call, even in Celsius mode. An index outside the list
        // throws.
        return Integer.parseInt(getModel().heatSetpoints().get(index));
    }

    private int getCoolSetpointAtIndex(int index) {
        return Integer.parseInt(getModel().coolSetpoints().get(index));
    }
}
