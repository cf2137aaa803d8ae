/*
 * Drives a signed-in thermostat's Settings screens (alerts, service dealer, device settings,
 * About) and checks both what the screens show and what reaches the stub cloud through cloud(),
 * device() and address(). Each test opens its screen with an AppDriver helper such as
 * openFromSettings, then acts through click, type, menu and back before asserting. triggerApps
 * reads back the notification destinations the cloud keeps on a property's triggers. offline(true)
 * is switched on where a test needs a cloud call to fail.
 */
package com.zendara.Connect;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.mitenia.aylasdk.AylaDeviceAddress;
import com.mitenia.aylasdk.AylaGroupDevice;
import com.mitenia.aylasdk.AylaPropertyTrigger;
import com.mitenia.aylasdk.AylaServiceApp;
import com.rensadex.Onyx.BuildConfig;
import com.rensadex.Onyx.LicenseFragment;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.GroupedDevicesAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From a thermostat's Settings page: alerts, service dealer, device settings, About. */
public class DeviceSettingsJobsTest extends AppDriver {

    /** The application triggers that the cloud keeps on the property's triggers, as "type contact". */
    private static List<String> triggerApps(String dsn, String property) {
        // The lists are filled inside the fetchTriggers and fetchApps callbacks, so idle() comes
        // before the sort to let those callbacks add their entries first.
        List<String> apps = new ArrayList<>();
        device(dsn).getProperty(property).fetchTriggers(triggers -> {
            for (AylaPropertyTrigger trigger : triggers) {
                trigger.fetchApps(list -> {
                    for (AylaServiceApp app : list) {
                        AylaServiceApp.NotificationType type = app.getNotificationType();
                        apps.add(type + " " + (type == AylaServiceApp.NotificationType.EMail ? app.getEmailAddress()
                                : type == AylaServiceApp.NotificationType.SMS ? app.getPhoneNumber() : "phone"));
                    }
                }, null);
            }
        }, null);
        idle();
        // Sorting makes the result independent of callback order, so callers compare against an
        // alphabetically ordered list.
        Collections.sort(apps);
        return apps;
    }

    @Test
    public void acknowledgingAnAlertMarksItInTheListAndTheCloud() {
        // The third row is acknowledged in the starting data; the first two are not.
        openFromSettings(R.id.alerts_button);
        assertEquals(Arrays.asList("AIR FILTER REMINDER", "NOT CONNECTED TO SERVER",
                "INDOOR TEMP TOO HIGH (acknowledged)"), alertRows());

        // Index 1 opens the second row; acknowledging writes a timestamp to FaultAck and disables
        // the button so it cannot be sent twice.
        openAlert(1);
        assertEquals("NOT CONNECTED TO SERVER", ((TextView) view(R.id.alert_detail_title)).getText().toString());
        assertEquals("Thermostat is disconnected from the server",
                ((TextView) view(R.id.alert_detail_description)).getText().toString());
        click(R.id.alert_detail_acknowledge_button);
        assertFalse(view(R.id.alert_detail_acknowledge_button).isEnabled());
        assertEquals("2026-11-20T03:15:00Z", cloud("FaultAck"));

        // The list rebuilt on return marks the second row with the "(acknowledged)" suffix.
        back();
        assertEquals(Arrays.asList("AIR FILTER REMINDER", "NOT CONNECTED TO SERVER (acknowledged)",
                "INDOOR TEMP TOO HIGH (acknowledged)"), alertRows());
    }

    @Test
    public void serviceDealerIsShownCalledAndEdited() {
        openFromSettings(R.id.service_button);
        assertEquals("Comfort Air Heating & Cooling", ((TextView) view(R.id.dealer_name)).getText().toString());
        assertEquals("(555) 010-4477", ((TextView) view(R.id.dealer_phone)).getText().toString());

        // The dial intent's scheme-specific part is the phone text exactly as displayed,
        // punctuation included.
        click(R.id.dealer_phone);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("(555) 010-4477", dial.getData().getSchemeSpecificPart());

        menu(R.id.menu_item_edit);
        type(R.id.dealer_edit_name, "Polar Air");
        // Typed as "555.010.9999", the phone is stored reformatted as "(555) 010-9999".
        type(R.id.dealer_edit_phone, "555.010.9999");
        menu(R.id.menu_item_done);
        assertEquals("Polar Air", cloud("dlrName"));
        assertEquals("(555) 010-9999", cloud("dlrPhone"));
        assertEquals("Polar Air", ((TextView) view(R.id.dealer_name)).getText().toString());
    }

    /** Filled again from the events it kept (the model has none), the list still shows the ten newest faults. */
    @Test
    public void alertListKeepsTheNewestAlerts() {
        startSignedIn();
        // Eleven faults are reported, one more than the list is expected to show.
        for (int i = 1; i <= 11; i++) {
            report("Fault", "FAULT " + i);
        }
        openDevice("Living Room");
        page(0);
        tap(R.id.alerts_button);
        List<String> rows = alertRows();
        // Emptying both datapoint lists and going offline means the rows after back() can only
        // come from what the list kept, not from the model or the cloud.
        UTModel.getModel().FaultDatapoints = new ArrayList<>();
        UTModel.getModel().SysEventDatapoints = new ArrayList<>();
        offline(true);
        openAlert(0);
        back();
        assertEquals(rows, alertRows());
    }

    /** A dealer name or phone with no value yet leaves the labels as they were, and the phone dials nothing. */
    @Test
    public void serviceDealerWithoutValues() {
        openFromSettings(R.id.service_button);
        // A null value leaves the earlier name on screen.
        report("dlrName", null);
        assertEquals("Comfort Air Heating & Cooling", ((TextView) view(R.id.dealer_name)).getText().toString());
        report("dlrPhone", null);
        // With a null phone, the tap starts no activity at all.
        click(R.id.dealer_phone);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A stored phone of 7 digits disables Done until the field holds a valid phone. */
    @Test
    public void correctedDealerPhoneCanBeSaved() {
        openFromSettings(R.id.service_button);
        // A seven-digit stored phone lacks an area code, so Done starts disabled; after a
        // ten-digit number is typed, the save stores "(555) 010-9999".
        report("dlrPhone", "010-4477");
        menu(R.id.menu_item_edit);
        assertFalse(view(R.id.menu_item_done).isEnabled());
        type(R.id.dealer_edit_phone, "555 010 9999");
        click(R.id.menu_item_done);
        assertEquals("(555) 010-9999", cloud("dlrPhone"));
    }

    @Test
    public void deviceSettingsKeepNameNotificationsAndAddressInTheCloud() throws Exception {
        openFromSettings(R.id.settings_button);
        assertEquals("12 Elm Street", ((TextView) view(R.id.street)).getText().toString());

        // item_text is the device name field; the new name must then show in the grouped device
        // list.
        type(R.id.item_text, "Den");
        ((SwitchCompat) view(R.id.email_notification_switch)).setChecked(true);
        type(R.id.settings_edit_email, "alex@example.com");
        ((SwitchCompat) view(R.id.sms_notification_switch)).setChecked(true);
        type(R.id.settings_edit_phone, "5550101234");
        ((SwitchCompat) view(R.id.push_notification_switch)).setChecked(true);
        type(R.id.street, "9 Oak Road");
        type(R.id.city, "Riverton");
        menu(R.id.menu_item_done);

        click(R.id.device_menu_button);
        GroupedDevicesAdapter groups = (GroupedDevicesAdapter)
                ((ExpandableListView) view(R.id.expandable_list_view)).getExpandableListAdapter();
        List<String> home = new ArrayList<>();
        // Only the group at index 1 is searched for the renamed device.
        for (AylaGroupDevice device : groups.getGroup(1).devices) {
            home.add(device.product_name);
        }
        assertTrue(home.toString(), home.contains("Den"));
        // With all three switches on, both the Fault and SysEvent properties carry an email, an
        // SMS and a push app, listed here in sorted order.
        List<String> apps = Arrays.asList("EMail alex@example.com", "FCMPush phone", "SMS 5550101234");
        assertEquals(apps, triggerApps(LIVING_ROOM, "Fault"));
        assertEquals(apps, triggerApps(LIVING_ROOM, "SysEvent"));
        AylaDeviceAddress address = address(LIVING_ROOM);
        assertEquals("9 Oak Road", address.street);
        assertEquals("Riverton", address.city);
        // The postal code was not edited, so it keeps its stored value.
        assertEquals("62701", address.postalCode);
    }

    /** A save whose trigger update fails ends with that error shown. */
    @Test
    public void failedTriggerUpdateIsShown() {
        openFromSettings(R.id.settings_button);
        // Going offline before Done makes the trigger update fail; the error dialog's message is
        // the assertion.
        offline(true);
        menu(R.id.menu_item_done);
        assertEquals(string(R.string.error_update_notification), dialogMessage());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLicencesReadOnly() {
        openFromSettings(R.id.about_button);
        assertTrue(((TextView) view(R.id.about_version)).getText().toString().contains(BuildConfig.VERSION_NAME));

        click(R.id.about_license_button);
        assertTrue(current() instanceof LicenseFragment);
        assertEquals(string(R.string.eula_label), ((TextView) view(R.id.license_type)).getText().toString());
        // Opened from About, the licence screen has no agree item, so there is nothing to accept.
        assertNull(menuItem(R.id.menu_item_agree));

        // back() returns to About so the same licence screen can be opened again for the privacy
        // policy.
        back();
        click(R.id.about_privacy_button);
        assertEquals(string(R.string.privacy_policy_label), ((TextView) view(R.id.license_type)).getText().toString());
        assertNull(menuItem(R.id.menu_item_agree));
    }
}
