/*
 * Checks, mostly through tables of stored preference values, the rules behind OnboardingJobsTest's
 * flows. Table rows first clear the preferences and store only the keys under test. They then
 * launch, or call Application.onCreate directly, and check the activity started, the period from
 * g_2.scheduledPeriodMs and the collection flag. setUp matches OnboardingJobsTest's, so BASE_MS /
 * 4 is the expected period for frequency 2. The agreement tests walk launch, follow and the
 * settings screen as a user would.
 */
package meteor.test.and.grade.internet.connection.speee;

import static meteor.test.and.grade.internet.connection.speee.OnboardingJobsTest.BASE_MS;
import static meteor.test.and.grade.internet.connection.speee.OnboardingJobsTest.clickDescriptionLink;
import static meteor.test.and.grade.internet.connection.speee.OnboardingJobsTest.follow;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.lastHit;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.opensignal.datacollection.g_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import meteor.test.and.grade.internet.connection.speee.activities.AgreementActivity;
import meteor.test.and.grade.internet.connection.speee.activities.SettingsDataCollectionActivity;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;

/**
 * The rules the start and onboarding jobs rest on: the welcome screen's routing, the consent rule the
 * Application applies at each start, and what agreeing does after a visit to the data collection settings.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingRulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.server();
        System.setProperty("speedtest.background.interval.ms", Long.toString(BASE_MS));
        OnboardingJobsTest.freshSdkScale();
    }

    /**
     * commit writes synchronously, so the value is in place before the next launch reads it.
     */
    private static void store(String key, boolean value) {
        Preferences.getPrefs().edit().putBoolean(key, value).commit();
    }

    @Test
    public void welcomeRoutesByFirstLaunchUpdateStepAndAgreement() throws Exception {
        // first launch, update step done, agreed -> activity started, or null to stay on the welcome screen
        Object[][] rows = {
                {true, false, false, null},
                {false, false, false, null},
                {false, false, true, null},
                {false, true, false, "AgreementActivity"},
                {false, true, true, "MainActivity"},
        };
        for (Object[] row : rows) {
            // Clearing first stops one row's keys from carrying into the next row.
            Preferences.getPrefs().edit().clear().commit();
            store("pref_is_first_time_launch", (Boolean) row[0]);
            store("pref_update_hack_done", (Boolean) row[1]);
            store("pref_has_user_agreed_to_collect_data", (Boolean) row[2]);
            Activity welcome = launch();
            Intent next = shadowOf(welcome).getNextStartedActivity();
            // getShortClassName gives the class name relative to the package, for example
            // .activities.MainActivity, which matches how the expected value is built.
            String name = next == null ? null : next.getComponent().getShortClassName();
            assertEquals(row[3] == null ? null : ".activities." + row[3], name);
            // The welcome screen finishes only when it routes away.
            assertEquals(row[3] != null, welcome.isFinishing());
            if (row[3] == null) {
                // Staying marks the launch done, so the next start is routed.
                assertFalse(Preferences.isFirstTimeLaunch());
                assertTrue(Preferences.isUpdateHackDone());
            }
        }
    }

    @Test
    public void applicationEnablesSdkOnlyWithCollectionOnAndAgreedOrNotSeenAndSwitchesDeclinedOff() {
        // collection on, agreed, seen agreement -> SDK scheduled, collection still on afterwards
        boolean[][] rows = {
                {true, false, false, true, true},
                {true, true, false, true, true},
                {true, true, true, true, true},
                {true, false, true, false, false},
                {false, false, false, false, false},
                {false, true, false, false, false},
                {false, true, true, false, false},
                {false, false, true, false, false},
        };
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Reading the table: with collection on, either agreement or an unseen agreement screen
        // schedules at BASE_MS / 4. Seen but not agreed schedules nothing and switches collection
        // off. With collection off, nothing is scheduled whatever the other two values are.
        for (boolean[] row : rows) {
            // Frequency 2 is stored in every row, so a scheduled row reads BASE_MS / 4.
            Preferences.getPrefs().edit().clear().putInt("pref_data_collection_frequency", 2).commit();
            store("pref_data_collection_enabled", row[0]);
            store("pref_has_user_agreed_to_collect_data", row[1]);
            store("pref_has_user_seen_agreement_activity", row[2]);
            // onCreate is called again on the running Application, as each start would call it,
            // without a new process.
            app.onCreate();
            assertEquals(row[3] ? BASE_MS / 4 : 0, g_2.scheduledPeriodMs());
            assertEquals(row[4], Preferences.isDataCollectionEnabled());
        }
    }

    @Test
    public void agreementShownMarksSeenAndHoldsCollectionOffUntilAgreed() throws Exception {
        // The first launch marks the launch done, so the second goes to the agreement. Collection
        // is switched on beforehand to show that the agreement screen turns it off.
        launch();
        store("pref_data_collection_enabled", true);
        Activity second = launch();
        follow(second, AgreementActivity.class);
        // Showing the agreement marks it seen, switches collection off, schedules nothing, and
        // sends the Agreement shown event.
        assertTrue(Preferences.hasSeenAgreementActivity());
        assertFalse(Preferences.isDataCollectionEnabled());
        assertEquals(0, g_2.scheduledPeriodMs());
        assertEquals("Agreement shown", lastHit().get("&ea"));
    }

    private static ActivityController<SettingsDataCollectionActivity> openSettings(AgreementActivity agreement) {
        clickDescriptionLink(agreement);
        Intent next = shadowOf(agreement).getNextStartedActivity();
        ActivityController<SettingsDataCollectionActivity> settings =
                Robolectric.buildActivity(SettingsDataCollectionActivity.class, next).setup();
        // Runs what setup posted to the main looper before the caller reads the screen; the next
        // test relies on the slider having a width by then.
        ShadowLooper.idleMainLooper();
        return settings;
    }

    @Test
    public void collectionKeptOnInSettingsIsScheduledAtTheFrequencyChosenThere() throws Exception {
        launch();
        AgreementActivity agreement = follow(launch(), AgreementActivity.class);
        ActivityController<SettingsDataCollectionActivity> settings = openSettings(agreement);
        View slider = settings.get().findViewById(R.id.sliderDataCollection);
        assertTrue(slider.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // Pressing and lifting on the slider's last pixel (width - 1) picks its top end, HIGH.
        float x = slider.getWidth() - 1;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        assertEquals(Preferences.DataFrequency.HIGH, Preferences.getDataCollectionFrequency());
        settings.pause().stop().destroy();
        // leaving the screen opened from the agreement only stores the choice
        assertEquals(0, g_2.scheduledPeriodMs());

        agreement.findViewById(R.id.buttonAgree).performClick();
        assertTrue(Preferences.isDataCollectionEnabled());
        // Agreeing after that visit turns collection on, schedules at BASE_MS / 4, and sends the
        // kept-enabled event.
        assertEquals(BASE_MS / 4, g_2.scheduledPeriodMs());
        assertEquals("Data collection kept enabled from settings", lastHit().get("&ea"));
    }

    @Test
    public void aSecondSettingsVisitDoesNotTurnBackOnWhatTheFirstSwitchedOff() throws Exception {
        launch();
        AgreementActivity agreement = follow(launch(), AgreementActivity.class);
        ActivityController<SettingsDataCollectionActivity> settings = openSettings(agreement);
        // The first visit switches collection off.
        settings.get().findViewById(R.id.swDataCollection).performClick();
        settings.pause().stop().destroy();

        settings = openSettings(agreement);
        // On the second visit the switch shows as off, so leaving does not turn collection back
        // on.
        assertFalse(((CompoundButton) settings.get().findViewById(R.id.swDataCollection)).isChecked());
        settings.pause().stop().destroy();
        agreement.findViewById(R.id.buttonAgree).performClick();
        // Agreeing after both visits keeps collection off and schedules nothing.
        assertFalse(Preferences.isDataCollectionEnabled());
        assertEquals(0, g_2.scheduledPeriodMs());
    }
}
