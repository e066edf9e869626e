// Stands in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics. Nothing is
// sent anywhere: trackers keep their hits in memory and log them, and activity start and stop
// reports are only logged.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracker configuration is not read, as no hit is sent anywhere.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
        Log.i(Tracker.TAG, "activity start: " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i(Tracker.TAG, "activity stop: " + activity.getClass().getSimpleName());
    }
}
