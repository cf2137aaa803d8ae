/*
 * Tests the grouped device list against the stub cloud's starting world, which has the groups
 * "Home" and "Rentals". Groups are made, edited, renamed and deleted through the list's menu and
 * its header long-press dialog. Results are checked twice: shownGroups reads the adapter in screen
 * order, and cloudGroups asks the cloud and sorts both group names and thermostat names. The
 * dialog helpers act on the latest dialog, so each step must open its dialog before touching it.
 * Leaving a thermostat, signing out and the tablet list's first selection are covered too.
 */
package com.zendara.Connect;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mitenia.aylasdk.AylaGroup;
import com.mitenia.aylasdk.AylaGroupDevice;
import com.mitenia.aylasdk.MiteNia;
import com.rensadex.Onyx.DeviceListFragment;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.GroupedDevicesAdapter;
import com.rensadex.OnyxCML.Controllers.GroupEdit.GroupEditAdapterItem;
import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;
import com.zendara.Connect.OnyxCML.Controllers.Login.CCLoginFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The grouped device list, its groups, leaving a thermostat and signing out. */
public class DeviceListJobsTest extends AppDriver {

    /** A group made in the cloud elsewhere shows up only after the list is pulled. */
    @Test
    public void pullRefreshesTheGroupsFromTheCloud() {
        startSignedIn();
        // Made straight through the SDK, so the list already on screen does not know of it yet.
        await(AylaGroup.create("Cabin", new Number[]{103}));
        assertFalse(shownGroups().containsKey("Cabin"));

        SwipeRefreshLayout layout = view(R.id.refresh_layout_expandable_list);
        ((SwipeRefreshLayout.OnRefreshListener) field(layout, "mListener")).onRefresh();
        idle();

        // "All Systems" comes first; the cloud's groups follow by name.
        assertEquals(Arrays.asList("All Systems", "Cabin", "Home", "Rentals"), new ArrayList<>(shownGroups().keySet()));
        assertEquals(Arrays.asList("Garage"), shownGroups().get("Cabin"));
    }

    /** Menu, name, pick thermostats, save; the cloud then holds the group. */
    @Test
    public void createGroupOfThermostats() {
        startSignedIn();
        menu(R.id.menu_add_group);
        // The dialog's first edit text takes the new group's name.
        dialogEditText().setText("Cabin");
        press(DialogInterface.BUTTON_POSITIVE);
        tapEditorRows("Garage", "Office");
        menu(R.id.menu_save);

        assertTrue(current() instanceof CCDevicesGroupedFragment);
        assertEquals(Arrays.asList("Garage", "Office"), cloudGroups().get("Cabin"));
        assertEquals(Arrays.asList("Garage", "Office"), shownGroups().get("Cabin"));
    }

    /** A new group's name may not repeat another's (ignoring case) nor be empty; the dialog comes back. */
    @Test
    public void takenOrEmptyGroupNameIsRefused() {
        startSignedIn();
        menu(R.id.menu_add_group);
        // "home" differs from the existing "Home" only in case, yet it is taken.
        dialogEditText().setText("home");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.group_name_unavailable), ShadowToast.getTextOfLatestToast());

        assertTrue(dialog().isShowing());
        // The dialog that came back is pressed again and gives the empty-name message, so its
        // field no longer holds "home".
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.group_name_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertTrue(current() instanceof CCDevicesGroupedFragment);
        // Neither attempt created a group in the cloud.
        assertEquals(Arrays.asList("Home", "Rentals"), new ArrayList<>(cloudGroups().keySet()));
    }

    /** Long-press a group header: Edit its thermostats, Rename it, Delete another. */
    @Test
    public void editRenameAndDeleteGroups() {
        startSignedIn();
        groupOption("Home", "Edit");
        // Home holds Garage, Living Room and Upstairs, so this unticks Garage and adds Office,
        // giving Living Room, Office and Upstairs.
        tapEditorRows("Garage", "Office");
        menu(R.id.menu_save);

        groupOption("Home", "Rename");
        dialogEditText().setText("House");
        press(DialogInterface.BUTTON_POSITIVE);

        groupOption("Rentals", "Delete");
        // Delete asks first; the positive button confirms it.
        press(DialogInterface.BUTTON_POSITIVE);

        Map<String, List<String>> groups = cloudGroups();
        assertEquals(Arrays.asList("House"), new ArrayList<>(groups.keySet()));
        assertEquals(Arrays.asList("Living Room", "Office", "Upstairs"), groups.get("House"));
        // "All Systems" is shown though it is not a cloud group.
        assertEquals(Arrays.asList("All Systems", "House"), new ArrayList<>(shownGroups().keySet()));
    }

    /** After the screen turns: unticking a thermostat the group had removes it once. */
    @Test
    public void editGroupAfterTheScreenTurns() {
        startSignedIn();
        groupOption("Home", "Edit");
        // Recreating mimics a screen turn; the old activity is destroyed, so the field must point
        // at the new one.
        activity = controller.recreate().get();
        idle();
        tapEditorRows("Living Room");
        menu(R.id.menu_save);

        assertTrue(current() instanceof CCDevicesGroupedFragment);
        // Home's Garage, Living Room and Upstairs lose only Living Room; a double removal or a
        // lost selection would change this list.
        assertEquals(Arrays.asList("Garage", "Upstairs"), cloudGroups().get("Home"));
    }

    /** The action bar's menu button on a thermostat goes back to the grouped list. */
    @Test
    public void backFromThermostatToTheList() {
        startSignedIn();
        openDevice("Upstairs");
        // Opening a thermostat sets the model that going back must clear.
        assertTrue(UTModel.getModel() != null);

        click(R.id.device_menu_button);

        assertTrue(current() instanceof CCDevicesGroupedFragment);
        assertNull(UTModel.getModel());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("device_root"));
        // The starting world has six thermostats, all under "All Systems".
        assertEquals(6, shownGroups().get("All Systems").size());
    }

    /** Logout returns to login, clears password and remember-me, ends the session. */
    @Test
    public void signOut() {
        startPastLicences();
        // Tapping the label ticks remember-me.
        click(R.id.remember_me_label);
        signIn(EMAIL, PASSWORD);
        SharedPreferences prefs = activity.getSharedPreferences(UTModel.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean(UTModel.PREF_REMEMBER_ME, false));

        menu(R.id.menu_logout);

        assertTrue(current() instanceof CCLoginFragment);
        // Defaulting to true makes this pass only if the key is present and stored as false.
        assertFalse(prefs.getBoolean(UTModel.PREF_REMEMBER_ME, true));
        // With a null default, the password key must still be present and hold an empty string.
        assertEquals("", prefs.getString(UTModel.PREF_PASSWORD, null));
        assertNull(MiteNia.sharedInstance().getSessionManager(UTModel.AYLA_SESSION_NAME));
    }

    /** On a tablet, the plain device list with no thermostat model yet selects the first thermostat. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletListWithNoModelSelectsTheFirstThermostat() {
        startSignedIn();
        // The model is cleared so the tablet list has to pick a thermostat itself.
        UTModel.setModel(null);
        activity.openFragment(new DeviceListFragment(), null, false);
        idle();
        assertNotNull(UTModel.getModel());
        assertEquals(0, ((DeviceListFragment) current()).currentSelectedDevice);
    }

    // --- helpers ---

    private EditText dialogEditText() {
        // The dialog's decor view is searched because the edit text is built in code, with no id
        // to find it by.
        return findEditText(dialog().getWindow().getDecorView());
    }

    /**
     * Depth first, in child order; returns the first edit text, or null when there is none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Long-presses the header of the named group and picks an option. */
    private void groupOption(String group, String option) {
        ExpandableListView list = view(R.id.expandable_list_view);
        GroupedDevicesAdapter adapter = (GroupedDevicesAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (group.equals(adapter.getGroup(g).name)) {
                // The header's flat position is found and the long-click listener is called
                // directly, with no row view.
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                list.getOnItemLongClickListener().onItemLongClick(list, null, flat, list.getItemIdAtPosition(flat));
                // The option's index is looked up in the same array the dialog lists, so an
                // unknown option name gives -1.
                int which = Arrays.asList(activity.getResources().getStringArray(R.array.group_longpress_options)).indexOf(option);
                ((AlertDialog) dialog()).getListView().performItemClick(null, which, which);
                idle();
                return;
            }
        }
        throw new AssertionError("no group " + group);
    }

    /** Taps the named thermostats' rows in the group editor. */
    private void tapEditorRows(String... names) {
        // Every row with a matching name is tapped, so repeated names are each toggled.
        ListView list = list();
        for (String name : names) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (name.equals(((GroupEditAdapterItem) list.getAdapter().getItem(i)).name)) {
                    list.performItemClick(null, i, i);
                }
            }
        }
    }

    /** The grouped list on screen: group name to its thermostats' names. */
    private Map<String, List<String>> shownGroups() {
        GroupedDevicesAdapter adapter = (GroupedDevicesAdapter)
                ((ExpandableListView) view(R.id.expandable_list_view)).getExpandableListAdapter();
        // Insertion order follows the adapter; a repeated group name would keep only the later
        // group's list.
        Map<String, List<String>> shown = new LinkedHashMap<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> names = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                names.add(adapter.getChild(g, c).product_name);
            }
            shown.put(adapter.getGroup(g).name, names);
        }
        return shown;
    }

    /** The signed-in user's groups as the cloud holds them, names sorted. */
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> cloudGroups() {
        // Sorting by name makes the comparison independent of the order the cloud returns groups
        // in.
        Map<String, List<String>> groups = new TreeMap<>();
        for (AylaGroup group : (List<AylaGroup>) await(AylaGroup.getGroupsAndDevices())) {
            List<String> names = new ArrayList<>();
            for (AylaGroupDevice d : group.devices) {
                names.add(d.product_name);
            }
            // Natural order, so thermostat names compare the same whatever order the cloud lists
            // them in.
            names.sort(null);
            groups.put(group.name, names);
        }
        return groups;
    }

    private static Object field(Object target, String name) {
        try {
            // Only fields declared on the object's own runtime class are found, not inherited
            // ones; failures become assertion errors.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
