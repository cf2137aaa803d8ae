/*
 * Checks that UTTempSetpoint packs heat and cool into one int. It also checks that moving one
 * setpoint drags the other to keep a 2-degree gap, that the limits stop that drag, and the
 * Fahrenheit to Celsius conversion. setpoints builds a fresh object from two separate values.
 */
package com.rensadex.Onyx;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The setpoint clamps and the deadband that the setpoint and default-setpoint screens rest on. */
public class UTTempSetpointTest {

    private static UTTempSetpoint setpoints(int heat, int cool) {
        return new UTTempSetpoint().initWithHeatAndCoolSetpoints(heat, cool);
    }

    @Test
    public void packsHeatHighAndCoolLow() {
        // The high byte 0x46 = 70 is heat and the low byte 0x4B = 75 is cool.
        UTTempSetpoint s = new UTTempSetpoint().initWithHeatAndCoolSetpoints(0x464B);
        assertEquals(70, s.heatSetpoint);
        assertEquals(75, s.coolSetpoint);
        assertEquals(0x464B, s.heatAndCoolSetpoints());
    }

    @Test
    public void heatPushesCoolUpByTheDeadband() {
        UTTempSetpoint s = setpoints(70, 75);
        // Heat 80 would pass cool 75, so cool goes to 80 + 2 = 82.
        s.setHeatSetpoint(80);
        assertEquals(80, s.heatSetpoint);
        assertEquals(82, s.coolSetpoint);
    }

    @Test
    public void heatAgainstTheCoolMaximumStopsBelowIt() {
        UTTempSetpoint s = setpoints(70, 75);
        // Cool may not pass 90 and must stay 2 above heat, so heat 99 is held at 88.
        s.setHeatSetpoint(99);
        assertEquals(88, s.heatSetpoint);
        assertEquals(90, s.coolSetpoint);
    }

    @Test
    public void coolPushesHeatDownByTheDeadband() {
        UTTempSetpoint s = setpoints(70, 75);
        s.setCoolSetpoint(60);
        assertEquals(60, s.coolSetpoint);
        assertEquals(58, s.heatSetpoint);
    }

    @Test
    public void coolAgainstTheHeatMinimumKeepsHeatAtItsMinimum() {
        UTTempSetpoint s = setpoints(55, 70);
        s.setHeatSetpointMin(54);
        // Cool 52 would push heat to 50, below the minimum of 54, so heat stops at 54 and cool is
        // raised back to 56.
        s.setCoolSetpoint(52);
        assertEquals(54, s.heatSetpoint);
        assertEquals(56, s.coolSetpoint);
    }

    @Test
    public void fahrenheitToCelsiusRoundsDown() {
        assertEquals(21.1f, UTTempSetpoint.fahrenheitToCelcius(70), 0.001f);
        assertEquals(0f, UTTempSetpoint.fahrenheitToCelcius(32), 0.001f);
    }
}
