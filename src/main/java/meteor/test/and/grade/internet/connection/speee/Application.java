/*
 * Starts the app process. It stores the instance that getAppContext relies on, decides from stored
 * preferences whether the measurement SDK runs and how often it measures, then starts AppsFlyer
 * tracking and wires a Google Analytics tracker into the shared AnalyticsTracker. The instance
 * must be set before anything calls getAppContext.
 */
package meteor.test.and.grade.internet.connection.speee;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerLib;
import com.c.a.a_2;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.opensignal.datacollection.measurements.d.b_2;

import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;

public class Application extends MultiDexApplication {
    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Preferences.getInstance();
        boolean collectDataEnabled = Preferences.isDataCollectionEnabled();
        boolean hasAgreedToCollectData = Preferences.hasAgreedToCollectData();
        boolean hasSeenAgreementActivity = Preferences.hasSeenAgreementActivity();
        // The SDK runs only when collection is on and the user either agreed or has not yet seen
        // the agreement screen. For example, on, not agreed and not seen gives true, while not
        // agreed but seen gives false.
        boolean enableSdk = collectDataEnabled && (hasAgreedToCollectData || !hasSeenAgreementActivity);
        AppUtils.setSdkEnabled(getApplicationContext(), enableSdk);
        boolean sdkDisabledOnFirstUse = !hasAgreedToCollectData && hasSeenAgreementActivity;
        // The user saw the agreement but did not agree: the SDK is still initialised, but
        // collection is switched off, so this launch and later ones schedule no measurements.
        if (sdkDisabledOnFirstUse) {
            AppUtils.initSdk(instance.getApplicationContext());
            Preferences.setDataCollectionEnabled(false);
        } else {
            // Re-reads the preference instead of reusing collectDataEnabled; measurements are
            // scheduled at the stored frequency only when it is on.
            if (Preferences.isDataCollectionEnabled()) {
                Preferences.DataFrequency currentFrequency = Preferences.getDataCollectionFrequency();
                AppUtils.scheduleMeasurements(getApplicationContext(), currentFrequency);
            }
        }

        // Touches the library's static instance; the value itself is not used
        a_2 libraryInstance = a_2.a;
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null);
        AppsFlyerLib.getInstance().setCustomerUserId(b_2.a());
        AppsFlyerLib.getInstance().startTracking(this);

        AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
        tracker.analytics = GoogleAnalytics.getInstance(this);
        tracker.tracker = tracker.analytics.newTracker(R.xml.global_tracker);
    }

    /**
     * Valid only after onCreate has stored instance; an earlier call throws a
     * NullPointerException.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
