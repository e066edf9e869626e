/*
 * Handles the agreement screen's three user events, logging each to analytics, writing onboarding
 * flags to Preferences and switching data collection through AppUtils. onShown turns collection
 * off. onGoToSettings and onAgreed decide whether it ends up on. settingsOpened is the state
 * shared between calls: once onGoToSettings has run, onAgreed keeps the collection flag as
 * settings left it instead of forcing it on. onAgreed always finishes by closing the view.
 */
package meteor.test.and.grade.internet.connection.speee.onboarding.agreement;

import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;

public final class AgreementPresenter implements AgreementContract.AgreementActions {
    private PrefsWrapper prefsWrapper;
    private AgreementContract.AgreementView view;
    private AnalyticsTracker eventLogger;
    /**
     * Becomes true on the first onGoToSettings call and is never reset.
     */
    private boolean settingsOpened;

    public AgreementPresenter(AgreementContract.AgreementView view, Preferences preferences, AnalyticsTracker eventLogger) {
        this.view = view;
        this.prefsWrapper = new PrefsWrapper(preferences);
        this.eventLogger = eventLogger;
    }

    @Override
    public final void onShown() {
        eventLogger.sendEvent("AgreementActivity", "Agreement shown", "", -1L);
        Preferences.getPrefs().edit().putBoolean("pref_has_user_seen_agreement_activity", true).commit();
        // Collection stays off from first display until onAgreed or onGoToSettings turns it on.
        Preferences.setDataCollectionEnabled(false);
        AppUtils.initSdk(this.view.getContext());
    }

    @Override
    public final void onAgreed() {
        eventLogger.sendEvent("AgreementActivity", "Agreed", "", -1L);
        Preferences.getPrefs().edit().putBoolean("pref_has_user_agreed_to_collect_data", true).commit();
        // The analytics event picks one of three cases: settings never opened, settings opened and
        // collection turned off there, or settings opened and collection left on.
        if (!this.settingsOpened) {
            eventLogger.sendEvent("AgreementActivity", "Data collection enabled with agreement", "", -1L);
        } else if (!Preferences.isDataCollectionEnabled()) {
            eventLogger.sendEvent("AgreementActivity", "Data collection disabled from settings", "", -1L);
        } else {
            eventLogger.sendEvent("AgreementActivity", "Data collection kept enabled from settings", "", -1L);
        }
        // Without a settings visit, collection is switched on here; after a visit, the value
        // chosen in settings stands.
        if (!this.settingsOpened) {
            Preferences.setDataCollectionEnabled(true);
        }
        // The SDK follows the final flag; when it is on, measurements are scheduled at the stored
        // frequency, otherwise initSdk is called again.
        AppUtils.setSdkEnabled(this.view.getContext(), Preferences.isDataCollectionEnabled());
        if (Preferences.isDataCollectionEnabled()) {
            AppUtils.scheduleMeasurements(this.view.getContext(), Preferences.getDataCollectionFrequency());
        } else {
            AppUtils.initSdk(this.view.getContext());
        }
        this.view.closeAfterAgreement();
    }

    @Override
    public final void onGoToSettings() {
        eventLogger.sendEvent("AgreementActivity", "Go to settings", "", -1L);
        // Only the first visit turns collection on, so settings opens with it on; later visits
        // keep whatever the user set there.
        if (!this.settingsOpened) {
            Preferences.setDataCollectionEnabled(true);
        }
        this.settingsOpened = true;
        this.view.closeForSettings();
    }
}
