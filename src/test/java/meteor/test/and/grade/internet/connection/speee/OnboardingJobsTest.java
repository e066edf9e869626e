/*
 * Follows a user from the launcher intent through the welcome, agreement and data collection
 * settings screens to MainActivity. It checks the stored consent, the analytics hits, and the
 * period reported by g_2.scheduledPeriodMs afterwards. Each hop goes through follow, which takes
 * the intent the current activity started and builds the next activity from it, so a test only
 * moves on where the app itself moved. setUp resets TestSupport's singletons, fixes the
 * speedtest.background.interval.ms property to BASE_MS and puts g_2's scale back to 2, because
 * periods are asserted against BASE_MS. OnboardingRulesTest reuses BASE_MS, freshSdkScale, follow
 * and clickDescriptionLink from here.
 */
package meteor.test.and.grade.internet.connection.speee;

import static meteor.test.and.grade.internet.connection.speee.TestSupport.lastHit;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.widget.TextView;

import com.opensignal.datacollection.g_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import meteor.test.and.grade.internet.connection.speee.activities.AgreementActivity;
import meteor.test.and.grade.internet.connection.speee.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speee.activities.SettingsDataCollectionActivity;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.LinkSpan;

/**
 * Start and onboarding as a user goes through them, from the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobsTest {
    /**
     * One hour in milliseconds; with a stored frequency of 2, the expected period is BASE_MS / 4,
     * which is 900000 ms.
     */
    static final long BASE_MS = 3600000L;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.server();
        // Set before any activity starts, so the period checks compare against a known base.
        System.setProperty("speedtest.background.interval.ms", Long.toString(BASE_MS));
        freshSdkScale();
    }

    /** The SDK stand-in's frequency scale outlives each test's process: back to its fresh value. */
    static void freshSdkScale() throws Exception {
        java.lang.reflect.Field scale = g_2.class.getDeclaredField("scale");
        scale.setAccessible(true);
        // scale is static, so setInt ignores the target and null is passed.
        scale.setInt(null, 2);
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        // getNextStartedActivity takes the intent off the queue, and a wrong class name fails the
        // test before anything is built.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup() runs the new activity through resume, so any routing it does when it starts runs
        // too.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    static void clickDescriptionLink(AgreementActivity agreement) {
        TextView description = (TextView) agreement.findViewById(R.id.descriptionAgreement);
        Spanned text = (Spanned) description.getText();
        // The description must hold exactly one LinkSpan; calling its onClick stands for tapping
        // the linked text.
        LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(description);
    }

    @Test
    public void firstLaunchShowsWelcomeThenLetsGoOpensMainWithThreeTabs() throws Exception {
        // Application made this process's tracker before the test began.
        assertTrue(AnalyticsTracker.INSTANCE.tracker.getSentHits().isEmpty());
        Activity welcome = launch();
        assertEquals("WelcomeActivity", welcome.getClass().getSimpleName());
        // The first launch stays on the welcome screen and starts nothing.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // Application ran first: the consent rule reached the SDK and analytics is live.
        assertEquals(0, g_2.scheduledPeriodMs());
        assertSame(RuntimeEnvironment.getApplication(), g_2.a);

        welcome.findViewById(R.id.btLetsGo).performClick();
        // Let's go finishes the welcome screen and starts MainActivity.
        assertTrue(welcome.isFinishing());
        MainActivity main = follow(welcome, MainActivity.class);
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
        // The first hit sent carries SpeedtestFragment as its screen name (&cd), so the main
        // screen opens on the speed test tab.
        assertEquals("SpeedtestFragment", AnalyticsTracker.INSTANCE.tracker.getSentHits().get(0).get("&cd"));
    }

    @Test
    public void returningUserWhoHasNotAgreedGoesToAgreementAndAfterAgreeingToMain() throws Exception {
        // The first launch only marks the launch done. The second finishes at once and goes to the
        // agreement, because nothing has been agreed yet.
        launch();
        Activity second = launch();
        assertTrue(second.isFinishing());
        AgreementActivity agreement = follow(second, AgreementActivity.class);

        agreement.findViewById(R.id.buttonAgree).performClick();
        // After agreeing, a new launch goes straight to MainActivity.
        Activity third = launch();
        assertTrue(third.isFinishing());
        follow(third, MainActivity.class);
    }

    @Test
    public void agreeStoresAgreementTurnsCollectionOnAndSchedulesAtStoredFrequency() throws Exception {
        launch();
        AgreementActivity agreement = follow(launch(), AgreementActivity.class);
        assertFalse(Preferences.isDataCollectionEnabled());
        // Frequency 2 is stored before agreeing, so agreeing schedules at BASE_MS / 4.
        Preferences.getPrefs().edit().putInt("pref_data_collection_frequency", 2).commit();

        agreement.findViewById(R.id.buttonAgree).performClick();
        assertTrue(Preferences.hasAgreedToCollectData());
        assertTrue(Preferences.isDataCollectionEnabled());
        assertEquals(BASE_MS / 4, g_2.scheduledPeriodMs());
        assertEquals("Data collection enabled with agreement", lastHit().get("&ea"));
        assertTrue(agreement.isFinishing());
        follow(agreement, MainActivity.class);
    }

    @Test
    public void descriptionLinkOpensDataCollectionSettingsAndTheChoiceThereIsKept() throws Exception {
        launch();
        AgreementActivity agreement = follow(launch(), AgreementActivity.class);

        clickDescriptionLink(agreement);
        // Settings opens on top of the agreement, which stays open for the user to come back to.
        assertFalse(agreement.isFinishing());
        Intent next = shadowOf(agreement).getNextStartedActivity();
        assertEquals(SettingsDataCollectionActivity.class.getName(), next.getComponent().getClassName());
        // The extra marks the settings screen as opened from the agreement.
        assertEquals("AGREEMENT", next.getStringExtra("EXTRAS_ORIGIN"));
        ActivityController<SettingsDataCollectionActivity> settings =
                Robolectric.buildActivity(SettingsDataCollectionActivity.class, next).setup();
        // Collection reads as on while settings is open, so clicking the switch turns it off.
        assertTrue(Preferences.isDataCollectionEnabled());
        settings.get().findViewById(R.id.swDataCollection).performClick();
        settings.pause().stop().destroy();

        // Agreeing after that visit keeps the off choice, schedules nothing, and sends the
        // disabled-from-settings event.
        agreement.findViewById(R.id.buttonAgree).performClick();
        assertTrue(Preferences.hasAgreedToCollectData());
        assertFalse(Preferences.isDataCollectionEnabled());
        assertEquals(0, g_2.scheduledPeriodMs());
        assertEquals("Data collection disabled from settings", lastHit().get("&ea"));
        follow(agreement, MainActivity.class);
    }
}
