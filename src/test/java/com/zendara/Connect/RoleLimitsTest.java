/*
 * Compares, screen by screen, whether an owned thermostat and an occupant's shared one accept
 * edits. controls() opens a device by name, visits pager pages and Settings sub-screens in a fixed
 * order, and records one boolean per screen in insertion order. all() builds the expected map with
 * the same keys in the same order, so assertEquals compares matching maps.
 */
package com.zendara.Connect;

import android.view.ViewGroup;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** An occupant's shared thermostat refuses on every screen the changes an owner's takes. */
public class RoleLimitsTest extends AppDriver {

    /** Opens the thermostat and notes, screen by screen, whether its controls take a change. */
    private Map<String, Boolean> controls(String name, String dsn) {
        Map<String, Boolean> take = new LinkedHashMap<>();
        openDevice(name);
        // Each control is read on its own pager page; page 0 holds the buttons that open the
        // sub-screens visited below.
        page(4);
        take.put("mode", tappable(R.id.mode_off_button));
        page(3);
        take.put("setpoint", view(R.id.heat_setpoint).isEnabled() && view(R.id.setpoint_schedule_button).isEnabled());
        page(1);
        take.put("fan", tappable(R.id.fan_mode_button));
        page(0);
        tap(R.id.setpoints_button);
        ViewGroup setpoints = view(R.id.default_setpoints_view);
        // Only the last child is checked; it counts as taking a change if it has a click listener.
        take.put("default setpoints", setpoints.getChildAt(setpoints.getChildCount() - 1).hasOnClickListeners());
        back();
        tap(R.id.program_button);
        take.put("schedule", menuItem(R.id.menu_item_copy).isEnabled());
        back();
        tap(R.id.holiday_button);
        take.put("holidays", menuItem(R.id.menu_item_add_holiday).isEnabled());
        back();
        tap(R.id.service_button);
        take.put("service", menuItem(R.id.menu_item_edit).isEnabled());
        back();
        tap(R.id.settings_button);
        take.put("settings", menuItem(R.id.menu_item_done).isEnabled() && view(R.id.item_text).isEnabled());
        back();
        tap(R.id.alerts_button);
        openAlert(0);
        click(R.id.alert_detail_acknowledge_button);
        // An acknowledgement that is accepted moves SysEventAck away from the timestamp compared
        // here; an unchanged value means it was refused.
        take.put("alert acknowledge", !"2026-01-01T00:00:00Z".equals(device(dsn).getProperty("SysEventAck").getValue()));
        back();
        back();
        // Three backs leave the alert detail, the alert list and the device, so a second
        // controls() call starts where the first did.
        back();
        return take;
    }

    private static Map<String, Boolean> all(boolean value) {
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (String screen : new String[]{"mode", "setpoint", "fan", "default setpoints", "schedule", "holidays",
                "service", "settings", "alert acknowledge"}) {
            map.put(screen, value);
        }
        return map;
    }

    @Test
    public void occupantScreensRefuseWhatOwnerScreensTake() {
        startSignedIn();
        assertEquals(all(true), controls("Living Room", LIVING_ROOM));
        assertEquals(all(false), controls("Apartment 2B", "AC000W000000203"));
    }
}
