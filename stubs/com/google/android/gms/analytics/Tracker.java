// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (hits go to the log).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Sends hits of one tracking id.
 */
public class Tracker {
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Analytics", mTrackingId + " " + hit + " screen=" + mScreenName);
    }
}
