/*
 * Declares what the first-launch presenter needs from its screen: a Context, finishing itself and
 * opening the agreement.
 */
package meteor.test.and.grade.internet.connection.speee.onboarding.firstlaunch;

import android.content.Context;

public final class FirstLaunchContract {

    public interface FirstLaunchView {
        Context getContext();

        void finishScreen();

        void openAgreement();

    }
}
