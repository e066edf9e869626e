/*
 * Holds the Preferences instance given to AgreementPresenter in the package-visible field prefs.
 */
package meteor.test.and.grade.internet.connection.speee.onboarding.agreement;

import meteor.test.and.grade.internet.connection.speee.rating.Preferences;

final class PrefsWrapper {
    Preferences prefs;

    PrefsWrapper(Preferences prefs) {
        this.prefs = prefs;
    }
}
