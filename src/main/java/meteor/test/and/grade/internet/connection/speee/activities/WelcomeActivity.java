/*
 * Serves as the first screen and sends the user on to the main screen or the agreement screen. On
 * create it either continues right away when onboarding is done, asks for the agreement when the
 * user is past first launch and the update step but has not agreed, or marks this first launch,
 * saves its start time and waits for the button. Each route goes through FirstLaunchPresenter,
 * which is given this activity as its view. finishScreen and openAgreement each open the next
 * screen with a slide and close this one.
 */
package meteor.test.and.grade.internet.connection.speee.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.onboarding.firstlaunch.FirstLaunchContract;
import meteor.test.and.grade.internet.connection.speee.onboarding.firstlaunch.FirstLaunchPresenter;
import meteor.test.and.grade.internet.connection.speee.onboarding.firstlaunch.FirstLaunchPrefs;

public class WelcomeActivity extends BaseActivity implements FirstLaunchContract.FirstLaunchView {
    private FirstLaunchPresenter presenter;

    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        presenter = new FirstLaunchPresenter(this, Preferences.getInstance(), AnalyticsTracker.INSTANCE);

        // Lets go button
        final Button letsGo = (Button) findViewById(R.id.btLetsGo);
        letsGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                presenter.onContinue();
            }
        });

        // route the user
        if (FirstLaunchPresenter.isOnboardingDone()) {
            // Returning users skip the welcome screen through the same call the button makes.
            presenter.onContinue();
        } else if (!Preferences.isFirstTimeLaunch()
                && Preferences.isUpdateHackDone()
                && !Preferences.hasAgreedToCollectData()) {
            // This route covers users who are past first launch and the update step but have not
            // yet agreed to data collection.
            presenter.onAgreementNeeded();
        } else {
            // Otherwise this launch is marked as done, and its start time in milliseconds and the
            // finished update step are written synchronously with commit.
            FirstLaunchPrefs.markNotFirstLaunch();
            final long firstTimeInitiated = System.currentTimeMillis();
            final SharedPreferences prefs = Preferences.getPrefs();
            prefs.edit().putLong("pref_first_start_time", firstTimeInitiated).putBoolean("pref_update_hack_done", true).commit();
        }

    }

    @Override
    public void finishScreen() {
        final Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
        startAndFinish(intent);
    }

    @Override
    public void openAgreement() {
        final Intent intent = new Intent(WelcomeActivity.this, AgreementActivity.class);
        startAndFinish(intent);
    }

    /**
     * Finishing right after the start takes this screen off the back stack, so back does not
     * return to it.
     */
    private void startAndFinish(final Intent intent) {
        AppUtils.startActivityWithSlide(WelcomeActivity.this, intent);
        finish();
    }

    @Override
    public Context getContext() {
        // This returns the application context, not the activity itself.
        return getApplicationContext();
    }
}
