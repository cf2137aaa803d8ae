/*
 * Drives a ProgramDay view under Robolectric with the same five-period day in every test, reading
 * its child views by position. monday sets the temperature ranges, five periods, and two
 * listeners. One listener logs each button tap as type@period and the other logs each column tap
 * as "column n", both into taps. show chooses the unit and whether buttons react before loading
 * the data. Tests then compare the logged order or the button captions.
 */
package com.rensadex.Onyx;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The program day view: a midnight column and four periods, each a time, a heat and a cool
 * button (3 children per column when there are no top labels).
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramDayTest {
    private final ProgramDay day = new ProgramDay(RuntimeEnvironment.getApplication());
    private final List<String> taps = new ArrayList<>();

    @Before
    public void monday() {
        day.setTempRanges(88, 50, 90, 52);
        day.setPeriodAmount(5);
        // The logged type is 0, 1 or 2 for a column's time, heat and cool button, as the tap order
        // in the first test shows.
        day.setOnProgramButtonClickListener((v, type, data) -> taps.add(type + "@" + data.period));
        day.setOnPeriodClickListener(period -> taps.add("column " + period));
    }

    private void show(boolean celsius, boolean displayOnly) {
        day.setCelsiusEnabled(celsius);
        day.setDisableButtonListeners(displayOnly);
        day.setPeriodData(2, new ArrayList<>(Arrays.asList(
                new ProgramPeriodData(2, 0, 62, 85, 0, 0),
                new ProgramPeriodData(2, 1, 62, 85, 6, 0),
                new ProgramPeriodData(2, 2, 70, 75, 12, 15),
                new ProgramPeriodData(2, 3, 70, 75, 17, 30),
                new ProgramPeriodData(2, 4, 62, 85, 23, 45))));
    }

    private String text(int column, int button) {
        // Each column owns three consecutive children, so text(4, 0) is child 12, the time button
        // of the fifth column.
        return ((TextView) day.getChildAt(column * 3 + button)).getText().toString();
    }

    private void tapAll() {
        for (int i = 0; i < day.getChildCount(); i++) {
            // Every child is clicked in child order, including the three in the midnight column.
            day.getChildAt(i).performClick();
        }
    }

    @Test
    public void buttonsShowTwelveHourTimesAndTheMidnightColumnIsNotEditable() {
        show(false, false);
        assertEquals("12:00 AM", text(0, 0));
        assertEquals("6:00 AM", text(1, 0));
        assertEquals("12:15 PM", text(2, 0));
        assertEquals("11:45 PM", text(4, 0));
        assertEquals("70°", text(3, 1));
        assertEquals("75°", text(3, 2));
        tapAll();
        // No entry has period 0: the midnight column's buttons are clicked but report nothing,
        // while columns 1 to 4 each report time, heat and cool.
        assertEquals(Arrays.asList("0@1", "1@1", "2@1", "0@2", "1@2", "2@2", "0@3", "1@3", "2@3",
                "0@4", "1@4", "2@4"), taps);
    }

    @Test
    public void displayOnlyButtonsReportNoTaps() {
        show(false, true);
        tapAll();
        assertTrue(taps.isEmpty());
    }

    @Test
    public void celsiusButtonsShowTheConvertedSetpoints() {
        show(true, false);
        // 70 °F is 21.11 °C, shown as 21.1. 75 °F is 23.89 °C, shown as 23.8 rather than 23.9, so
        // the second decimal is dropped, not rounded.
        assertEquals("21.1°", text(3, 1));
        assertEquals("23.8°", text(3, 2));
    }

    @Test
    public void aTapOnTheViewReportsTheColumnUnderIt() {
        show(false, false);
        // The view is measured and laid out at 500 by 400 so that the touch x positions map to
        // columns; before layout the view has no width.
        day.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        day.layout(0, 0, 500, 400);
        long t = SystemClock.uptimeMillis();
        // Each down and up pair is one tap. x = 450 falls under column 4 and x = 120 under column
        // 1, and they are reported in that order.
        day.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 450, 5, 0));
        day.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 450, 5, 0));
        day.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_DOWN, 120, 5, 0));
        day.onTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, 120, 5, 0));
        assertEquals(Arrays.asList("column 4", "column 1"), taps);
    }
}
