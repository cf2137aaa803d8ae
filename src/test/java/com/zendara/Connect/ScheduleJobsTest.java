package com.zendara.Connect;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mitenia.aylasdk.StubCloud;
import com.rensadex.Onyx.DeviceProgramDayFragment;
import com.rensadex.Onyx.WheelPicker;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * On the owned "Living Room": a day's schedule, the default occupied/unoccupied
 * setpoints and the programmable fan, each reached from the Settings page (pager page 0).
 */
public class ScheduleJobsTest extends AppDriver {
    @Test
    public void daySchedulePeriodTimeOccupancyAndCopy() {
        openMonday(); // Monday, day 2: periods 2 and 3 occupied (OccSch1 nibble 6)
        ViewGroup dayView = dayFragment(2).programDayView;

        // Period 1 starts at 7:30 AM instead of 6:00 AM (children: label, time, heat, cool per period)
        dayView.getChildAt(4 + 1).performClick();
        pick(R.id.hour_picker, "7");
        pick(R.id.minute_picker, "30");
        pick(R.id.time_of_day_picker, "AM");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0x071E0800, cloud("Sch1D2Tm1"));
        assertEquals(0x11001600, cloud("Sch1D2Tm2"));

        // Period 4 (from 10 PM) becomes occupied: a tap on its column's top
        tapColumn(dayFragment(2).programDayView, 4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0x6666E0, cloud("OccSch1"));

        // Copy Monday to Saturday (the list leaves Monday out: Saturday is its 6th entry)
        menu(R.id.menu_item_copy);
        ListView list = ((AlertDialog) dialog()).getListView();
        list.performItemClick(list.getChildAt(5), 5, 5);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0x071E0800, cloud("Sch1D7Tm1"));
        assertEquals(0x11001600, cloud("Sch1D7Tm2"));
        assertEquals(0xE6666E0, cloud("OccSch1"));
        assertEquals(0x06000800, cloud("Sch1D1Tm1"));
    }

    /** A day turned back to is drawn again from the thermostat's times. */
    @Test
    public void aDayTurnedBackToIsDrawnAgain() {
        ViewPager days = openMonday();
        ((TextView) dayFragment(2).programDayView.getChildAt(4 + 1)).setText("");
        days.setCurrentItem(2, false);
        idle();
        days.setCurrentItem(1, false);
        idle();
        assertEquals("6:00 AM", periodOneTime());
    }

    /** Opens the schedule and turns to Monday (pager page 1, day 2). */
    private ViewPager openMonday() {
        openFromSettings(R.id.program_button);
        ViewPager days = current().getView().findViewById(R.id.view_pager);
        days.setCurrentItem(1, false);
        idle();
        return days;
    }

    private String periodOneTime() {
        return ((TextView) dayFragment(2).programDayView.getChildAt(4 + 1)).getText().toString();
    }

    /** A tap at the top's right edge (past the last whole column width) asks about the last period. */
    @Test
    public void aTapAtTheRightEdgeSetsTheLastPeriod() {
        openMonday();
        View day = dayFragment(2).programDayView;
        tapAt(day, day.getWidth() - 0.5f);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0x6666E0, cloud("OccSch1"));
    }

    @Test
    public void defaultSetpointsKeepHeatAtItsMinimum() {
        StubCloud.deviceReports(LIVING_ROOM, "HtStptMin", 55); // posted: runs once the app has started
        openFromSettings(R.id.setpoints_button);
        ViewGroup setpoints = view(R.id.default_setpoints_view);

        // Occupied heat (children: label, heat, cool per column) from 70 up to 72
        setpoints.getChildAt(1).performClick();
        pick(R.id.temp_picker, "72");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(85 << 24 | 62 << 16 | 75 << 8 | 72, cloud("OccStpts"));

        // Unoccupied cool pushed down to 52: heat stops at its minimum 55, cool one deadband above
        ((ViewGroup) view(R.id.default_setpoints_view)).getChildAt(5).performClick();
        pick(R.id.temp_picker, "52");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(57 << 24 | 55 << 16 | 75 << 8 | 72, cloud("OccStpts"));
    }

    @Test
    public void aFailedSetpointWriteIsNotSentWithTheNextOne() {
        openFromSettings(R.id.setpoints_button);
        offline(true);
        ((ViewGroup) view(R.id.default_setpoints_view)).getChildAt(1).performClick();
        pick(R.id.temp_picker, "72");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0x553E4B46, cloud("OccStpts"));

        offline(false);
        ((ViewGroup) view(R.id.default_setpoints_view)).getChildAt(5).performClick();
        pick(R.id.temp_picker, "80");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(80 << 24 | 62 << 16 | 75 << 8 | 70, cloud("OccStpts"));
    }

    @Test
    public void programmableFanTogglesOccupiedAndUnoccupied() {
        openFromSettings(R.id.fan_button); // FanStg1 22: occupied ON, unoccupied AUTO
        tap(R.id.occupied_button);
        assertEquals(0x5, (Integer) cloud("FanStg1") & 0xF);
        tap(R.id.unoccupied_button);
        assertEquals(0x9, (Integer) cloud("FanStg1") & 0xF);
        assertEquals("AUTO", buttonText(R.id.occupied_button));
        assertEquals("ON", buttonText(R.id.unoccupied_button));
    }

    private DeviceProgramDayFragment dayFragment(int day) {
        for (Fragment f : current().getChildFragmentManager().getFragments()) {
            if (((DeviceProgramDayFragment) f).currentDay == day) {
                return (DeviceProgramDayFragment) f;
            }
        }
        throw new AssertionError("no page for day " + day);
    }

    private static void pick(int picker, String value) {
        ((WheelPicker) dialog().findViewById(picker)).setValue(value);
    }

    /** Taps the top of a period's column of a program day view. */
    private static void tapColumn(View day, int period) {
        tapAt(day, day.getWidth() / 5f * (period + 0.5f));
    }

    private static void tapAt(View day, float x) {
        long t = SystemClock.uptimeMillis();
        day.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 2, 0));
        day.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 2, 0));
        idle();
    }
}
