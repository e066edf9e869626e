package meteor.test.and.grade.internet.connection.speee.tracking;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Single shared holder. Every call does nothing until tracker is set.
 */
public enum AnalyticsTracker {
    INSTANCE;

    public Tracker tracker;

    public GoogleAnalytics defaultTracker;

    public final void sendEvent(String category, String action, String label, long value) {
        if (tracker == null) {
            return;
        }

        HitBuilders.EventBuilder ecBuilder = new HitBuilders.EventBuilder();

        // Measurement Protocol keys for event category, action, label and value. The value is sent
        // as a decimal string.
        ecBuilder.set("&ec", category);
        ecBuilder.set("&ea", action);
        ecBuilder.set("&el", label);
        ecBuilder.set("&ev", Long.toString(value));

        tracker.send(ecBuilder.build());
    }

    public final void setScreenName(String screenName) {
        if (tracker == null) {
            return;
        }
        tracker.set("&cd", screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
