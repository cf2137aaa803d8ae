/*
 * Lets the user edit one thermostat holiday, either as a basic start and end date range or as an
 * advanced rule of month, occurrence, day of week and duration. All edits go to the working copy
 * mHoliday: tab buttons write to it directly, and wheel-picker dialogs write to it when their Done
 * button is pressed, after which updatePresentation redraws the visible container. When the menu's
 * Done item is chosen, updateModel rebuilds the comma-joined holiday list held by the thermostat
 * model and sends it through setProperty, returning to the "holidays" screen on success. Calling
 * setHoliday before the fragment is shown switches it from appending a new holiday to replacing an
 * existing one.
 */
package com.rensadex.OnyxCML.Controllers.Holidays;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mitenia.aylasdk.AylaDatapoint;
import com.zendara.Connect.R;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.AylaRunnable;
import com.rensadex.Onyx.CustomFragment;
import com.rensadex.Onyx.OnyxApplication;
import com.rensadex.Onyx.UTModel;
import com.rensadex.Onyx.WheelPicker;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;
import com.rensadex.OnyxCML.Models.UTHoliday;
import com.rensadex.OnyxCML.Views.TabButton;

import java.util.ArrayList;
import java.util.Arrays;

public class UTCMLHolidayFragment extends CustomFragment {
    private Menu mMenu;

    //Data
    private UTHoliday mOriginalHoliday = new UTHoliday();
    /**
     * Working copy that every control edits, while mOriginalHoliday stays untouched so its
     * generated string can still be found in the stored list when saving.
     */
    private UTHoliday mHoliday = new UTHoliday();
    /**
     * Stays true unless setHoliday runs, and decides in updateModel whether the result is appended
     * or replaces the original entry.
     */
    private boolean mIsNewHoliday = true;

    //Views
    private View basicCont;
    private Button startDate;
    private Button endDate;
    private View advancedCont;
    private Button month;
    private Button duration;
    /**
     * Index i of occurrenceViews stands for occurrence i+1 (1 to 5), while index i of
     * dayOfWeekViews stands for dayOfWeek i (0 to 6).
     */
    private TabButton[] occurrenceViews;
    private TabButton[] dayOfWeekViews;

    //Dialog
    final private int DIALOG_TYPE_START_DATE = 1;
    final private int DIALOG_TYPE_END_DATE = 2;
    final private int DIALOG_TYPE_MONTH = 4;
    /**
     * These pickers are reassigned each time a dialog is built, so the change and Done listeners
     * always read the most recently opened dialog.
     */
    private WheelPicker dialogMonthPicker;
    private WheelPicker dialogDayPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Allow this fragment to supply menu items
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.edit_holiday_menu, menu);
        // Kept so updateComplexityMenuItemText can retitle the toggle later; until this runs it is
        // null and that update is skipped.
        mMenu = menu;

        //Update menu item text to match current toggle state
        updateComplexityMenuItemText();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggling only flips isComplex, so the values of both modes are kept while switching back
        // and forth.
        if (item.getItemId() == R.id.menu_item_complexity_toggle) {
            //The Toggle button was clicked, so toggle the holiday complexity setting.
            toggleHolidayComplexity();
            updatePresentation();
        }

        // Done does not consume the event; it still falls through to the superclass call below.
        if (item.getItemId() == R.id.menu_item_done) {
            //The Done button was clicked
            updateModel();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.holiday_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // attachListeners dereferences the view fields, so initializeViews must run first.
        initializeViews();
        attachListeners();

        OnyxApplication.trackView("Holiday");
    }

    public void initializeViews() {
        // Without a root view every view field stays unset.
        if (getView() == null) {
            return;
        }

        //Basic
        basicCont = getView().findViewById(R.id.holiday_basic_cont);
        startDate = getView().findViewById(R.id.start_date);
        endDate = getView().findViewById(R.id.end_date);

        //Advanced
        advancedCont = getView().findViewById(R.id.holiday_advanced_cont);
        month = getView().findViewById(R.id.month);
        duration = getView().findViewById(R.id.duration);
        occurrenceViews = new TabButton[] {
                getView().findViewById(R.id.occurrence_1),
                getView().findViewById(R.id.occurrence_2),
                getView().findViewById(R.id.occurrence_3),
                getView().findViewById(R.id.occurrence_4),
                getView().findViewById(R.id.occurrence_5)

        };
        dayOfWeekViews = new TabButton[] {
                getView().findViewById(R.id.day_1),
                getView().findViewById(R.id.day_2),
                getView().findViewById(R.id.day_3),
                getView().findViewById(R.id.day_4),
                getView().findViewById(R.id.day_5),
                getView().findViewById(R.id.day_6),
                getView().findViewById(R.id.day_7)
        };


    }

    public void attachListeners() {

        //Occurrence Clicks
        for (int i = 0; i < occurrenceViews.length; i++) {
            // Buttons are 0-indexed but occurrences are 1-indexed, so the third button sets
            // occurrence 3.
            occurrenceViews[i].setOnClickListener(new OccurrenceClick(i+1));
        }

        //Day of Week Clicks
        for (int i = 0; i < dayOfWeekViews.length; i++) {
            // Day of week values are 0-based, so the first button sets dayOfWeek 0.
            dayOfWeekViews[i].setOnClickListener(new DayOfWeekClick(i));
        }

        startDate.setOnClickListener(new DateButtonClick(DIALOG_TYPE_START_DATE));
        endDate.setOnClickListener(new DateButtonClick(DIALOG_TYPE_END_DATE));
        month.setOnClickListener(new DateButtonClick(DIALOG_TYPE_MONTH));
        duration.setOnClickListener(new DurationButtonClick());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing on resume shows a holiday passed in through setHoliday before the view
        // existed.
        updatePresentation();
    }

    public void updateModel() {

        // The cast requires the current model to be the CML thermostat model.
        UTCMLTStatModel model = (UTCMLTStatModel) UTModel.getModel();

        //The string containing all the holidays is taken from the tstat model.
        String[] holidays = TextUtils.split(model.Holidays.getValue().toString(), ",");

        // TextUtils.split turns "a,b" into ["a","b"] and an empty value into an empty array, so
        // adding to an empty list gives a single entry.
        if (!mIsNewHoliday) {
            //We are editing an existing holiday, so replace it in the array of holiday strings
            String holidayString = mOriginalHoliday.generateHolidayString();
            for (int i = 0, length = holidays.length; i < length; i++) {
                // Entries are matched by their exact generated string, and only the first equal
                // one is replaced; if none matches, the list is sent unchanged.
                if (holidayString.equals(holidays[i])) {
                    holidays[i] = mHoliday.generateHolidayString();
                    break;
                }
            }
        }
        else {
            //We are adding a new holiday, so append it to the array of holiday strings
            holidays = Arrays.copyOf(holidays, holidays.length+1);
            holidays[holidays.length-1] = mHoliday.generateHolidayString();
        }

        // The spinner is shown before the asynchronous write, and both the success and error
        // callbacks hide it.
        showLoading();

        //Update the model
        AylaDatapoint<String> datapoint = new AylaDatapoint<>(TextUtils.join(",", holidays));

        model.setProperty(model.Holidays, datapoint, new AylaHandler(this)
                .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                            hideLoading();
                            popBackTo("holidays");
                        }
                    })
                .setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        Toast.makeText(getContext(), R.string.error_updating_holidays, Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    public void updatePresentation() {

        updateComplexityMenuItemText();

        // isComplex decides which container is shown and which fields are drawn; the hidden mode's
        // values are left as they are.
        if (mHoliday.isComplex) {
            basicCont.setVisibility(View.GONE);
            advancedCont.setVisibility(View.VISIBLE);

            month.setText(mHoliday.startMonthString());
            duration.setText(mHoliday.durationString());

            //Update the selected occurrence
            for (int i = 0; i < occurrenceViews.length; i++) {
                // A button is selected only when its 1-based position equals the stored
                // occurrence, so an occurrence outside 1 to 5 leaves all of them unselected.
                occurrenceViews[i].setSelected(mHoliday.occurrence == i+1);
            }

            //Update the selected day of the week.
            for (int i = 0; i < dayOfWeekViews.length; i++) {
                dayOfWeekViews[i].setSelected(mHoliday.dayOfWeek == i);
            }
        }
        else {
            basicCont.setVisibility(View.VISIBLE);
            advancedCont.setVisibility(View.GONE);

            startDate.setText(mHoliday.startDateString());
            endDate.setText(mHoliday.endDateString());

        }


    }

    public void setHoliday(UTHoliday holiday) {
        mOriginalHoliday = holiday;
        // Round-tripping through the holiday string yields a separate object, so edits never
        // change mOriginalHoliday, whose string must still match the stored entry.
        mHoliday = UTHoliday.parseHolidayString(holiday.generateHolidayString());
        mIsNewHoliday = false;
    }

    private void toggleHolidayComplexity() {
        mHoliday.isComplex = !mHoliday.isComplex;
    }

    public void updateComplexityMenuItemText() {
        if (mMenu != null) {
            // The title names the mode to switch to: while complex it offers basic, otherwise
            // advanced.
            mMenu.findItem(R.id.menu_item_complexity_toggle).setTitle(getString(mHoliday.isComplex ? R.string.holiday_basic : R.string.holiday_advanced));
        }
    }

    private class OccurrenceClick implements View.OnClickListener {
        private int mValue;

        public OccurrenceClick(int value) {
            mValue = value;
        }

        @Override
        public void onClick(View v) {

            // The stored value comes from this listener's mValue, and the loop selects the tapped
            // button while deselecting all the others.
            for (TabButton visitor : occurrenceViews) {
                if (v.equals(visitor)) {
                    mHoliday.occurrence = mValue;
                }
                visitor.setSelected(v.equals(visitor));
            }
        }
    }

    private class DayOfWeekClick implements View.OnClickListener {
        private int mValue;

        public DayOfWeekClick(int value) {
            mValue = value;
        }

        @Override
        public void onClick(View v) {

            for (TabButton visitor : dayOfWeekViews) {
                if (v.equals(visitor)) {
                    mHoliday.dayOfWeek = mValue;
                }
                visitor.setSelected(v.equals(visitor));
            }
        }
    }

    private class OnMonthChangeListener implements WheelPicker.OnValueChangeListener {

        @Override
        public void onValueChanged(WheelPicker picker, String oldVal, String newVal, int newIndex) {
            // When the month changes, the day list is rebuilt for that month and the day is
            // clamped; for example, day 31 (index 30) moved to a 30-day month gives maxDays 30 <
            // 31, so index 29, day 30, is chosen.
            int dayIndex = dialogDayPicker.getValueIndex();
            int maxDays = UTHoliday.numberOfDaysForMonth(dialogMonthPicker.getValueIndex()+1);
            initDayPickerValues(dialogMonthPicker.getValueIndex()+1); //Month is 1 indexed
            if (maxDays < (dayIndex+1)) { //Days are also 1 indexed
                dialogDayPicker.setValueIndex(maxDays-1, false, true);
            }
            else {
                dialogDayPicker.setValueIndex(dayIndex, false, false);
            }
        }
    }

    private class DateButtonClick implements View.OnClickListener {
        int mType;
        public DateButtonClick(int type) {
            mType = type;
        }
        @Override
        public void onClick(View v) {
            createDateDialog(mType);
        }

        private void createDateDialog(int type) {

            // Each click inflates a fresh dialog and rebinds the shared picker fields to it.
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.holiday_dialog, null);
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setView(dialogView)
                    .setPositiveButton(R.string.done, new DateDialogDoneListener(type))
                    .create();

            dialogMonthPicker = (WheelPicker) dialogView.findViewById(R.id.month_picker);
            dialogMonthPicker.setList(Arrays.asList(UTHoliday.months()));
            dialogDayPicker = (WheelPicker) dialogView.findViewById(R.id.day_picker);
            if (type == DIALOG_TYPE_START_DATE) {  //Start date dialog
                setupStartDateDialog();
            }
            else if (type == DIALOG_TYPE_END_DATE) {  //End date dialog
                setupEndDateDialog();
            }
            else if (type == DIALOG_TYPE_MONTH) {  //Month dialog
                setupMonthDialog();
            }
            dialog.show();
        }

        private void setupStartDateDialog() {

            initDayPickerValues(mHoliday.startMonth);
            // months() is 0-indexed, so a startMonth of 1 selects the first entry.
            dialogMonthPicker.setValue(UTHoliday.months()[mHoliday.startMonth - 1], false, false);  //Month is 1 indexed
            dialogMonthPicker.setTextAlignment(Paint.Align.RIGHT);
            dialogMonthPicker.setOnValueChangeListener(new OnMonthChangeListener());
            // The day picker holds the strings "1" to "n", so the day number is converted to text
            // to select it.
            dialogDayPicker.setValue(mHoliday.startDay + "", false, false);  //Day is 1 indexed
            setDayPickerVisible(true);
        }

        private void setupEndDateDialog() {

            initDayPickerValues(mHoliday.endMonth);
            dialogMonthPicker.setValue(UTHoliday.months()[mHoliday.endMonth - 1], false, false);  //Month is 1 indexed
            dialogMonthPicker.setTextAlignment(Paint.Align.RIGHT);
            dialogMonthPicker.setOnValueChangeListener(new OnMonthChangeListener());
            dialogDayPicker.setValue(mHoliday.endDay + "", false, false);  //Day is 1 indexed
            setDayPickerVisible(true);
        }

        private void setupMonthDialog() {
            setDayPickerVisible(false);
            // The month dialog has no day picker and no month-change listener, because only the
            // month is edited here.
            dialogMonthPicker.setValue(UTHoliday.months()[mHoliday.startMonth - 1], false, false);  //Month is 1 indexed
        }

        private void setDayPickerVisible(boolean visible) {
            dialogDayPicker.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void initDayPickerValues(int month) {

        ArrayList<String> days = new ArrayList<>();
        // Index i of the list holds the text of day i+1, which lets the Done listeners convert an
        // index back to a day by adding 1.
        for (int i = 1; i <= UTHoliday.numberOfDaysForMonth(month); i++) {
            days.add(i+"");
        }
        dialogDayPicker.setList(days);
    }

    private class DateDialogDoneListener implements DialogInterface.OnClickListener {
        int mType;
        public DateDialogDoneListener(int type) {
            mType = type;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (mType == DIALOG_TYPE_START_DATE) {
                // Picker indexes are 0-based, so index 0 of each picker becomes month 1 and day 1.
                mHoliday.setStartDate(dialogMonthPicker.getValueIndex()+1, dialogDayPicker.getValueIndex()+1);
                //Month and days here are 1 indexed
            }
            else if (mType == DIALOG_TYPE_END_DATE) {
                mHoliday.setEndDate(dialogMonthPicker.getValueIndex()+1, dialogDayPicker.getValueIndex()+1);
                //Month and days here are 1 indexed
            }
            else if (mType == DIALOG_TYPE_MONTH) {
                // Only the month comes from the picker; the existing startDay is kept.
                mHoliday.setStartDate(dialogMonthPicker.getValueIndex()+1, mHoliday.startDay);
                //Month here is 1 indexed
            }
            updatePresentation();
        }
    }

    private class DurationButtonClick implements View.OnClickListener {
        public DurationButtonClick() {
        }
        @Override
        public void onClick(View v) {
            createDurationDialog();
        }

        private void createDurationDialog() {

            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.holiday_dialog, null);
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setView(dialogView)
                    .setPositiveButton(R.string.done, new DurationDialogDoneListener())
                    .create();

            dialogDayPicker = (WheelPicker) dialogView.findViewById(R.id.day_picker);
            // The date dialog layout is reused here, with the month picker hidden and the days
            // label shown.
            dialogView.findViewById(R.id.month_picker).setVisibility(View.GONE);
            dialogView.findViewById(R.id.days_text).setVisibility(View.VISIBLE);
            ArrayList<String> days = new ArrayList<>();
            // Values run from 1 to 366, so a picker index plus 1 equals the duration in days.
            for (int i = 1; i <= 366; i++) {
                days.add(i+"");
            }
            dialogDayPicker.setList(days);
            dialogDayPicker.setValue(mHoliday.duration + "");
            dialog.show();
        }
    }

    private class DurationDialogDoneListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // This uses the same index-plus-one conversion; for example, index 6 gives a duration
            // of 7 days.
            mHoliday.setDuration(dialogDayPicker.getValueIndex()+1);
            updatePresentation();
        }
    }
}
