/*
 * Exercises the app's push and Wi-Fi hooks under Robolectric. A message handed to
 * PushNotificationService must post exactly one notification on an existing channel whose tap
 * opens ConnectActivity. With Play services reported missing, the start must toast that push is
 * unsupported and create no channel. The Wi-Fi tests send the system's network-state broadcast and
 * watch the local TSTAT_WIFI_CONNECTION broadcast. A thermostat-named network is announced while
 * the activity is visible, and relaunches ConnectActivity in a new task once it is stopped.
 */
package com.zendara.Connect;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.rensadex.Onyx.PushNotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications; the phone joining a thermostat's network reaches WifiStateReceiver. */
public class PushAndWifiStateTest extends AppDriver {
    /**
     * Must match the action the app sends locally, since listen() filters on it.
     */
    private static final String TSTAT_WIFI_CONNECTION = "com.rensadex.Onyx.TSTAT_WIFI_CONNECTION";

    @Test
    public void pushMessagePostsANotificationThatOpensTheApp() {
        start();
        // create() runs the service's onCreate before any message arrives.
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("message", "Living Room: air filter change reminder").build());

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Living Room: air filter change reminder", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // The shadow exposes the intent inside the content PendingIntent, so the test can see
        // which activity a tap starts.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ConnectActivity.class.getName(), opens.getComponent().getClassName());
    }

    /** A phone without Google Play services (test-only shadow of the stand-in's availability check). */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowNoPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Every availability check answers SERVICE_MISSING, whatever the context.
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    @Test
    @Config(shadows = ShadowNoPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void withoutPlayServicesTheStartSaysPushIsNotSupported() {
        start();
        assertEquals("Push notifications not supported", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(nm.getNotificationChannels().isEmpty());
    }

    @Test
    public void joiningAThermostatNetworkTellsTheVisibleApp() {
        start();
        List<Intent> heard = listen();
        joinWifi("Connect-1A2B3C");
        assertEquals(1, heard.size());
        // A network not named like the thermostat's access point must leave the count at one.
        joinWifi("HomeNet");
        assertEquals(1, heard.size());
    }

    @Test
    public void joiningAThermostatNetworkBringsBackTheAppFromTheBackground() {
        start();
        // Pausing then stopping backgrounds the activity, which changes the expected response from
        // a local broadcast to an activity launch.
        controller.pause().stop();
        List<Intent> heard = listen();
        joinWifi("Connect-1A2B3C");
        assertTrue(heard.isEmpty());
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), launch.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
        // context such as a receiver.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private List<Intent> listen() {
        List<Intent> heard = new ArrayList<>();
        // The returned list fills in place as intents arrive, so callers read its size after each
        // joinWifi.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(TSTAT_WIFI_CONNECTION));
        return heard;
    }

    /** The system's broadcast when the phone's Wi-Fi joins this network. */
    private static void joinWifi(String ssid) {
        // The SSID goes in as UTF-8 bytes, and the WifiInfo travels in the broadcast under the
        // wifiInfo extra.
        WifiInfo info = new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra("wifiInfo", info));
        idle();
    }
}
