package com.zendara.Connect;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceAddress;
import com.mitenia.aylasdk.AylaPropertyTrigger;
import com.mitenia.aylasdk.StubCloud;
import com.zendara.Connect.OnyxCML.Controllers.CopySettings.CCCopyToDevicesFragment;
import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Copying settings from one thermostat to others, and the rules it rests on: which
 * settings each target's role takes, the notification and location entries, and a failed copy.
 */
public class CopySettingsTest extends AppDriver {
    private static final String UPSTAIRS = "AC000W000000102",
            SHOP_FRONT = "AC000W000000201", OFFICE = "AC000W000000202", APARTMENT = "AC000W000000203";
    // Rows of the settings list
    private static final int MODE = 0, FAN = 4, LOCATION = 6, DEALER = 7, NOTIFICATIONS = 9;

    /** The installer's target takes the source's settings; the occupant's is warned about and left alone. */
    @Test
    public void copySettingsToOtherThermostats() {
        startSignedIn();
        StubCloud.deviceReports(LIVING_ROOM, "FanStg1", 21);
        idle();
        chooseCopy("Living Room", new int[]{MODE, FAN, DEALER}, "Shop Front", "Apartment 2B");

        assertEquals(View.GONE, targetRow("Shop Front").findViewById(R.id.item_warning).getVisibility());
        targetRow("Apartment 2B").findViewById(R.id.item_warning).performClick();
        idle();
        assertEquals(string(R.string.copy_warning, "\n-Current Mode\n-Fan Setpoints\n-Servicing Dealer"), dialogMessage());

        menu(R.id.menu_item_copy);

        assertEquals(string(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof CCDevicesGroupedFragment);
        for (String name : new String[]{"UsrMd1", "FanStg1", "dlrName", "dlrPhone"}) {
            assertEquals(name, value(device(LIVING_ROOM), name), value(device(SHOP_FRONT), name));
        }
        assertEquals(22, value(device(APARTMENT), "FanStg1"));
    }

    /** Notification Settings copies the Fault/SysEvent triggers but not their values, and skips a manager. */
    @Test
    public void notificationSettingsCopyTriggersToOwnerAndInstallerOnly() {
        startSignedIn();
        AylaPropertyTrigger trigger = new AylaPropertyTrigger();
        trigger.setTriggerType("on_change");
        await(p -> device(LIVING_ROOM).getProperty("Fault").createTrigger(trigger, p::resolve, p::reject));
        chooseCopy("Living Room", new int[]{NOTIFICATIONS}, "Upstairs", "Office");
        menu(R.id.menu_item_copy);

        AylaPropertyTrigger[] upstairs = triggers(device(UPSTAIRS), "Fault");
        assertEquals(1, upstairs.length);
        assertEquals("on_change", upstairs[0].getTriggerType());
        assertEquals("INDOOR TEMP TOO HIGH", value(device(UPSTAIRS), "Fault"));
        assertEquals(0, triggers(device(OFFICE), "Fault").length);
    }

    /** Thermostat Location goes to owners' and installers' targets, not to a manager's. */
    @Test
    public void locationIsCopiedToOwnerAndInstallerOnly() {
        startSignedIn();
        chooseCopy("Living Room", new int[]{LOCATION}, "Upstairs", "Office");
        menu(R.id.menu_item_copy);

        AylaDeviceAddress upstairs = address(UPSTAIRS);
        assertEquals("12 Elm Street", upstairs.street);
        assertEquals("Springfield", upstairs.city);
        assertEquals("", address(OFFICE).city);
    }

    /** A source without a city or country keeps the targets' addresses. */
    @Test
    public void incompleteSourceAddressIsNotCopied() {
        startSignedIn();
        chooseCopy("Upstairs", new int[]{LOCATION}, "Living Room");
        menu(R.id.menu_item_copy);

        assertEquals(string(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Springfield", address(LIVING_ROOM).city);
    }

    /** A failed copy says so and keeps the screen and the choices, so Copy can be tapped again. */
    @Test
    public void failedCopyCanBeRetried() {
        startSignedIn();
        chooseCopy("Living Room", new int[]{MODE}, "Upstairs");
        offline(true);
        menu(R.id.menu_item_copy);

        assertEquals(string(R.string.error_copying_settings), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof CCCopyToDevicesFragment);
        offline(false);
        assertEquals(2, value(device(UPSTAIRS), "UsrMd1"));

        menu(R.id.menu_item_copy);
        assertEquals(string(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        assertEquals(3, value(device(UPSTAIRS), "UsrMd1"));
    }

    // --- helpers ---

    /** Grouped list menu → source → settings rows → Next → checks the targets. */
    private void chooseCopy(String source, int[] settings, String... targets) {
        menu(R.id.menu_copy_settings);
        ListView sources = list();
        for (int i = 0; i < sources.getAdapter().getCount(); i++) {
            if (source.equals(((AylaDevice) sources.getAdapter().getItem(i)).getProductName())) {
                sources.performItemClick(null, i, i);
            }
        }
        idle();
        ListView rows = list();
        for (int row : settings) {
            rows.performItemClick(null, row, row);
        }
        menu(R.id.menu_item_next);
        for (String target : targets) {
            targetRow(target).performClick();
        }
    }

    /** A freshly drawn row of the target list (its listeners act on the shared item). */
    private View targetRow(String name) {
        ListView list = list();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.item_text)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no target " + name);
    }
}
