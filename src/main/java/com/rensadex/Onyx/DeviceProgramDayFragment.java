package com.rensadex.Onyx;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * One page of the weekly program, showing and editing the periods of the day in currentDay. Edits
 * are written back to that day, or copied to other days, through updateModel.
 */
public class DeviceProgramDayFragment extends DeviceFragmentAbstract {

    /**
     * Day number from 1 to 7, as set by the pager (position + 1). Index days_of_week with
     * currentDay - 1.
     */
    public int currentDay;
    //the view used to display program
    public ProgramDay programDayView;

    //an arraylist containing the days the program is written to on the next updateModel
    public final ArrayList<Integer> daysToCopy = new ArrayList<>();

    /**
     * Replaced by programmingPeriods() on every local refresh. The view is given one more than
     * this value.
     */
    private int mPeriodAmount = 4;
    public ArrayList<ProgramPeriodData> dayData;

    //boolean used to disable the presentation of the class from updating while it is updating device properties
    public boolean isModelUpdating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_program_day_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case R.id.menu_item_copy:
                //Return if fragment is still updating device properties
                if (isModelUpdating) {
                    return super.onOptionsItemSelected(item);
                }

                // open new dialog to get days for copying
                daysToCopy.clear();
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

                //get array of days to copy to and remove current day from dialog options
                ArrayList<String> daysArray = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.days_of_week)));
                // The title takes the day name before that day is removed. After the remove, later
                // entries shift down by one.
                builder.setTitle(getString(R.string.copy_dialog_title, daysArray.get(currentDay - 1)));
                daysArray.remove(currentDay - 1);

                String[] days = new String[daysArray.size()];
                days = daysArray.toArray(days);

                builder.setMultiChoiceItems(days, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which indexes the shortened list, so the name is matched against the
                        // full week to recover the day number. For example, on day 1, which 0 is
                        // the second name and maps to day 2.
                        String listViewItem = (String)((AlertDialog) dialog).getListView().getAdapter().getItem(which);
                        //map the chosen item back to its day number in the full week
                        String[] daysArr = getResources().getStringArray(R.array.days_of_week);
                        for(int day = 0; day < daysArr.length; day++){
                            if(listViewItem.equals(daysArr[day])){
                                if(isChecked)
                                    daysToCopy.add(day + 1);
                                else
                                    daysToCopy.remove(Integer.valueOf(day + 1));
                                break;
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.dialog_negative_button, null);
                builder.setPositiveButton(R.string.dialog_copy_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes to the checked days only. With nothing checked, the lists passed
                        // on are empty.
                        updateModel();
                    }
                });

                openDialog(builder);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        programDayView = getView().findViewById(R.id.program_day_view);
        onModelUpdate(null);
    }

    @Override
    void onViewPagerFocus() {
        super.onViewPagerFocus();

        if(getView() != null){
            programDayView = getView().findViewById(R.id.program_day_view);
            onModelUpdate(null);
        }
    }

    public void onModelUpdate(String tag) {
        super.onModelUpdate(tag);

        // While a write is pending, dayData holds the edited values, so refreshing from the model
        // now would replace them.
        if(isModelUpdating) return;

        updateLocalModel();
        updatePresentation();
    }

    public void updateLocalModel(){
        mPeriodAmount = getModel().programmingPeriods();
        //get datapoints associate with current day
        dayData = getModel().getDay(currentDay, true);


    }

    public void updatePresentation(){
        List<String> ht = getModel().heatSetpoints();
        List<String> cl = getModel().coolSetpoints();
        // The first and last entries of each list are taken as the view's range. Both lists must
        // be non-empty and hold integer strings.
        programDayView.setTempRanges(Integer.parseInt(ht.get(0)), Integer.parseInt(ht.get(ht.size() - 1)),
                Integer.parseInt(cl.get(0)), Integer.parseInt(cl.get(cl.size() - 1)));
        addProgramDayViewListeners();
        programDayView.setCelsiusEnabled(getModel().isCelsiusEnabled());
        programDayView.setPeriodAmount(mPeriodAmount + 1);
        programDayView.setPeriodData(currentDay,dayData);
    }

    public void addProgramDayViewListeners() {
        programDayView.setOnProgramButtonClickListener(new ProgramDayButtonClick());
    }

    /**
     * Writes the current day's program to the device properties of every day in daysToCopy.
     */
    public void updateModel() {

        //create datapoints for each property
        Integer timeProperty1Value = (dayData.get(1).hourSetpoint << 24) | (dayData.get(1).minuteSetpoint << 16)
                | (dayData.get(2).hourSetpoint << 8) | dayData.get(2).minuteSetpoint;
        AylaDatapoint timeProperty1Datapoint = new AylaDatapoint<>(timeProperty1Value);

        Integer timeProperty2Value = (dayData.get(3).hourSetpoint << 24) | (dayData.get(3).minuteSetpoint << 16)
                | (dayData.get(4).hourSetpoint << 8) | dayData.get(4).minuteSetpoint;
        AylaDatapoint timeProperty2Datapoint = new AylaDatapoint<>(timeProperty2Value);

        // Byte order is the reverse of the time words, with period 4 in the top byte and period 1
        // in the low byte. For example, heats 70, 68, 72 and 65 for periods 1 to 4 give 65<<24 |
        // 72<<16 | 68<<8 | 70.
        Integer heatValue = dayData.get(4).heatSetpoint << 24 | dayData.get(3).heatSetpoint << 16
                | dayData.get(2).heatSetpoint << 8 | dayData.get(1).heatSetpoint;
        AylaDatapoint heatDatapoint = new AylaDatapoint<>(heatValue);

        Integer coolValue = dayData.get(4).coolSetpoint << 24 | dayData.get(3).coolSetpoint << 16
                | dayData.get(2).coolSetpoint << 8 | dayData.get(1).coolSetpoint;
        AylaDatapoint coolDatapoint = new AylaDatapoint<>(coolValue);

        //store datapoints
        Class<?> c = getModel().getClass();
        ArrayList<AylaProperty> properties = new ArrayList<>();
        ArrayList<AylaDatapoint> datapoints = new ArrayList<>();
        for(Integer day : daysToCopy){
            try {
                properties.add((AylaProperty) c.getField(new Formatter().format("Sch1D%dTm1", day).toString()).get(getModel()));
                datapoints.add(timeProperty1Datapoint);

                properties.add((AylaProperty) c.getField(new Formatter().format("Sch1D%dTm2", day).toString()).get(getModel()));
                datapoints.add(timeProperty2Datapoint);

                properties.add((AylaProperty) c.getField(new Formatter().format("Sch1D%dHt", day).toString()).get(getModel()));
                datapoints.add(heatDatapoint);

                properties.add((AylaProperty) c.getField(new Formatter().format("Sch1D%dCl", day).toString()).get(getModel()));
                datapoints.add(coolDatapoint);

            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return;
            }
        }

        // Reached only after every name resolved. Interaction stays off until the handler calls
        // back.
        // Cleared only in the handler callback below. Until then, onModelUpdate skips refreshes.
        isModelUpdating = true;
        showLoading();
        setAllowInteraction(false);

        //pass properties and datapoints to server to be updated
        getModel().setProperties(properties, datapoints, new AylaHandler(this)
                .setOnDefault(new AylaRunnable() {
                    @Override
                    public void run() {
                        // Lets onModelUpdate refresh again and empties the copy list for the next
                        // dialog.
                        isModelUpdating = false;
                        daysToCopy.clear();

                        hideLoading();
                        setAllowInteraction(true);
                    }
                }));
    }

    public void setDay(int day){
        currentDay = day;
    }

    /**
     * dir 0 walks back from period changedPeriod to period 2, and dir 1 walks forward to period
     * mPeriodAmount - 1. Each step pushes the neighbour so it is at least 15 minutes earlier or
     * later. Because the moved neighbour is checked on the next step, one change can cascade.
     */
    void adjustPeriodTimes(ArrayList<ProgramPeriodData> dayData, int dir, int changedPeriod){
        int adj;

        adj = (dir == 0) ? -1 : 1;

        int period = changedPeriod;
        for ( ; (dir == 0) ? period > 1 : period <= (mPeriodAmount - 1); period+=adj)
        {
            int neighbour = (dir == 0) ? period - 1 : period + 1;
            ProgramPeriodData periodData = dayData.get(period);
            ProgramPeriodData neighbourData = dayData.get(neighbour);

            boolean is11pm = (periodData.hourSetpoint == 23);
            //minute limit at the start and end of the day for this period
            int comparisonMinutes = (mPeriodAmount == 2 && is11pm) ? 30 + (period - 1) * 15 : (period - 1) * 15;

            //clamp the time to the limit at the start or end of the day
            if(periodData.hourSetpoint == 0 && periodData.minuteSetpoint < comparisonMinutes) {
                periodData.minuteSetpoint = comparisonMinutes;
            } else if(periodData.hourSetpoint == 23 && periodData.minuteSetpoint > comparisonMinutes){
                periodData.minuteSetpoint = comparisonMinutes;
            }

            // Both calendars share today's date, so the difference depends only on hour and
            // minute.
            Calendar cal1 = Calendar.getInstance();
            cal1.set(Calendar.HOUR_OF_DAY, periodData.hourSetpoint);
            cal1.set(Calendar.MINUTE, periodData.minuteSetpoint);
            Calendar cal2 = Calendar.getInstance();
            cal2.set(Calendar.HOUR_OF_DAY, neighbourData.hourSetpoint);
            cal2.set(Calendar.MINUTE, neighbourData.minuteSetpoint);
            //get the difference between cal1 and cal2 in seconds
            long diff = (dir == 0) ? (cal1.getTimeInMillis() - cal2.getTimeInMillis()) / 1000
                    : (cal2.getTimeInMillis() - cal1.getTimeInMillis()) / 1000;
            //keep neighbouring periods at least 15 minutes apart
            if(diff < 900L){
                // For example, with dir 1, period 2 at 6:00 and period 3 at 6:10 differ by 600 s,
                // so period 3 moves to 6:15.
                long extra = (dir == 0) ? -900000 : 900000;
                cal2.setTimeInMillis(cal1.getTimeInMillis() + extra);
                neighbourData.hourSetpoint = cal2.get(Calendar.HOUR_OF_DAY);
                neighbourData.minuteSetpoint = cal2.get(Calendar.MINUTE);
                dayData.set(neighbour, neighbourData);
            }

        }
    }

    /**
     * Shows time picker dialog upon time button click. Pressing done updates the presentation
     * and the model.
     * @param ppd data that dialog will display. Saves changes made in this dialog.
     */
    public void handleTimeButtonClick(ProgramPeriodData ppd){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View timeView = inflater.inflate(R.layout.program_day_time_dialog, null, false);

        WheelPicker Hours = timeView.findViewById(R.id.hour_picker);
        WheelPicker Minutes = timeView.findViewById(R.id.minute_picker);
        WheelPicker TimeOfDay = timeView.findViewById(R.id.time_of_day_picker);
        Hours.setValue(ppd.getStringHour());
        Minutes.setValue(ppd.getStringMinute());
        TimeOfDay.setValue(ppd.getStringTimeOfDay());

        // All three pickers share one listener type so the minute limit is rechecked whichever
        // wheel moves.
        Hours.setOnValueChangeListener(new TimeValueChangedListener(ppd.period));
        Minutes.setOnValueChangeListener(new TimeValueChangedListener(ppd.period));
        TimeOfDay.setOnValueChangeListener(new TimeValueChangedListener(ppd.period));

        builder.setPositiveButton(R.string.dialog_done_button, new DialogListener(timeView, ProgramDay.PERIOD_TIME_BUTTON, ppd.period));

        builder.setView(timeView);

        openDialog(builder);
    }

    public void handleSetpointButtonClick(int type, ProgramPeriodData ppd){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View tempView = inflater.inflate(R.layout.program_day_temp_dialog, null, false);
        WheelPicker TempPicker = tempView.findViewById(R.id.temp_picker);

        //set heat or cool picker depending on setpoint button passed
        if(type == ProgramDay.PERIOD_HEAT_BUTTON) {
            if(getModel().isCelsiusEnabled()){
                String program_temp = String.format(Locale.getDefault(),"%.1f",UTTempSetpoint.fahrenheitToCelcius(ppd.heatSetpoint));
                setPickerListAndData(TempPicker, getModel().heatSetpointsInCelcius(), program_temp);
            }else{
                setPickerListAndData(TempPicker, getModel().heatSetpoints(), "" + ppd.heatSetpoint);
            }
        } else {
            if (getModel().isCelsiusEnabled()) {
                String program_temp = String.format(Locale.getDefault(), "%.1f", UTTempSetpoint.fahrenheitToCelcius(ppd.coolSetpoint));
                setPickerListAndData(TempPicker, getModel().coolSetpointsInCelcius(), program_temp);
            } else {
                setPickerListAndData(TempPicker, getModel().coolSetpoints(), "" + ppd.coolSetpoint);
            }
        }
        builder.setPositiveButton(R.string.dialog_done_button, new DialogListener(tempView, type, ppd.period));
        builder.setView(tempView);

        openDialog(builder);
    }

    private void setPickerListAndData(WheelPicker picker, List<String> values, String data) {
        picker.setList(values);
        picker.setValue(data,false,false);
    }

    private class ProgramDayButtonClick implements ProgramDay.OnProgramButtonClickListener{
        @Override
        public void onClick(View view, int type, ProgramPeriodData ppd) {
            if(type == ProgramDay.PERIOD_TIME_BUTTON) {
                handleTimeButtonClick(ppd);
            } else {
                handleSetpointButtonClick(type, ppd);
            }
        }
    }

    public class DialogListener implements DialogInterface.OnClickListener{

        private View mView;
        private int mType;
        private int mPeriod;

        public DialogListener(View view, int type, int period){
            mView = view;
            mType = type;
            mPeriod = period;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Type 0 comes from the time dialog. Any other type comes from the setpoint dialog.
            if ( mType == ProgramDay.PERIOD_TIME_BUTTON )
            {
                //get hours, minutes and timeofday
                WheelPicker TimeOfDay = mView.findViewById(R.id.time_of_day_picker);
                String timeOfDay = TimeOfDay.getValue();
                WheelPicker Hours = mView.findViewById(R.id.hour_picker);
                int hour = Integer.parseInt(Hours.getValue());
                // Converts 12-hour input to 24-hour: 12 AM gives 0, 12 PM gives 12, and 1 PM gives
                // 13.
                if ( hour == 12 ) // Adjust so that 12pm is 12, 12am is 0, 1pm is 13, etc.
                {
                    hour = (timeOfDay.equals("AM")) ? 0 : 12;
                }
                else
                {
                    hour += (timeOfDay.equals("PM")) ? 12 : 0;
                }
                WheelPicker Minutes = mView.findViewById(R.id.minute_picker);
                int minute = Integer.parseInt(Minutes.getValue());

                //update dayData with the new hour and minute setpoints
                dayData.get(mPeriod).hourSetpoint = hour;
                dayData.get(mPeriod).minuteSetpoint = minute;
                //safety check to make sure that periods have proper length
                adjustPeriodTimes(dayData, 0, mPeriod);
                adjustPeriodTimes(dayData, 1, mPeriod);
            }
            else //either clicked HEAT SETPOINT or COOL SETPOINT
            {
                //get the deadband
                int deadband = (Integer) getModel().Deadband.getValue();
                WheelPicker TempPicker = mView.findViewById(R.id.temp_picker);
                // The index is looked up in the Fahrenheit list even when the picker showed
                // Celsius values. The two lists must therefore match entry for entry.
                int uiValueIndex = TempPicker.getValueIndex();

                if(mType == ProgramDay.PERIOD_HEAT_BUTTON) {
                    List<String> values = getModel().heatSetpoints();
                    int heatSetpoint = Integer.parseInt(values.get(uiValueIndex));
                    dayData.get(mPeriod).heatSetpoint = heatSetpoint;

                    //enforce deadband
                    if (heatSetpoint > dayData.get(mPeriod).coolSetpoint - deadband) {
                        dayData.get(mPeriod).coolSetpoint = heatSetpoint + deadband;
                    }
                } else {
                    List<String> values = getModel().coolSetpoints();
                    int coolSetpoint = Integer.parseInt(values.get(uiValueIndex));
                    dayData.get(mPeriod).coolSetpoint = coolSetpoint;

                    //enforce deadband
                    if(coolSetpoint < dayData.get(mPeriod).heatSetpoint + deadband) {
                        dayData.get(mPeriod).heatSetpoint = coolSetpoint - deadband;
                    }
                }
            }
            // Any dialog edit redraws the view and writes only the current day.
            updatePresentation();
            daysToCopy.clear();
            daysToCopy.add(currentDay);
            updateModel();
        }
    }

    public class TimeValueChangedListener implements WheelPicker.OnValueChangeListener{

        private int mPeriod;

        public TimeValueChangedListener(int period){
            mPeriod = period;
        }

        @Override
        public void onValueChanged(WheelPicker picker, String oldVal, String newVal, int pos) {
            //Have to get all 3 pickers from the parent view to compare with, because if you listen
            //to multiple pickers at a time, it doesn't handle it properly. So the listener needs to
            //be only attached to one picker while events happen on a different picker and we need to
            //compare on the fly without waiting for them to return values in a dialog.
            WheelPicker Hours = (WheelPicker) ((ViewGroup) picker.getParent()).findViewById(R.id.hour_picker);
            WheelPicker Minutes = (WheelPicker) ((ViewGroup) picker.getParent()).findViewById(R.id.minute_picker);
            WheelPicker TimeOfDay = (WheelPicker) ((ViewGroup) picker.getParent()).findViewById(R.id.time_of_day_picker);

            // Clamps minutes live while the wheels move, with 12 AM as hour 0, using the same
            // limits as adjustPeriodTimes.
            boolean is11pm = TimeOfDay.getValue().equals("PM") && Hours.getValue().equals("11");

            //minute limit at the start and end of the day for this period
            int comparisonMinutes = (mPeriodAmount == 2 && is11pm) ? 30 + (mPeriod - 1) * 15 : (mPeriod - 1) * 15;

            if(TimeOfDay.getValue().equals("AM") && Hours.getValue().equals("12") && Integer.parseInt(Minutes.getValue()) < comparisonMinutes) {
                Minutes.setValue(""+comparisonMinutes,true,false);
            } else if(TimeOfDay.getValue().equals("PM") && Hours.getValue().equals("11") && Integer.parseInt(Minutes.getValue()) > comparisonMinutes) {
                // A limit of 0 is written as "00" so it keeps two digits like 15, 30 and 45.
                Minutes.setValue(comparisonMinutes == 0 ? "00" : ""+comparisonMinutes,true,false);
            }
        }
    }
}
