// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaDeviceNotification.
package com.mitenia.aylasdk;

import com.android.volley.Response;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule on a device's connection kept by the service (e.g. connection lost for longer than the
 * threshold, in seconds); its application triggers say whom to tell.
 */
public class AylaDeviceNotification {
    public enum NotificationType {
        ConnectionLost, ConnectionRestore, IPChange
    }

    int id;
    private NotificationType mNotificationType;
    private int mThreshold;
    final List<AylaDeviceNotificationApp> apps = new ArrayList<>();

    public NotificationType getNotificationType() { return mNotificationType; }
    public void setNotificationType(NotificationType notificationType) { mNotificationType = notificationType; }
    public int getThreshold() { return mThreshold; }
    public void setThreshold(int threshold) { mThreshold = threshold; }

    public AylaAPIRequest fetchApps(Response.Listener<AylaDeviceNotificationApp[]> listener, ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            return apps.toArray(new AylaDeviceNotificationApp[0]);
        });
    }

    public AylaAPIRequest createApp(AylaDeviceNotificationApp app, Response.Listener<AylaDeviceNotificationApp> listener,
                                    ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            app.id = StubCloud.nextId();
            apps.add(app);
            return app;
        });
    }
}
