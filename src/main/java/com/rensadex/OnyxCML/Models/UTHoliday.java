/*
 * Holds one holiday rule, either a fixed start date or a month, nth-occurrence and weekday rule,
 * plus a duration in days, and converts it to and from a compact digit string. parseHolidayString
 * fills the fields and derives the end date, and generateHolidayString writes them back in the
 * same layout. The setters keep start, end and duration consistent: changing a date recomputes the
 * duration, changing the duration recomputes the end date, both by Calendar arithmetic in the
 * current year. The display helpers index fixed English month, occurrence and weekday arrays.
 */
package com.rensadex.OnyxCML.Models;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * Contains structures for properties in the holidays
 * structure and methods for accessing and changing
 * values.
 */

public class UTHoliday implements Serializable {
    /**
     * Set only by parseHolidayString; the setters leave it as it was, so generateHolidayString
     * gives the current form.
     */
    public String holidayString;
    public boolean isComplex = false;
    public int startMonth = 1;
    public int endMonth = 1;
    public int startDay = 1;
    public int endDay = 1;
    /**
     * occurrence is 1-based into occurences(), where 5 is Last; dayOfWeek is 0-based into days(),
     * where 0 is Sunday.
     */
    public int occurrence = 1;
    public int duration = 1;
    public int dayOfWeek = 0;

    public static String[] months() {
        return new String[] {
                "January", "February", "March", "April", "May", "June",
                "July", "August", "September", "October", "November", "December"
        };
    }

    private static String[] occurences() {
        return new String[] {
                "1st", "2nd", "3rd", "4th", "Last"
        };
    }

    public static String []days() {
        return new String[] {
                "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
        };
    }

    public static int numberOfDaysForMonth(int month) {
        // Indexed by month - 1, so month must be 1 to 12.
        int[] lut = new int[] {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        return lut[month - 1];
    }

    /**
     * Complex strings are X, a two-digit month, a one-digit occurrence and a one-digit weekday,
     * then the duration; simple strings are a two-digit month and day, then the duration. "12253"
     * gives December 25 for 3 days, ending December 27, and "X11453" gives the 4th Friday of
     * November for 3 days. Too-short input returns null; a non-digit field makes parseInt throw
     * NumberFormatException.
     */
    public static UTHoliday parseHolidayString(String holidayString) {
        UTHoliday holiday = new UTHoliday();
        holiday.holidayString = holidayString;

        String remainder;
        if (holidayString.charAt(0) == 'X') { // Complex holiday
            if (holidayString.length() < 5) {
                return null;
            }
            holiday.isComplex = true;
            holiday.startMonth = Integer.parseInt(holidayString.substring(1, 3));
            holiday.occurrence = Integer.parseInt((holidayString.substring(3, 4)));
            holiday.dayOfWeek = Integer.parseInt((holidayString.substring(4, 5)));
            remainder = holidayString.substring(5);
        } else {
            if (holidayString.length() < 4) {
                return null;
            }
            holiday.isComplex = false;
            holiday.startMonth = Integer.parseInt(holidayString.substring(0, 2));
            holiday.startDay = Integer.parseInt(holidayString.substring(2, 4));
            remainder = holidayString.substring(4);
        }
        // the remainder of the string is the duration (if any)
        if (remainder.length() != 0) {
            holiday.duration = Integer.parseInt(remainder);
        } else {
            holiday.duration = 1;
        }
        // Runs last because it derives the end date from the start month, start day and duration
        // set above.
        holiday.updateEndDateWithStartDateAndDuration();
        return holiday;
    }

    public String getDescription() {
        // Complex rules read like "November - 4th Friday for 3 days" and simple ones like
        // "December 25 - December 27", with the range or day count added only when duration
        // exceeds 1.
        if (isComplex) {
            String s = String.format(Locale.getDefault(), "%s - %s %s",months()[startMonth - 1],
                    occurences()[occurrence - 1],
                    days()[dayOfWeek]);
            StringBuilder sb = new StringBuilder(s);
            if (duration > 1) {
                s = String.format(Locale.getDefault(), " for %d days", duration);
                sb.append(s);
            }
            return sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            String s = String.format(Locale.getDefault(), "%s %d", months()[startMonth - 1], startDay);
            sb.append(s);
            if (duration > 1) {
                s = String.format(Locale.getDefault(), " - %s %d", months()[endMonth - 1], endDay);
                sb.append(s);
            }
            return sb.toString();
        }
    }

    public void setStartDate(int month, int day) {
        startMonth = month;
        startDay = day;
        // Keep the end date from falling before the start date
        if (endMonth < startMonth) {
            endMonth = startMonth;
            endDay = startDay;
        } else if ((endMonth == startMonth) && (endDay < startDay)){
            endDay = startDay;
        }
        // Recomputing after the clamp means moving the start past the end yields duration 1: start
        // January 5 with end January 3 sets the end to January 5.
        updateDurationFromStartAndEndDate();
    }
    public void setEndDate(int month, int day) {
        endMonth = month;
        endDay = day;
        // Mirrors setStartDate: an end before the start pulls the start back to the end.
        if (endMonth < startMonth) {
            startMonth = endMonth;
            startDay = endDay;
        } else if ((endMonth == startMonth) && (endDay < startDay)){
            startDay = endDay;
        }
        updateDurationFromStartAndEndDate();
    }
    public void setDuration(int value) {
        duration = value;
        updateEndDateWithStartDateAndDuration();
    }

    /**
     * Month and day are zero-padded to two digits, but duration is written unpadded because the
     * parser takes every remaining character as the duration; December 25 for 3 days becomes
     * "12253".
     */
    public String generateHolidayString() {
        StringBuilder sb = new StringBuilder();
        if (isComplex) {
            sb.append("X");
            sb.append(startMonth < 10 ? "0" + startMonth : "" + startMonth);
            sb.append(occurrence);
            sb.append(dayOfWeek);
            sb.append(duration);
        } else {
            sb.append(startMonth < 10 ? "0" + startMonth : "" + startMonth);
            sb.append(startDay < 10 ? "0" + startDay : "" + startDay);
            sb.append(duration);
        }
        return sb.toString();
    }


    public String startMonthString() {
        return months()[startMonth - 1];
    }
    public String endMonthString() {
        return months()[endMonth - 1];
    }
    public String startDateString() {
        StringBuilder sb = new StringBuilder();
        sb.append(startMonthString()).append(" ").append(startDay);
        return sb.toString();
    }
    public String endDateString() {
        StringBuilder sb = new StringBuilder();
        sb.append(endMonthString()).append(" ").append(endDay);
        return sb.toString();
    }
    public String durationString() {
        if (duration > 1) {
            return duration + " days";
        }
        return duration + " day";
    }

    private void updateDurationFromStartAndEndDate() {
        // Create calendar objects with start and end dates set
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based, hence startMonth - 1; both dates are placed in the current
        // year.
        calendar.set(year, startMonth - 1, startDay, 0,0,0);
        long start = calendar.getTimeInMillis();
        calendar = Calendar.getInstance();
        calendar.set(year, endMonth - 1, endDay, 0,0,0);
        // The + 1 below counts both ends inclusively: March 1 to March 3 are 2 days apart, giving
        // duration 3.
        long end = calendar.getTimeInMillis();
        // get millisec in 1 day
        final int MILLIS_PER_SECOND = 1000;
        final int SEC_PER_MINUTE = 60;
        final int MIN_PER_HOUR = 60;
        final int HOURS_PER_DAY = 24;
        // round so that a 23 hour day at a daylight saving change still counts as a whole day
        duration = (int) Math.round((end - start)
                / (double) (MILLIS_PER_SECOND * SEC_PER_MINUTE * MIN_PER_HOUR * HOURS_PER_DAY)) + 1;
    }

    private void updateEndDateWithStartDateAndDuration() {
        // Get calendar object set to start date
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.set(year, startMonth - 1, startDay, 0,0,0);

        // Add the duration to the calendar
        if (duration > 1) {
            // Duration 1 leaves the end equal to the start; otherwise Calendar.add rolls across
            // month ends, so December 30 plus 2 days gives month 1, day 1.
            calendar.add(Calendar.DAY_OF_MONTH, duration - 1);
        }
        // set the end date attributes
        endMonth = calendar.get(Calendar.MONTH) + 1;
        endDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

}
