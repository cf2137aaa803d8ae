/*
 * Checks how UTHoliday parses holiday strings and writes them back, and how its date setters keep
 * start, end and duration in step. A simple holiday is a two-digit month, a two-digit day and an
 * optional duration digit. A string that starts with X is complex: month, occurrence, day of week
 * and duration.
 */
package com.rensadex.OnyxCML.Models;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The holiday strings that the holiday screens read from and write to the thermostat. */
public class UTHolidayTest {

    @Test
    public void simpleHolidayParsesAndWritesBack() {
        // 12243 splits as month 12, day 24 and duration 3; the duration counts the start day, so
        // the end is 24 + 3 - 1 = 26.
        UTHoliday h = UTHoliday.parseHolidayString("12243");
        assertFalse(h.isComplex);
        assertEquals(12, h.startMonth);
        assertEquals(24, h.startDay);
        assertEquals(3, h.duration);
        assertEquals(26, h.endDay);
        assertEquals("December 24 - December 26", h.getDescription());
        assertEquals("12243", h.generateHolidayString());
    }

    @Test
    public void missingDurationMeansOneDay() {
        // Without the fifth digit the duration is 1, and writing back adds it, so 0704 becomes
        // 07041.
        UTHoliday h = UTHoliday.parseHolidayString("0704");
        assertEquals(1, h.duration);
        assertEquals("July 4", h.getDescription());
        assertEquals("07041", h.generateHolidayString());
    }

    @Test
    public void complexHolidayParsesAndWritesBack() {
        // X11442 reads as month 11, occurrence 4, day of week 4 and duration 2.
        UTHoliday h = UTHoliday.parseHolidayString("X11442");
        assertTrue(h.isComplex);
        assertEquals(11, h.startMonth);
        assertEquals(4, h.occurrence);
        assertEquals(4, h.dayOfWeek);
        assertEquals(2, h.duration);
        assertEquals("X11442", h.generateHolidayString());
    }

    @Test
    public void tooShortStringsGiveNothing() {
        // Each string is one character short of the four-digit simple form or the five-character
        // complex form, so both give null.
        assertNull(UTHoliday.parseHolidayString("122"));
        assertNull(UTHoliday.parseHolidayString("X112"));
    }

    @Test
    public void datesKeepTheEndAfterTheStartAndSetTheDuration() {
        UTHoliday h = UTHoliday.parseHolidayString("0310");
        // An end of March 12 from a March 10 start gives duration 3. Setting the start to April 2,
        // past the end, moves the end onto it with duration 1. An end of January 5 before the
        // start then drags the start back to it.
        h.setEndDate(3, 12);
        assertEquals(3, h.duration);
        h.setStartDate(4, 2);
        assertEquals(4, h.endMonth);
        assertEquals(2, h.endDay);
        assertEquals(1, h.duration);
        h.setEndDate(1, 5);
        assertEquals(1, h.startMonth);
        assertEquals(5, h.startDay);
    }

    @Test
    public void durationCarriesTheEndIntoTheNextYear() {
        UTHoliday h = UTHoliday.parseHolidayString("1231");
        // December 31 plus three days covers December 31, January 1 and January 2, so the end
        // moves to month 1 of the next year.
        h.setDuration(3);
        assertEquals(1, h.endMonth);
        assertEquals(2, h.endDay);
    }
}
