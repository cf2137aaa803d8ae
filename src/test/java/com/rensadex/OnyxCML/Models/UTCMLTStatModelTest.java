/*
 * Checks how UTCMLTStatModel turns the thermostat's raw schedule properties into setpoints,
 * occupancy flags and per-day period lists. A last check covers the base UTTStatModel, which keeps
 * setpoints per day instead. Each property is an AylaProperty with a mock value. schedule writes
 * one value to all seven per-day fields through reflection. week gives every day the same start
 * times, one shared set of setpoints and the occupancy map, and single tests then overwrite
 * fields.
 */
package com.rensadex.OnyxCML.Models;

import com.mitenia.aylasdk.AylaProperty;
import com.rensadex.Onyx.ProgramPeriodData;
import com.rensadex.Onyx.UTTStatModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The schedule as the thermostat keeps it: period start times (Sch1DnTm1/Tm2), occupied periods
 * (OccSch1, a nibble per day), the occupied/unoccupied setpoints (OccStpts) and the running ones
 * (SchStpts).
 */
@RunWith(RobolectricTestRunner.class)
public class UTCMLTStatModelTest {
    private final UTCMLTStatModel model = new UTCMLTStatModel(RuntimeEnvironment.getApplication());

    private static AylaProperty value(Object v) {
        AylaProperty property = new AylaProperty();
        property.setMockValue(v);
        return property;
    }

    private static void schedule(UTTStatModel model, String suffix, int value) throws Exception {
        for (int day = 1; day <= 7; day++) {
            // getField finds only public fields, inherited ones included, so the schedule fields
            // must be public. Their names are Sch1D, the day number 1 to 7, then the suffix.
            UTTStatModel.class.getField("Sch1D" + day + suffix).set(model, value(value));
        }
    }

    @Before
    public void week() throws Exception {
        schedule(model, "Tm1", 0x06000800); // 6:00 AM, 8:00 AM
        schedule(model, "Tm2", 0x11001600); // 5:00 PM, 10:00 PM
        model.OccStpts = value(0x553E4B46); // unoccupied cool 85, heat 62; occupied cool 75, heat 70
        model.OccSch1 = value(0x0E6666E0);  // Sunday none, Monday 2-4, Tuesday-Friday 2-3, Saturday 2-4
    }

    @Test
    public void occStptsUnpacksFourSetpointsAndFallsBackWhileUnset() {
        // Unset OccStpts makes unoccupied cool fall back to 82 instead of 85. The other three
        // fallbacks equal the week's values, so only this one shows the fallback was taken.
        assertEquals(85, model.unoccupiedCoolSetpoint());
        assertEquals(62, model.unoccupiedHeatSetpoint());
        assertEquals(75, model.occupiedCoolSetpoint());
        assertEquals(70, model.occupiedHeatSetpoint());
        model.OccStpts = value(null);
        assertEquals(82, model.unoccupiedCoolSetpoint());
        assertEquals(62, model.unoccupiedHeatSetpoint());
        assertEquals(75, model.occupiedCoolSetpoint());
        assertEquals(70, model.occupiedHeatSetpoint());
    }

    @Test
    public void occSch1HoldsOneBitPerPeriodInEachDaysNibble() {
        // Day d uses nibble d - 1 from the low end and period p uses its bit p - 1. Day 1's nibble
        // is 0, so no period of it is occupied.
        for (int period = 1; period <= 4; period++) {
            assertFalse(model.getDayPeriodOccupied(1, period));
        }
        // Monday's nibble is 0xE = 1110, so periods 2 to 4 are set and period 1 is not. Tuesday's
        // 0x6 = 0110 stops at period 3.
        assertFalse(model.getDayPeriodOccupied(2, 1));
        assertTrue(model.getDayPeriodOccupied(2, 2));
        assertTrue(model.getDayPeriodOccupied(2, 4));
        assertTrue(model.getDayPeriodOccupied(3, 3));
        assertFalse(model.getDayPeriodOccupied(3, 4));
        assertTrue(model.getDayPeriodOccupied(7, 4));
        assertFalse(model.getDayPeriodOccupied(7, 1));
    }

    @Test
    public void periodSetpointsAreTheOccupiedOrUnoccupiedOnes() {
        // Monday period 1 is unoccupied and gets 62/85; period 4 is occupied and gets 70/75.
        assertEquals(62, model.getDayPeriodHeatTemp(2, 1));
        assertEquals(85, model.getDayPeriodCoolTemp(2, 1));
        assertEquals(70, model.getDayPeriodHeatTemp(2, 4));
        assertEquals(75, model.getDayPeriodCoolTemp(2, 4));
    }

    @Test
    public void schStptsMatchesTheOccupiedSetpointsWithHeatInTheHighByte() {
        // Heat 70 in the high byte and cool 75 in the low byte match the occupied pair. The
        // swapped bytes, or cool 76 (0x4C), do not match.
        model.SchStpts = value(0x464B);
        assertTrue(model.isProgramOccupied());
        model.SchStpts = value(0x4B46);
        assertFalse(model.isProgramOccupied());
        model.SchStpts = value(0x464C);
        assertFalse(model.isProgramOccupied());
    }

    @Test
    public void getDayDecodesStartTimesAfterAMidnightColumnFromThePreviousDay() throws Exception {
        // The hour and minute bytes 0x07 and 0x1E make Monday's first start 7:30; the second start
        // stays 8:00.
        UTTStatModel.class.getField("Sch1D2Tm1").set(model, value(0x071E0800));
        // With true, the list begins with a midnight column, period 0 at 0:00, carrying the
        // setpoints of the previous day's period 4.
        List<ProgramPeriodData> monday = model.getDay(2, true);
        assertEquals(5, monday.size());
        assertPeriod(monday.get(0), 0, 0, 0, 62, 85); // Sunday's period 4 is unoccupied
        assertPeriod(monday.get(1), 1, 7, 30, 62, 85);
        assertPeriod(monday.get(2), 2, 8, 0, 70, 75);
        assertPeriod(monday.get(3), 3, 17, 0, 70, 75);
        assertPeriod(monday.get(4), 4, 22, 0, 70, 75);

        // Day 1 wraps to day 7 for its midnight setpoints.
        assertPeriod(model.getDay(1, true).get(0), 0, 0, 0, 70, 75); // Saturday's period 4 is occupied
        // false drops the midnight column, leaving four periods that start with period 1.
        List<ProgramPeriodData> noMidnight = model.getDay(2, false);
        assertEquals(4, noMidnight.size());
        assertPeriod(noMidnight.get(0), 1, 7, 30, 62, 85);
    }

    @Test
    public void baseModelReadsPeriodSetpointsFromTheDayBytesPeriodOneLowest() throws Exception {
        // The base model reads per-day Ht and Cl bytes, with period 1 in the lowest byte. Ht
        // 0x483E4441 gives 65, 68, 62 and 72 for periods 1 to 4; Cl 0x4B574E55 gives 85, 78, 87
        // and 75. Midnight takes period 4's 72/75.
        UTTStatModel base = new UTTStatModel(RuntimeEnvironment.getApplication());
        schedule(base, "Tm1", 0x06000800);
        schedule(base, "Tm2", 0x11001600);
        schedule(base, "Ht", 0x483E4441);
        schedule(base, "Cl", 0x4B574E55);
        List<ProgramPeriodData> day = base.getDay(3, true);
        assertPeriod(day.get(0), 0, 0, 0, 72, 75);
        assertPeriod(day.get(1), 1, 6, 0, 65, 85);
        assertPeriod(day.get(2), 2, 8, 0, 68, 78);
        assertPeriod(day.get(3), 3, 17, 0, 62, 87);
    }

    /**
     * Each message names the field that differs, so a failure points at the wrong part of the
     * period.
     */
    private static void assertPeriod(ProgramPeriodData data, int period, int hour, int minute, int heat, int cool) {
        assertEquals("period", period, data.period);
        assertEquals("hour", hour, data.hourSetpoint);
        assertEquals("minute", minute, data.minuteSetpoint);
        assertEquals("heat", heat, data.heatSetpoint);
        assertEquals("cool", cool, data.coolSetpoint);
    }
}
