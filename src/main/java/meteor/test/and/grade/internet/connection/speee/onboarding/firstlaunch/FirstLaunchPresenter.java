/*
 * Backs the first-launch screen. isOnboardingDone decides from three stored flags whether
 * onboarding can be skipped. onAgreementNeeded routes to the agreement screen. onContinue applies
 * the stored data-collection choice to the SDK before finishing the screen.
 */
package meteor.test.and.grade.internet.connection.speee.onboarding.firstlaunch;

import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;

public final class FirstLaunchPresenter {
    public AnalyticsTracker eventLogger;
    public FirstLaunchPrefs prefs;
    private FirstLaunchContract.FirstLaunchView view;

    public FirstLaunchPresenter(FirstLaunchContract.FirstLaunchView view, Preferences preferences, AnalyticsTracker eventLogger) {
        this.view = view;
        this.prefs = new FirstLaunchPrefs(preferences);
        this.eventLogger = eventLogger;
    }

    public final void onAgreementNeeded() {
        this.view.openAgreement();
    }

    public static boolean isOnboardingDone() {
        // All three must hold; for example, a user who agreed but still has the first-time flag
        // set gets false.
        return !Preferences.isFirstTimeLaunch() && Preferences.isUpdateHackDone() && Preferences.hasAgreedToCollectData();
    }

    public final void onContinue() {
        // The SDK is set before finishScreen, so it already matches the preference when the screen
        // closes.
        AppUtils.setSdkEnabled(this.view.getContext(), Preferences.isDataCollectionEnabled());
        this.view.finishScreen();
    }
}
