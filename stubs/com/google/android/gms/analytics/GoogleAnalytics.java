// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (hits go to the log).
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Entry point of the analytics service.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
