package com.cynevan.android.Manager;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Singleton holding the app's default Google Analytics tracker.
 */
public class AnalyticsTrackers {

    // Placeholder: the app's own Google Analytics property id goes here.
    private static final String TRACKING_ID = "UA-00000000-1";

    private static AnalyticsTrackers sInstance;

    private final Tracker defaultTracker;

    private AnalyticsTrackers(Context context) {
        defaultTracker = GoogleAnalytics.getInstance(context).newTracker(TRACKING_ID);
    }

    public static AnalyticsTrackers getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsTrackers(context.getApplicationContext());
        }

        return sInstance;
    }

    public Tracker getDefaultTracker() {
        return defaultTracker;
    }
}
