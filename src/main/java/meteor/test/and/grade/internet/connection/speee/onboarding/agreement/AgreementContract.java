/*
 * Defines the two sides of the agreement screen: the view that supplies a Context and can close
 * itself two ways, and the user actions its presenter handles.
 */
package meteor.test.and.grade.internet.connection.speee.onboarding.agreement;

import android.content.Context;

public final class AgreementContract {
    public interface AgreementView {
        Context getContext();

        void closeAfterAgreement();

        void closeForSettings();
    }

    public interface AgreementActions {
        void onShown();
        void onAgreed();

        void onGoToSettings();

    }
}
