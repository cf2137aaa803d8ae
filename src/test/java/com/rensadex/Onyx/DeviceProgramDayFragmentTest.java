/*
 * Checks how DeviceProgramDayFragment.adjustPeriodTimes shifts the other start times of a
 * five-period day after one start is changed. Each test edits a period through move. move writes
 * the new hour and minute straight into the shared list, then calls the adjuster on a fresh
 * fragment with 0 and then with 1. times prints periods 1 to 4 as unpadded hour:minute text. JUnit
 * builds a new instance for each test, so every test starts from the same day, and later moves
 * within one test build on the earlier ones.
 */
package com.rensadex.Onyx;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The period time rules of a program day: at least 15 minutes apart, within the day. */
public class DeviceProgramDayFragmentTest {
    /**
     * The fifth and sixth constructor arguments are the start hour and minute, which move and
     * times read back through hourSetpoint and minuteSetpoint. Period 0 sits at 0:00.
     */
    private final ArrayList<ProgramPeriodData> day = new ArrayList<>(Arrays.asList(
            new ProgramPeriodData(2, 0, 62, 85, 0, 0),
            new ProgramPeriodData(2, 1, 62, 85, 6, 0),
            new ProgramPeriodData(2, 2, 70, 75, 8, 0),
            new ProgramPeriodData(2, 3, 70, 75, 17, 0),
            new ProgramPeriodData(2, 4, 62, 85, 22, 0)));

    /** Sets a period's start as the time dialog does and adjusts the others both ways. */
    private void move(int period, int hour, int minute) {
        day.get(period).hourSetpoint = hour;
        day.get(period).minuteSetpoint = minute;
        DeviceProgramDayFragment fragment = new DeviceProgramDayFragment();
        fragment.adjustPeriodTimes(day, 0, period);
        fragment.adjustPeriodTimes(day, 1, period);
    }

    private String times() {
        StringBuilder sb = new StringBuilder();
        // Starting at 1 leaves the midnight period out of the compared text.
        for (int p = 1; p < day.size(); p++) {
            sb.append(p > 1 ? " " : "").append(day.get(p).hourSetpoint).append(':').append(day.get(p).minuteSetpoint);
        }
        return sb.toString();
    }

    @Test
    public void aLaterStartPushesTheNextPeriodsOnByAQuarterHour() {
        // Period 2 lands on period 3's 17:00, so period 3 is pushed to 17:15, while period 4 at
        // 22:00 is far enough away to stay.
        move(2, 17, 0);
        assertEquals("6:0 17:0 17:15 22:0", times());
        // 21:45 now collides with both later periods, so period 3 goes to 22:00 and period 4 to
        // 22:15, each a quarter hour after the one before.
        move(2, 21, 45);
        assertEquals("6:0 21:45 22:0 22:15", times());
    }

    @Test
    public void anEarlierStartPushesTheEarlierPeriodsBack() {
        // 7:00 is before period 2's 8:00, so period 2 is pulled back to 6:45. Period 1 at 6:00 is
        // already 45 minutes earlier and keeps its time.
        move(3, 7, 0);
        assertEquals("6:0 6:45 7:0 22:0", times());
    }

    @Test
    public void theDayEndsKeepRoomForTheOtherPeriods() {
        // Midnight leaves no room before period 3, so periods 1 and 2 stop at 0:00 and 0:15 and
        // period 3 itself moves to 0:30.
        move(3, 0, 0);
        assertEquals("0:0 0:15 0:30 22:0", times());
        // 23:45 is the last start the day allows, so period 4 takes it and periods 3 and 2 step
        // back to 23:30 and 23:15.
        move(2, 23, 45);
        assertEquals("0:0 23:15 23:30 23:45", times());
    }
}
