/*
 * Holds one schedule period's day, period index, heat and cool setpoints and start time, with
 * helpers that render the 24-hour start time as 12-hour clock text.
 */
package com.rensadex.Onyx;

public class ProgramPeriodData {
    public int day, period;
    public int heatSetpoint, coolSetpoint;

    public int hourSetpoint, minuteSetpoint;
    public ProgramPeriodData(int _day, int _period, int _heatSetpoint, int _coolSetpoint, int _hourSetpoint, int _minuteSetpoint) {
        day = _day;
        period = _period;
        heatSetpoint = _heatSetpoint;
        coolSetpoint = _coolSetpoint;
        hourSetpoint = _hourSetpoint;
        minuteSetpoint = _minuteSetpoint;
    }
    public String getStringHour() {
        // Both 0 and 24 show as "12"; 13 becomes "1" via % 12, and 12 itself stays "12".
        if (hourSetpoint == 0 || hourSetpoint == 24) {
            return "12";
        } else if (hourSetpoint > 12) {
            return "" + hourSetpoint % 12;
        } else {
            return "" + hourSetpoint;
        }
    }

    public String getStringMinute() {
        // Only zero is padded; e.g. 30 returns "30".
        if (minuteSetpoint == 0) {
            return "00";
        } else {
            return "" + minuteSetpoint;
        }
    }

    public String getStringTimeOfDay() {
        // Hours 0 to 11 are AM; 12 and above, 24 included, are PM.
        if (hourSetpoint < 12) {
            return "AM";
        } else {
            return "PM";
        }
    }

}
