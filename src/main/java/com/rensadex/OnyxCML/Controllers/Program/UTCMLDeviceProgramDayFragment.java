package com.rensadex.OnyxCML.Controllers.Program;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaProperty;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.AylaRunnable;
import com.rensadex.Onyx.DeviceProgramDayFragment;
import com.rensadex.Onyx.ProgramDay;
import com.rensadex.Onyx.ProgramPeriodData;
import com.rensadex.Onyx.R;
import com.rensadex.OnyxCML.Controllers.DefaultSetpoints.UTCMLDefaultSetpointsFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Formatter;

/**
 * The program for individual days screen
 * This handles displaying the program day view with the occupied periods
 */
public class UTCMLDeviceProgramDayFragment extends DeviceProgramDayFragment {
    /**
     * The occupied data holds the occupation data for all of the periods
     * If the occupation data is true, it is occupied otherwise it is unoccupied
     */
    boolean[] periodOccupiedData = new boolean[] { false, false, false, false};

    @Override
    public void addProgramDayViewListeners() {
        super.addProgramDayViewListeners();

        programDayView.setOnPeriodClickListener(new PeriodClickListener());
    }

    @Override
    public void updateLocalModel() {
        super.updateLocalModel();

        UTCMLTStatModel tStat = (UTCMLTStatModel)getModel();
        for (int period = 0; period < periodOccupiedData.length; period++) {
            // Array index 0 to 3 holds model periods 1 to 4, so period + 1 converts to the model's
            // numbering.
            periodOccupiedData[period] = tStat.getDayPeriodOccupied(currentDay, period + 1);
        }
    }

    @Override
    public void updatePresentation() {
        programDayView.setTopLabelGenerator(new ProgramDay.TopLabelGenerator() {
            @Override
            public View createTopLabelForPeriod(int period, ProgramPeriodData periodData) {
                int dp = 6;
                int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

                ImageView imageView = new ImageView(getContext());
                imageView.setPadding(0, paddingTop, 0, 0);

                // View period 0 has no occupancy entry, so view period p shows
                // periodOccupiedData[p - 1].
                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), period == 0 ? R.drawable.occupied_icon :
                        (period != 0 && periodOccupiedData[period - 1]) ?
                                R.drawable.occupied_icon : R.drawable.unoccupied_icon));

                if (period == 0) {
                    // INVISIBLE rather than GONE keeps the space, so the other labels stay in line
                    // with their periods.
                    imageView.setVisibility(View.INVISIBLE);
                }

                return imageView;
            }
        });

        super.updatePresentation();
    }

    /**
     * Updates the OccSch value based on the current local model and the occupied boolean values
     * to apply to each day
     * @return the updated OccSch value, four period bits per day
     */
    public int getUpdatedOccSchValue() {
        UTCMLTStatModel tStat = (UTCMLTStatModel)getModel();

        // Bit n marks model period n + 1 as occupied. Periods 1 and 3 occupied give 1 | 4 = 5.
        int activePeriodMask = (periodOccupiedData[0] ? 1 : 0) | (periodOccupiedData[1] ? 2 : 0) |
                                (periodOccupiedData[2] ? 4 : 0) | (periodOccupiedData[3] ? 8 : 0);

        int updatedOccSch = 0;
        // OccSch1 packs seven 4-bit day masks, with day 1 in the lowest nibble.
        int oldOccSch = (int)tStat.OccSch1.getValue();
        // goes from day 7 -> 1 because we are using the bit shift
        for (int day = 6; day >= 0; day--) {
            int updatedOccupiedValue = 0;

            // if this day needs to be updated, set this to the new occ value that was just updated
            if (day == currentDay - 1 || daysToCopy.contains(day + 1)) {
                updatedOccupiedValue = activePeriodMask;
            } else {
                // keep the occ value that is the same
                updatedOccupiedValue = (oldOccSch >> (4 * day)) & 0x0F;
            }

            // Shifting left before each OR puts the last day handled (index 0) in the low nibble.
            // If only day 1 gets mask 5 and the others are 0, the result is 0x0000005.
            updatedOccSch = updatedOccSch << 4;
            updatedOccSch = updatedOccSch | updatedOccupiedValue;
        }

        return updatedOccSch;
    }

    @Override
    public void updateModel() {
        UTCMLTStatModel tStat = (UTCMLTStatModel)getModel();

        // we will need to update the current day's occupied info, followed by setting all of the
        // setpoints for the days we need to copy the setpoints to
        // and for all of the setpoint settings
        ArrayList<AylaProperty> properties = new ArrayList<>();
        ArrayList<AylaDatapoint> datapoints = new ArrayList<>();

        // add the occ schedule
        properties.add(tStat.OccSch1);
        datapoints.add(new AylaDatapoint(getUpdatedOccSchValue()));

        // just create these two to pass into the different properties
        AylaDatapoint<Integer> time1 = new AylaDatapoint<>((dayData.get(1).hourSetpoint << 24) | (dayData.get(1).minuteSetpoint << 16) |
                (dayData.get(2).hourSetpoint << 8) | (dayData.get(2).minuteSetpoint));

        AylaDatapoint<Integer> time2 = new AylaDatapoint<>((dayData.get(3).hourSetpoint << 24) | (dayData.get(3).minuteSetpoint << 16) |
                (dayData.get(4).hourSetpoint << 8) | (dayData.get(4).minuteSetpoint));

        // add all of the connect properties for the other days that need to be copied
        Class tStatClass = getModel().getClass();
        // The properties are found by public field name, Sch1D<day>Tm1 and Sch1D<day>Tm2. If a
        // field is renamed, the lookup fails and the method returns before anything is sent.
        for (int day: daysToCopy) {
            try {
                Field time1Field = tStatClass.getField(new Formatter().format("Sch1D%dTm1", day).toString());
                AylaProperty time1Property = (AylaProperty)time1Field.get(getModel());
                properties.add(time1Property);
                // The same time1 and time2 datapoint objects are paired with every copied day.
                datapoints.add(time1);

                Field time2Field = tStatClass.getField(new Formatter().format("Sch1D%dTm2", day).toString());
                AylaProperty time2Property = (AylaProperty)time2Field.get(getModel());
                properties.add(time2Property);
                datapoints.add(time2);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return;
            }
        }

        isModelUpdating = true;
        showLoading();
        // Interaction stays off until one of the callbacks below turns it back on.
        setAllowInteraction(false);

        getModel().setProperties(properties, datapoints, new AylaHandler(this)
                .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        // Both callbacks reset isModelUpdating and daysToCopy, so the next edit
                        // starts with no days to copy.
                        isModelUpdating = false;
                        daysToCopy.clear();
                        hideLoading();
                        setAllowInteraction(true);
                        // presentation is based on the local model, so we need to update the local model
                        updateLocalModel();
                        updatePresentation();
                    }
                })
                .setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        isModelUpdating = false;
                        daysToCopy.clear();
                        hideLoading();
                        setAllowInteraction(true);
                        // The rejected edit is dropped; the screen shows the device's values again.
                        updateLocalModel();
                        updatePresentation();
                    }
                }));
    }

    public Fragment getDefaultSetpointsFragment() {
        return new UTCMLDefaultSetpointsFragment();
    }

    @Override
    public void handleSetpointButtonClick(int day, ProgramPeriodData data) {
        // The day and period are ignored. Any setpoint tap opens the default setpoints screen.
        openFragment(getDefaultSetpointsFragment(), "default_setpoints_fragment", false);
    }

    /**
     * A listener for whenever a period's header is clicked
     */
    public class PeriodClickListener implements ProgramDay.OnPeriodClickListener {
        @Override
        public void onClick(final int period) {
            // Period 0 has no occupancy entry. Going on would index periodOccupiedData at -1.
            if (period == 0) {
                return;
            }

            showDialog(period);
        }

        private void showDialog(final int period) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(com.zendara.Connect.R.string.occupied_dialog_title))
                    .setMessage(getString(com.zendara.Connect.R.string.occupied_dialog_message))
                    .setPositiveButton(getString(com.zendara.Connect.R.string.occupied), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleDialog(true, period);
                        }
                    })
                    .setNegativeButton(getString(com.zendara.Connect.R.string.unoccupied), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleDialog(false, period);
                        }
                    })
                    .show();
        }

        private void handleDialog(boolean occupied, int period) {
            // Must be stored before updateModel, because getUpdatedOccSchValue builds the mask
            // from this array.
            periodOccupiedData[period - 1] = occupied;
            updateModel();
        }
    }
}
