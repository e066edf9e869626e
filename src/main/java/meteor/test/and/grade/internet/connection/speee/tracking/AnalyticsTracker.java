package meteor.test.and.grade.internet.connection.speee.tracking;

import com.google.android.gms.analytics.i;

/**
 * Single shared holder. Every call does nothing until tracker is set.
 */
public enum AnalyticsTracker {
    INSTANCE;

    public i tracker;

    public com.google.android.gms.analytics.e defaultTracker;

    public final void sendEvent(String category, String action, String label, long value) {
        if (tracker == null) {
            return;
        }

        com.google.android.gms.analytics.f.a_2 ecBuilder = new com.google.android.gms.analytics.f.a_2();

        // Measurement Protocol keys for event category, action, label and value. The value is sent
        // as a decimal string.
        ecBuilder.a("&ec", category);
        ecBuilder.a("&ea", action);
        ecBuilder.a("&el", label);
        ecBuilder.a("&ev", Long.toString(value));

        tracker.a(ecBuilder.a());
    }

    public final void setScreenName(String screenName) {
        if (tracker == null) {
            return;
        }
        tracker.a("&cd", screenName);
        tracker.a(new com.google.android.gms.analytics.f.d().a());
    }
}
