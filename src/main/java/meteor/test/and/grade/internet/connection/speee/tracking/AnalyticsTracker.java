/*
 * Holds one shared analytics tracker and sends event and screen-view hits through it. The tracker
 * and analytics fields are public and start unset, so every send is skipped until other code
 * assigns the tracker.
 */
package meteor.test.and.grade.internet.connection.speee.tracking;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public enum AnalyticsTracker {
    INSTANCE;

    public Tracker tracker;

    public GoogleAnalytics analytics;

    /**
     * The numeric value is set as its decimal text; for example, 42 is sent as "42".
     */
    public final void sendEvent(String category, String action, String label, long value) {
        if (tracker == null) {
            return;
        }

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

        eventBuilder.set("&ec", category);
        eventBuilder.set("&ea", action);
        eventBuilder.set("&el", label);
        eventBuilder.set("&ev", Long.toString(value));

        tracker.send(eventBuilder.build());
    }

    /**
     * The screen name is stored on the tracker before the hit is built, so the screen view and any
     * later hits carry it.
     */
    public final void setScreenName(String screenName) {
        if (tracker == null) {
            return;
        }
        tracker.set("&cd", screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
