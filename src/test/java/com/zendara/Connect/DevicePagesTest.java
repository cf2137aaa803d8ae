package com.zendara.Connect;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitenia.aylasdk.StubCloud;
import com.rensadex.Onyx.DeviceHumidityFragment;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Models.UTCMLTStatDemoModel;
import com.zendara.Connect.OnyxCML.Controllers.DeviceRoot.CCDeviceRootFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceRoot.CCDeviceSetpointFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A thermostat's pages (home, connection status, setpoints, mode, fan,
 * humidity), on the owned "Living Room" opened from the grouped list, and the demo thermostat.
 */
public class DevicePagesTest extends AppDriver {
    private static final int SETTINGS = 0, FAN = 1, HOME = 2, SETPOINT = 3, MODE = 4;

    /** Indoor temperature, zone and connection icons and the rotating banner follow the properties. */
    @Test
    public void homePageShowsTheThermostatsProperties() {
        openLivingRoom();
        assertEquals("71°", this.<TextView>view(R.id.temperature_text).getText().toString());
        assertEquals(R.drawable.wireless_icon_green, icon(R.id.device_connection_status));
        assertEquals(R.drawable.heat_status_icon, icon(R.id.device_zone_status));  // ZnStat1 6: heat, active
        assertEquals(Set.of("OUTDOOR 55°", "HEAT 68°", "COOL 74°", "FAN ON", "HUMIDITY 41%"), banners(5));

        StubCloud.deviceReports(LIVING_ROOM, "IDTmp1", 73);
        StubCloud.deviceReports(LIVING_ROOM, "ZnStat1", 8);
        idle();
        assertEquals("73°", this.<TextView>view(R.id.temperature_text).getText().toString());
        assertEquals(R.drawable.cool_status_icon, icon(R.id.device_zone_status));
    }

    /** The action bar's connection icon opens the connection status dialog. */
    @Test
    public void connectionIconTellsTheConnectionStatus() {
        openLivingRoom();
        activity.getSupportActionBar().getCustomView().findViewById(R.id.device_connection_status).performClick();
        idle();
        assertEquals(string(R.string.connection_status_connected), dialogMessage());
    }

    /** Moving the heat wheel holds the new setpoints in the cloud; the schedule button resumes the schedule. */
    @Test
    public void newSetpointsHoldThenTheScheduleResumes() {
        openLivingRoom();
        CCDeviceSetpointFragment page = (CCDeviceSetpointFragment) page(SETPOINT);
        assertEquals("SCHEDULE RUNNING", page.scheduleTextTop.getText().toString());

        page.heatSetpointPicker.setValue("66", false, true);  // schedule 68/78 -> hold 66/78
        idle();
        assertEquals(1, cloud("TmpOvrSt"));
        assertEquals(66 << 8 | 78, cloud("TmpOvr1"));
        assertEquals(string(R.string.program_hold), page.scheduleTextTop.getText().toString());

        tap(R.id.setpoint_schedule_button);
        assertEquals(0, cloud("TmpOvrSt"));
        assertEquals("SCHEDULE RUNNING", page.scheduleTextTop.getText().toString());
        assertEquals("68", page.heatSetpointPicker.getValue());
    }

    /** A mode button sets UsrMd1 and becomes the active one. */
    @Test
    public void modeButtonSetsTheMode() {
        openLivingRoom();
        page(MODE);
        tap(R.id.mode_cool_button);
        assertEquals(2, cloud("UsrMd1"));
        assertTrue(active(R.id.mode_cool_button));
        assertFalse(active(R.id.mode_auto_button));
    }

    /** In an occupied period (schedule = occupied setpoints) the fan button toggles the occupied override. */
    @Test
    public void fanButtonOverridesTheOccupiedFan() {
        startSignedIn();
        StubCloud.deviceReports(LIVING_ROOM, "SchStpts", 70 << 8 | 75);  // OccStpts' occupied heat/cool
        StubCloud.deviceReports(LIVING_ROOM, "FanStg1", 2 | 4);  // occupied on, unoccupied auto
        idle();
        openDevice("Living Room");
        page(FAN);
        View override = view(R.id.override_label);
        assertEquals("ON", buttonText(R.id.fan_mode_button));
        assertEquals(View.INVISIBLE, override.getVisibility());

        tap(R.id.fan_mode_button);
        assertEquals(2 | 4 | 16, cloud("FanStg1"));  // override auto
        assertEquals("AUTO", buttonText(R.id.fan_mode_button));
        assertEquals(View.VISIBLE, override.getVisibility());

        tap(R.id.fan_mode_button);
        assertEquals(2 | 4, cloud("FanStg1"));
        assertEquals("ON", buttonText(R.id.fan_mode_button));
    }

    /** The settings page's humidity button opens the humidity wheels, which write both setpoints. */
    @Test
    public void humidityWheelsWriteBothSetpoints() {
        openLivingRoom();
        page(SETTINGS);
        tap(R.id.humidity_button);
        DeviceHumidityFragment humidity = (DeviceHumidityFragment) current();
        assertEquals("39", humidity.humidityPicker.getValue());
        assertEquals("64", humidity.dehumidityPicker.getValue());

        humidity.humidityPicker.setValue("35", false, true);
        idle();
        humidity.dehumidityPicker.setValue("60", false, true);
        idle();
        assertEquals(35, cloud("HumStg1"));
        assertEquals(60, cloud("DHStg1"));
    }

    /** With no network, the login menu's demo thermostat shows its pages and takes a mode change. */
    @Test
    public void demoThermostatWorksWithNoCloud() {
        startPastLicences();
        offline(true);
        menu(R.id.login_menu_demo);
        assertTrue(current() instanceof CCDeviceRootFragment);
        assertTrue(UTModel.getModel() instanceof UTCMLTStatDemoModel);
        assertEquals("68°", this.<TextView>view(R.id.temperature_text).getText().toString());

        page(MODE);
        tap(R.id.mode_heat_button);
        assertEquals(1, UTModel.getModel().UsrMd1.getValue());
        assertTrue(active(R.id.mode_heat_button));
    }

    /**
     * Setpoint rules: in an occupied period the schedule button holds the unoccupied setpoints and
     * the unoccupied fan; the deadband pushes the other wheel; resuming clears the fan hold and
     * override; a running holiday shows the unoccupied setpoints.
     */
    @Test
    public void setpointHoldRules() {
        startSignedIn();
        report("SchStpts", 70 << 8 | 75);  // occupied; OccStpts: unoccupied 62/85
        openDevice("Living Room");
        CCDeviceSetpointFragment page = (CCDeviceSetpointFragment) page(SETPOINT);
        assertEquals(string(R.string.scheduled_occupied), page.scheduleTextTop.getText().toString());

        tap(R.id.setpoint_schedule_button);
        assertEquals(1, cloud("TmpOvrSt"));
        assertEquals(62 << 8 | 85, cloud("TmpOvr1"));
        assertEquals(22 | 64, cloud("FanStg1"));  // unoccupied auto -> hold auto
        assertEquals(string(R.string.hold_unoccupied), page.scheduleTextTop.getText().toString());

        page.coolSetpointPicker.setValue("63", false, true);  // heat 62 + deadband 2 > 63
        idle();
        assertEquals(61 << 8 | 63, cloud("TmpOvr1"));
        assertEquals("61", page.heatSetpointPicker.getValue());

        tap(R.id.setpoint_schedule_button);
        assertEquals(0, cloud("TmpOvrSt"));
        assertEquals(2 | 4, cloud("FanStg1"));  // hold and override bits cleared
        report("HolOvrActive", 1);
        assertEquals(string(R.string.scheduled_holiday), page.scheduleTextTop.getText().toString());
        assertEquals("62", page.heatSetpointPicker.getValue());
        assertEquals("85", page.coolSetpointPicker.getValue());
    }

    /** Home page readings: an invalid sensor shows "--"; an invalid outdoor reading uses the server's; Celsius converts. */
    @Test
    public void homePageInvalidReadingsAndCelsius() {
        startSignedIn();
        report("IDTmp1", 128);
        report("ODTmp", -128);  // ODTmpServer 54.5
        report("Banner", 1);  // outdoor only
        report("SysStg", 262678 | 0x800);  // Celsius
        openDevice("Living Room");
        assertEquals("--", this.<TextView>view(R.id.temperature_text).getText().toString());
        assertEquals(Set.of("OUTDOOR 12°"), banners(3));

        report("IDTmp1", 71);
        assertEquals("21°", this.<TextView>view(R.id.temperature_text).getText().toString());
    }

    /**
     * With programming disabled the fan button toggles the override between auto and on, the
     * program and default setpoint buttons are off and the setpoint page hides the schedule.
     */
    @Test
    public void programmingDisabledRules() {
        startSignedIn();
        report("SysStg", 262678 | 0x400);
        openDevice("Living Room");
        page(FAN);
        assertEquals("AUTO", buttonText(R.id.fan_mode_button));  // FanStg1 22: override auto
        tap(R.id.fan_mode_button);
        assertEquals(2 | 4 | 32, cloud("FanStg1"));
        assertEquals("ON", buttonText(R.id.fan_mode_button));
        tap(R.id.fan_mode_button);
        assertEquals(2 | 4 | 16, cloud("FanStg1"));

        page(SETTINGS);
        assertFalse(tappable(R.id.program_button));
        assertFalse(tappable(R.id.setpoints_button));
        CCDeviceSetpointFragment setpoints = (CCDeviceSetpointFragment) page(SETPOINT);
        assertEquals(View.INVISIBLE, setpoints.scheduleButton.getVisibility());
        assertEquals("60", setpoints.heatSetpointPicker.getValue());  // TmpOvr1 60/87
        assertEquals("87", setpoints.coolSetpointPicker.getValue());
    }

    /** Humidity rules: with neither installed (255) the button is off; a 255 side's wheel is off and its value resent. */
    @Test
    public void humidityNotInstalledRules() {
        startSignedIn();
        report("HumStg1", 255);
        report("DHStg1", 255);
        openDevice("Living Room");
        page(SETTINGS);
        assertFalse(tappable(R.id.humidity_button));

        report("DHStg1", 64);
        assertTrue(tappable(R.id.humidity_button));
        tap(R.id.humidity_button);
        DeviceHumidityFragment humidity = (DeviceHumidityFragment) current();
        assertFalse(humidity.humidityPicker.isEnabled());
        humidity.dehumidityPicker.setValue("60", false, true);
        idle();
        assertEquals(255, cloud("HumStg1"));
        assertEquals(60, cloud("DHStg1"));
    }

    /** A fan setting with no value yet turns the fan button off. */
    @Test
    public void fanWithoutAValueIsOff() {
        openLivingRoom();
        page(FAN);
        report("FanStg1", null);
        assertFalse(tappable(R.id.fan_mode_button));
    }

    /** Humidity setpoints not fetched yet, or fetched with no value, leave the wheels waiting for them. */
    @Test
    public void humidityWaitsForItsSetpoints() {
        openLivingRoom();
        page(SETTINGS);
        UTModel.getModel().HumStg1 = null;
        UTModel.getModel().DHStg1 = null;
        tap(R.id.humidity_button);
        DeviceHumidityFragment humidity = (DeviceHumidityFragment) current();
        report("HumStg1", null);
        report("HumStg1", 39);
        assertEquals("39", humidity.humidityPicker.getValue());
        assertEquals("64", humidity.dehumidityPicker.getValue());
        report("HumStg1", null);
        back();
        assertTrue(tappable(R.id.humidity_button));
    }

    /** An offline thermostat (Garage) shows the red connection icon, and the dialog says it is not connected. */
    @Test
    public void offlineThermostatIsNotConnected() {
        startSignedIn();
        openDevice("Garage");
        assertEquals(R.drawable.wireless_icon_red, icon(R.id.device_connection_status));
        activity.getSupportActionBar().getCustomView().findViewById(R.id.device_connection_status).performClick();
        idle();
        assertEquals(string(R.string.connection_status_disconnected), dialogMessage());
    }

    /** The action bar's alert button opens the alert, also when tapped twice before the next update. */
    @Test
    public void alertButtonTappedTwiceOpensTheAlert() {
        openLivingRoom();
        View alert = activity.getSupportActionBar().getCustomView().findViewById(R.id.device_alert_button);
        alert.performClick();
        alert.performClick();
        idle();
        assertEquals("AIR FILTER REMINDER", this.<TextView>view(R.id.alert_detail_title).getText().toString());
    }

    private boolean active(int uiButton) {
        return view(uiButton).findViewById(R.id.button_active_indicator).getVisibility() == View.VISIBLE;
    }

    private int icon(int id) {
        ImageView v = activity.getSupportActionBar().getCustomView().findViewById(id);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** The banner texts the action bar shows over this many 4-second ticks. */
    private Set<String> banners(int ticks) {
        Set<String> banner = new LinkedHashSet<>();
        for (int tick = 0; tick < ticks; tick++) {
            ViewGroup title = activity.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
            String shown = null;
            for (int i = 0; i < title.getChildCount() && shown == null; i++) {
                if (title.getChildAt(i).getVisibility() == View.VISIBLE) {
                    shown = ((TextView) title.getChildAt(i)).getText().toString();
                }
            }
            banner.add(shown);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        return banner;
    }
}
