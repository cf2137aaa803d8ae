/*
 * Walks the add-device flow for one thermostat in setup mode. From the device list, Add device,
 * the standard model and Next show the Wi-Fi networks the thermostat scanned. Picking one with its
 * password should register the thermostat, and the dealer screen then leads to its pages. The
 * other tests force each failure branch and check the message, the screen returned to and whether
 * the cloud holds the device afterwards. Tests that fail mid-flow step the main looper with
 * runUntilLoading and then go offline.
 */
package com.zendara.Connect;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.StubCloud;
import com.mitenia.aylasdk.setup.AylaWifiScanResults;
import com.rensadex.Onyx.DeviceServiceEditRetryFragment;
import com.rensadex.Onyx.UTModel;
import com.zendara.Connect.OnyxCML.Controllers.DeviceRoot.CCDeviceRootFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSetup.CCDeviceSetupFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSetup.CCDeviceSetupWifiListFragment;
import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi setup of the world's thermostat in setup mode (AC000W000000301, AP Connect-1A2B3C). */
public class WifiSetupTest extends AppDriver {
    /**
     * device(DSN) is null until setup registers this thermostat, which the failure tests rely on.
     */
    private static final String DSN = "AC000W000000301";

    @Test
    public void newThermostatJoinsHomeNetIsRegisteredAndAsksForItsDealer() {
        openWifiList();
        pickNetwork("HomeNet", "SunnyDay42");
        assertEquals(string(R.string.device_setup_registration_successful), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(current() instanceof DeviceServiceEditRetryFragment);
        assertEquals(DSN, UTModel.getModel().device.getDsn());
        AylaDevice tstat = device(DSN);
        // Read as a Number and compared as an int, so the check holds whichever numeric type the
        // value has.
        assertEquals(2, ((Number) tstat.getProperty("Con2ACS").getValue()).intValue());
        type(R.id.dealer_edit_name, "Cool Air Co");
        type(R.id.dealer_edit_phone, "555 123 4567");
        menu(R.id.menu_item_done);

        assertTrue(current() instanceof CCDeviceRootFragment);
        assertTrue(((ViewPager) view(R.id.view_pager)).getAdapter().getCount() > 1);
        assertEquals("Cool Air Co", tstat.getProperty("dlrName").getValue());
        // The phone number typed as plain digits is stored formatted, so the dealer screen
        // reformats it before writing.
        assertEquals("(555) 123-4567", tstat.getProperty("dlrPhone").getValue());
        // No preference keyed by the DSN may remain after a finished setup.
        assertFalse(activity.getSharedPreferences("com.zendara.Connect", Context.MODE_PRIVATE).contains(DSN));
    }

    @Test
    public void wrongWifiPasswordIsReportedAndNothingIsRegistered() {
        openWifiList();
        pickNetwork("HomeNet", "RainyDay42");
        assertEquals("Failed to connect device to the internet. Please make sure the device is in setup mode"
                + " and that the provided password is correct.", dialogMessage());
        assertNull(device(DSN));
    }

    // --- Setup's error branches (DeviceSetupWifiListFragment): which failure shows which message ---

    @Test
    public void refusedLocationEndsSetupBackAtTheModelInstructions() {
        startSignedIn();
        addDevice();
        // Reuses the request code of the app's last permission request, so the answer below
        // matches that request.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        idle();
        assertEquals("Please enable Location Service in the Android device", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current() instanceof CCDeviceSetupFragment);
    }

    @Test
    public void approximateLocationAloneLetsSetupGoOn() {
        startSignedIn();
        addDevice();
        // Coarse location is also granted in the shadow, so a later permission check by the app
        // agrees with the result passed below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        idle();
        // No dialog means the flow went on to the scan instead of stopping for lack of fine
        // location.
        assertNull(dialogMessage());
        pickNetwork("HomeNet", "SunnyDay42");
        assertEquals(string(R.string.device_setup_registration_successful), dialogMessage());
    }

    @Test
    public void noThermostatInSetupModeIsReportedAfterTheScans() {
        // Granted before start, where openWifiList grants fine location instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        startSignedIn();
        // Moving the thermostat onto Guest removes its setup access point from the scans, so
        // addDevice finds no thermostat.
        StubCloud.joinNetwork(DSN, "Guest", null, "12345678"); // it has left setup mode: its AP is gone
        addDevice(); // coarse location alone is enough to scan
        assertEquals("Failed to retrieve thermostats. Please make sure your device is in setup mode.", dialogMessage());
    }

    @Test
    public void openNetworkNeedsNoPasswordButTheCloudMustConfirmTheThermostat() {
        openWifiList();
        // Offline before picking, so the cloud cannot confirm the thermostat; Guest is open, so no
        // password dialog appears.
        offline(true);
        pickNetwork("Guest", null);
        assertEquals("Device failed to connect with service. Please make sure the network password is correct.",
                dialogMessage());
        assertNull(device(DSN));
    }

    @Test
    public void cancellingThePasswordTapsNothingAndFreesTheList() {
        openWifiList();
        ListView list = list();
        // Position 0 is HomeNet, so the tap opens the password dialog; a null view still reaches
        // the item click listener.
        list.performItemClick(null, 0, 0); // HomeNet, secured
        idle();
        // While the password dialog is up, other rows are disabled; cancelling must enable them
        // again.
        assertFalse(list.getAdapter().isEnabled(1));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(list.getAdapter().isEnabled(1));
        assertFalse(dialog().isShowing());
        assertTrue(current() instanceof CCDeviceSetupWifiListFragment);
    }

    @Test
    public void failedRegistrationOffersARetryThatRegisters() {
        openWifiList();
        list().performItemClick(null, 1, 1); // Guest, open
        // Stops while the registering message shows, so the link drops mid-registration rather
        // than before joining.
        runUntilLoading(R.string.device_setup_message_registering_thermostat);
        offline(true); // the link drops while registering
        idle();
        assertEquals("Failed to register your thermostat.", dialogMessage());
        assertNull(device(DSN));

        offline(false);
        // The failure dialog's positive button is Retry; with the link back it registers the same
        // thermostat.
        press(DialogInterface.BUTTON_POSITIVE); // Retry
        assertEquals(string(R.string.device_setup_registration_successful), dialogMessage());
        assertNotNull(device(DSN));
    }

    @Test
    public void failureAfterRegistrationReturnsToTheDeviceList() {
        openWifiList();
        list().performItemClick(null, 1, 1); // Guest, open
        // This later message means registration is done, so the failure hits the property read and
        // the device stays registered.
        runUntilLoading(R.string.device_setup_message_setting_up_with_time);
        offline(true); // the thermostat's properties can't be read
        idle();
        assertEquals("Failed to setup new device. 1002", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current() instanceof CCDevicesGroupedFragment);
        assertNotNull(device(DSN));
    }

    // --- helpers (this class only) ---

    /** Signed in with location allowed: Add device, the standard model, Next; the Wi-Fi list scans. */
    private void openWifiList() {
        // Fine location is granted before start, so the flow reaches the scan without the refusal
        // branch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startSignedIn();
        addDevice();
    }

    /** From the device list: Add device, the standard model, Next. */
    private void addDevice() {
        menu(R.id.menu_add_new_device);
        click(R.id.model_standard_button);
        menu(R.id.menu_item_next);
    }

    /** Taps the home network the thermostat lists and, for a secured one, types the password and taps OK. */
    private void pickNetwork(String ssid, String password) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by the scan result's ssid, not by position, so list order need not
            // be fixed.
            if (ssid.equals(((AylaWifiScanResults.Result) list.getAdapter().getItem(i)).ssid)) {
                list.performItemClick(null, i, i);
                idle();
                // A null password marks an open network, which shows no password dialog.
                if (password != null) {
                    ((TextView) dialog().findViewById(R.id.ap_password)).setText(password);
                    press(DialogInterface.BUTTON_POSITIVE);
                }
                return;
            }
        }
        // Fails the test when no row carries the SSID.
        throw new AssertionError("the thermostat does not list " + ssid);
    }

    /** Runs the main looper's tasks one at a time until the loading indicator says this. */
    private void runUntilLoading(int message) {
        // Runs at most 200 tasks, so a message that never appears fails the test instead of
        // hanging it.
        for (int i = 0; i < 200; i++) {
            Dialog d = dialog();
            // AlertDialogs are skipped; the loading indicator is another Dialog, and its message
            // is the second child of the content view's first child.
            if (d != null && d.isShowing() && !(d instanceof AlertDialog)) {
                ViewGroup layout = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
                if (string(message).equals(((TextView) layout.getChildAt(1)).getText().toString())) {
                    return;
                }
            }
            // Running one task at a time lets the caller act while the wanted step is still in
            // progress, which draining the looper would run past.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        throw new AssertionError("no loading message " + string(message));
    }
}
