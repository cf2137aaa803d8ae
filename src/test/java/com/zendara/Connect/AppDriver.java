package com.zendara.Connect;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.GroupedDevicesAdapter;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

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

    protected ActivityController<ConnectActivity> controller;
    protected ConnectActivity activity;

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

    @After
    public void finish() {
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

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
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
}
