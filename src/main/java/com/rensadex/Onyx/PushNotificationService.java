/*
 * Sets up and receives Firebase Cloud Messaging push notifications. init checks for Play Services,
 * creates the notification channel on Android O and later, and fetches the instance registration
 * token, which getRegistrationToken caches in a static field for later callers. onMessageReceived
 * turns each non-empty data payload into a notification on that channel, with text from the
 * "message" entry and a tap action that opens this app's launcher activity.
 */
package com.rensadex.Onyx;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.mitenia.aylasdk.MiteNia;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PushNotificationService extends FirebaseMessagingService {
    /**
     * Shared across calls and instances; once set, getRegistrationToken resolves with it without
     * asking Firebase again.
     */
    private static String registrationToken;
    /**
     * Used both by createNotificationChannel and by the builder in onMessageReceived, so posted
     * notifications land on the registered channel.
     */
    private static String NOTIFICATION_CHANNEL_ID = "onyx_push_notification_channel";

    public static void init() {
        // Without Play Services the user sees a toast, and neither the channel nor the token is
        // set up.
        if (!playServicesAvailable()) {
            Toast.makeText(MiteNia.sharedInstance().getContext(), "Push notifications not supported", Toast.LENGTH_LONG).show();
            return;
        }
        createNotificationChannel();
        // The Promise's outcome is not used here; a successful lookup leaves the token in
        // registrationToken.
        getRegistrationToken().exec();
    }

    public static Promise getRegistrationToken() {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                if (registrationToken != null) {
                    resolve(registrationToken);
                    return;
                }
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                    // A failed task rejects with a fixed message and leaves the cache null, so a
                    // later call asks Firebase again.
                    if (!task.isSuccessful()) {
                        reject("Couldn't retrieve Instance Id");
                        return;
                    }
                    registrationToken = task.getResult().getToken();
                    resolve(registrationToken);
                });
            }
        });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Only data payloads are handled; a message without data produces no notification.
        if (data == null || data.isEmpty()) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // Tapping opens the launcher activity found at runtime rather than a fixed class.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, getLauncherActivity()), 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("message")))
                .setContentText(data.get("message"))
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(contentIntent);

        // The current time, cut down to an int, serves as the notification id, so separate
        // messages normally get separate notifications instead of replacing one another.
        notificationManager.notify((int)System.currentTimeMillis(), notificationBuilder.build());
    }

    /**
     * Queries every MAIN/LAUNCHER activity and returns the class of the first one in this package;
     * falls back to OnyxActivity when none matches or its class can't be loaded.
     */
    private Class getLauncherActivity() {
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();

        Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(resolveIntent, 0);
        Iterator<ResolveInfo> iter = resolveInfoList.iterator();
        ResolveInfo resolveInfo;
        Class c;

        while (iter.hasNext()) {
            resolveInfo = iter.next();
            if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                try {
                    c = Class.forName(resolveInfo.activityInfo.name);
                } catch (ClassNotFoundException e) {
                    return OnyxActivity.class;
                }
                return c;
            }
        }
        return OnyxActivity.class;
    }

    private static boolean playServicesAvailable() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MiteNia.sharedInstance().getContext());
        return resultCode == ConnectionResult.SUCCESS;
    }

    private static void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String channelName = MiteNia.sharedInstance().getContext().getString(R.string.push_notification_channel);
        // IMPORTANCE_HIGH lets these notifications make sound and show prominently on O and later,
        // where the builder's PRIORITY_MAX no longer applies.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = MiteNia.sharedInstance().getContext().getSystemService(NotificationManager.class);
        // Channel setup is quietly skipped if the system service is unavailable.
        if (notificationManager == null) {
            return;
        }
        notificationManager.createNotificationChannel(channel);
    }
}
