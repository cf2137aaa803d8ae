package com.zendara.Connect;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceAddress;
import com.mitenia.aylasdk.AylaPropertyTrigger;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.StubCloud;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.GroupedDevicesAdapter;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a person does: starts the launcher activity, agrees to the licences, types,
 * taps and reads the screen, on the stand-in cloud's starting world.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    protected static final String EMAIL = "alex.morgan@example.com";
    protected static final String PASSWORD = "Thermo2024";
    protected static final String LIVING_ROOM = "AC000W000000101";

    protected ActivityController<ConnectActivity> controller;
    protected ConnectActivity activity;
    private NetworkInfo network;

    /** Starts (or starts again) the launcher activity and lets the main looper run. */
    protected ConnectActivity start() {
        controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts the app on a first start and agrees to the licence agreement and privacy policy. */
    protected ConnectActivity startPastLicences() {
        start();
        menu(R.id.menu_item_agree);
        menu(R.id.menu_item_agree);
        return activity;
    }

    /** Starts the app past the licences and signs in as the world's account. */
    protected ConnectActivity startSignedIn() {
        startPastLicences();
        signIn(EMAIL, PASSWORD);
        return activity;
    }

    protected void signIn(String email, String password) {
        type(R.id.email, email);
        type(R.id.password, password);
        click(R.id.login_button);
    }

    /** Taps the thermostat of this name in the grouped device list's "All Systems" group. */
    protected void openDevice(String name) {
        ExpandableListView list = view(R.id.expandable_list_view);
        GroupedDevicesAdapter adapter = (GroupedDevicesAdapter) list.getExpandableListAdapter();
        for (int child = 0; child < adapter.getChildrenCount(0); child++) {
            if (name.equals(adapter.getChild(0, child).product_name)) {
                long packed = ExpandableListView.getPackedPositionForChild(0, child);
                list.performItemClick(null, list.getFlatListPosition(packed), adapter.getChildId(0, child));
                idle();
                return;
            }
        }
        fail("no thermostat named " + name);
    }

    /** Signs in and opens the owned "Living Room". */
    protected void openLivingRoom() {
        startSignedIn();
        openDevice("Living Room");
    }

    /** Opens "Living Room", turns to its Settings page (pager page 0) and taps this button there. */
    protected void openFromSettings(int button) {
        openLivingRoom();
        page(0);
        tap(button);
    }

    /** Swipes the device root's pager to this page and returns its fragment. */
    protected Fragment page(int index) {
        ((ViewPager) view(R.id.view_pager)).setCurrentItem(index, false);
        idle();
        return current().getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    /** Ends the activity; LAN sign-in (static flags) goes back to off. */
    @After
    public void finish() {
        UTModel.isLanModeEnabled = false;
        UTModel.isLoggedInLocally = false;
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
        }
    }

    /** Runs what is posted to the main looper now and in the next few seconds. */
    protected static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        View v = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        return (T) v;
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Taps a UIButton (its clicks go to the inner image button). */
    protected void tap(int id) {
        view(id).findViewById(R.id.button_icon).performClick();
        idle();
    }

    /** Whether a UIButton takes taps (its inner image button is enabled). */
    protected boolean tappable(int id) {
        return view(id).findViewById(R.id.button_icon).isEnabled();
    }

    protected String buttonText(int uiButton) {
        return ((TextView) view(uiButton).findViewById(R.id.button_text)).getText().toString();
    }

    protected void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The options menu item as the current screens build it. */
    protected MenuItem menuItem(int id) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu.findItem(id);
    }

    /** The current screen's list (R.id.list_view). */
    protected ListView list() {
        return current().getView().findViewById(R.id.list_view);
    }

    /** The alert list's rows: title and whether the row is dimmed as acknowledged. */
    protected List<String> alertRows() {
        ListView list = view(R.id.alert_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.alert_list_item_title)).getText()
                    + (row.getAlpha() < 1f ? " (acknowledged)" : ""));
        }
        return rows;
    }

    protected void openAlert(int position) {
        ListView list = view(R.id.alert_list_view);
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle();
    }

    /** The phone loses its network (true), or gets back the one it had (false). */
    protected void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (off) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(off ? null : network);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest (alert) dialog. */
    protected static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    /** The message of the latest dialog, if it is showing. */
    protected static String dialogMessage() {
        Dialog d = dialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    /** The signed-in session's thermostat of this DSN, or null. */
    protected static AylaDevice device(String dsn) {
        for (AylaDevice d : MiteNia.sharedInstance().getSessionManager(UTModel.AYLA_SESSION_NAME).getDeviceManager().getDevices()) {
            if (d.getDsn().equals(dsn)) {
                return d;
            }
        }
        return null;
    }

    /** Living Room reports a value itself, and the app hears of it. */
    protected static void report(String property, Object value) {
        StubCloud.deviceReports(LIVING_ROOM, property, value);
        idle();
    }

    /** Living Room's property value as the cloud last returned it to the app. */
    protected static Object cloud(String property) {
        return device(LIVING_ROOM).getProperty(property).getValue();
    }

    /** The property's value the cloud holds now, fetched through the device. */
    protected static Object value(AylaDevice device, String name) {
        await(p -> device.fetchProperties(new String[]{name}, p::resolve, p::reject));
        return device.getProperty(name).getValue();
    }

    protected static AylaPropertyTrigger[] triggers(AylaDevice device, String property) {
        value(device, property);
        return (AylaPropertyTrigger[]) await(p -> device.getProperty(property).fetchTriggers(p::resolve, p::reject));
    }

    protected static AylaDeviceAddress address(String dsn) {
        return (AylaDeviceAddress) await(AylaDeviceAddress.getAddressForDevice(device(dsn)));
    }

    /** An SDK call that answers to a promise's resolver. */
    protected interface Call {
        void run(Promise.Resolver resolver);
    }

    protected static Object await(Call call) {
        return await(new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                call.run(this);
            }
        }));
    }

    /** Runs the promise and returns its value; a rejection fails the test. */
    protected static Object await(Promise promise) {
        Object[] result = new Object[1];
        promise.then(value -> result[0] = value).fail(error -> {
            throw new AssertionError(error);
        }).exec();
        idle();
        return result[0];
    }
}
