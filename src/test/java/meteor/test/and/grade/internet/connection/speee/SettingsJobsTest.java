/*
 * Drives the settings screens the way a user reaches them: MainActivity opens the hub from its
 * drawer, the hub's cards start the general, data-collection and experience screens, and each test
 * taps switches and labels there. openHub keeps the main controller in a field so a test can bring
 * MainActivity back and deliver the hub's result to it. Assertions read stored Preferences, views,
 * tracker hits and the period returned by g_2.scheduledPeriodMs. setUp fixes the background
 * interval to BASE_MS through a system property, which tearDown clears.
 */
package meteor.test.and.grade.internet.connection.speee;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.opensignal.datacollection.g_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import meteor.test.and.grade.internet.connection.speee.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speee.activities.SettingsActivity;
import meteor.test.and.grade.internet.connection.speee.activities.SettingsDataCollectionActivity;
import meteor.test.and.grade.internet.connection.speee.activities.SettingsGeneralActivity;
import meteor.test.and.grade.internet.connection.speee.activities.SettingsMeteoricExperienceActivity;
import meteor.test.and.grade.internet.connection.speee.customviews.CustomViewPager;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterBadgeController;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;

import static meteor.test.and.grade.internet.connection.speee.TestSupport.field;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.slide;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings screens and background data collection, reached from the drawer as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * One hour in milliseconds; the frequency levels are expected to divide it by 1, 2 or 4, so
     * HIGH gives 900,000 ms.
     */
    private static final long BASE_MS = 3_600_000L;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Set before any activity is built, so anything reading the property during the test sees
        // BASE_MS.
        System.setProperty("speedtest.background.interval.ms", String.valueOf(BASE_MS));
    }

    @After
    public void tearDown() {
        System.clearProperty("speedtest.background.interval.ms");
    }

    /** Starts the main screen, picks "Settings" in the drawer and opens the hub it asks for. */
    private SettingsActivity openHub() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The speed-test tab keeps tabs and drawer locked through its 3.7 s intro.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        NavigationView nav = main.get().findViewById(R.id.navigationView);
        // Selects the drawer item as a tap would; MainActivity is expected to answer with
        // startActivityForResult.
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        // 3000 is the request code under which MainActivity later receives the hub's result.
        assertEquals(3000, request.requestCode);
        // Main goes to the background while the hub is in front; the swipe test later restarts it
        // through this same controller.
        main.pause().stop();
        // The hub is built from the intent main sent, so any extras on it reach the hub.
        return Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
    }

    /** Taps a hub card and opens the screen it starts. */
    private <T extends Activity> ActivityController<T> openCard(Activity hub, int card, Class<T> type) {
        hub.findViewById(card).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each card tap is
        // checked once and in order.
        Intent intent = shadowOf(hub).getNextStartedActivity();
        // Compared by class name, since the intent holds only a component name.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void hubShowsVersionAndItsCardsOpenTheSettingsScreens() {
        SettingsActivity hub = openHub();
        // The version is expected as the name followed by the code in brackets.
        assertEquals("1.0 (1)", text(hub.getWindow().getDecorView(), R.id.tvMeteorVersion));
        openCard(hub, R.id.cardSettingsGeneral, SettingsGeneralActivity.class);
        ActivityController<SettingsDataCollectionActivity> data =
                openCard(hub, R.id.cardSettingsDataCollection, SettingsDataCollectionActivity.class);
        // The data-collection screen learns it was opened from settings through this extra.
        assertEquals("SETTINGS", data.getIntent().getStringExtra("EXTRAS_ORIGIN"));
        openCard(hub, R.id.cardSettingsMeteoricExperience, SettingsMeteoricExperienceActivity.class);
    }

    @Test
    public void monsterSwitchAndLabelStoreThePreferenceAndDismissOrRevealTheBadge() throws Exception {
        SettingsActivity hub = openHub();
        // badgeLayout is private, so TestSupport.field reads it from the controller singleton.
        View badge = (View) field(MonsterBadgeController.getInstance(), "badgeLayout");
        assertEquals(View.VISIBLE, badge.getVisibility());

        hub.findViewById(R.id.switchMonster).performClick();
        // Two seconds of looper time let the badge's hide run before its visibility is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(Preferences.isMonsterEnabled());
        assertEquals(View.GONE, badge.getVisibility());

        // Counting from here keeps any hits from the switch tap out of the one-event check.
        int hits = AnalyticsTracker.INSTANCE.tracker.getSentHits().size();
        hub.findViewById(R.id.tvMonsterVisibility).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(Preferences.isMonsterEnabled());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // one tap, one event
        assertEquals(hits + 1, AnalyticsTracker.INSTANCE.tracker.getSentHits().size());
    }

    @Test
    public void swipeSettingsAreStoredAndMainAppliesThemOnReturn() {
        // commit writes synchronously, so both values are stored before MainActivity reads them at
        // start-up.
        Preferences.getPrefs().edit().putBoolean("pref_swipe_tabs", true).putBoolean("pref_swipe_menu", true).commit();
        SettingsActivity hub = openHub();
        CustomViewPager pager = main.get().findViewById(R.id.viewPager);
        DrawerLayout drawer = main.get().findViewById(R.id.drawerLayout);
        // Unlocked, because swipe-to-open was stored as on.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));

        SettingsGeneralActivity general =
                openCard(hub, R.id.cardSettingsGeneral, SettingsGeneralActivity.class).get();
        // Tapping the title toggles the same preference its switch does; the next line taps the
        // menu switch itself.
        general.findViewById(R.id.tvSwipeBetweenTabsTitle).performClick();
        general.findViewById(R.id.swSwipeToOpenMenu).performClick();
        assertFalse(Preferences.isSwipeTabsEnabled());
        assertFalse(Preferences.isSwipeMenuEnabled());

        // Main comes back to the front before the result arrives, as after the hub finishes.
        main.restart().resume();
        // The shadow matches this intent against the one main started for result, so it must name
        // the same component; MainActivity is then expected to apply the stored swipe settings.
        shadowOf(main.get()).receiveResult(new Intent(main.get(), SettingsActivity.class), Activity.RESULT_OK, null);
        assertFalse(pager.swipeEnabled);
        // Locked closed, so the drawer can no longer be swiped open.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void colourBlindChoiceIsStoredAndTheScreensThenUseTheRedTheme() {
        SettingsActivity hub = openHub();
        SettingsGeneralActivity general =
                openCard(hub, R.id.cardSettingsGeneral, SettingsGeneralActivity.class).get();
        general.findViewById(R.id.swColourBlindMode).performClick();
        assertTrue(Preferences.isColorBlindModeOn());
        // The radio group for the colour-blind variants shows only while the mode is on.
        assertEquals(View.VISIBLE, general.findViewById(R.id.layoutColorBlindRadioGroup).getVisibility());
        general.findViewById(R.id.rbRedBlind).performClick();
        assertEquals(Preferences.Theme.COLOR_BLIND_RED, Preferences.getSelectedTheme());

        // A new screen reads the stored theme when created; location is not granted here, so the
        // status uses the colour-blind denied colour.
        SettingsGeneralActivity again = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        assertEquals(ContextCompat.getColor(again, R.color.cb_permission_denied),
                ((TextView) again.findViewById(R.id.tvLocationStatus)).getCurrentTextColor());
    }

    @Test
    public void permissionButtonsOpenTheAppsSystemSettingsAndTheStatusFollowsOnReturn() {
        SettingsActivity hub = openHub();
        SettingsGeneralActivity general =
                openCard(hub, R.id.cardSettingsGeneral, SettingsGeneralActivity.class).get();
        ShadowActivity.IntentForResult request = null;
        // Each button must open the app's own details page in system settings under request code
        // 100; the loop leaves request holding the last one, for phone state.
        for (int button : new int[]{R.id.btChangeLocationPermission, R.id.btChangePhoneStatePermission}) {
            general.findViewById(button).performClick();
            request = shadowOf(general).getNextStartedActivityForResult();
            assertEquals(100, request.requestCode);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, request.intent.getAction());
            assertEquals("package:" + general.getPackageName(), request.intent.getDataString());
        }
        // No permission has been granted yet in this test, so the status starts as off.
        assertEquals(general.getString(R.string.location_access_is_off), text(general.getWindow().getDecorView(), R.id.tvLocationStatus));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is RESULT_CANCELED, yet the status is expected to be read again from the now
        // granted permission.
        shadowOf(general).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(general.getString(R.string.location_access_is_on), text(general.getWindow().getDecorView(), R.id.tvLocationStatus));
        // With location granted, the button offers to deny it instead.
        assertEquals(general.getString(R.string.settings_deny_permission), text(general.getWindow().getDecorView(), R.id.btChangeLocationPermission));
    }

    @Test
    public void dataCollectionFromSettingsIsStoredAndSchedulesOrStopsBackgroundTestsOnLeaving() throws Exception {
        SettingsActivity hub = openHub();
        ActivityController<SettingsDataCollectionActivity> data =
                openCard(hub, R.id.cardSettingsDataCollection, SettingsDataCollectionActivity.class);
        // Tapping the title, like the switch, turns collection on.
        data.get().findViewById(R.id.tvDataContributionTitle).performClick();
        assertTrue(Preferences.isDataCollectionEnabled());
        // Step 2 is the highest slider position, stored as HIGH.
        slide(data.get().findViewById(R.id.sliderDataCollection), 2);
        assertEquals(Preferences.DataFrequency.HIGH, Preferences.getDataCollectionFrequency());
        assertEquals(data.get().getString(R.string.data_contribution_high), text(data.get().getWindow().getDecorView(), R.id.tvContributionLevel));
        // Nothing is scheduled while the screen is still open.
        assertEquals(0, g_2.scheduledPeriodMs());
        data.pause().stop().destroy();
        // Leaving the screen schedules at BASE_MS / 4 = 900,000 ms for HIGH.
        assertEquals(BASE_MS / 4, g_2.scheduledPeriodMs());

        data = openCard(hub, R.id.cardSettingsDataCollection, SettingsDataCollectionActivity.class);
        // Collection is on from the first visit, so this tap turns it off.
        data.get().findViewById(R.id.swDataCollection).performClick();
        assertFalse(Preferences.isDataCollectionEnabled());
        // Pausing alone is enough to clear the schedule.
        data.pause();
        assertEquals(0, g_2.scheduledPeriodMs());
    }

    @Test
    public void eachFrequencyLevelSchedulesAtItsScale() throws Exception {
        // Enabled beforehand, so each visit schedules on pause without a tap.
        Preferences.setDataCollectionEnabled(true);
        SettingsActivity hub = openHub();
        int[] scale = {1, 2, 4};
        // Steps are visited out of order, 0, 2 then 1, giving 3,600,000, 900,000 and 1,800,000 ms;
        // each visit opens a new screen from the hub.
        for (int step : new int[]{0, 2, 1}) {
            ActivityController<SettingsDataCollectionActivity> data =
                    openCard(hub, R.id.cardSettingsDataCollection, SettingsDataCollectionActivity.class);
            slide(data.get().findViewById(R.id.sliderDataCollection), step);
            data.pause();
            assertEquals(BASE_MS / scale[step], g_2.scheduledPeriodMs());
        }
    }

    @Test
    public void meteoricExperienceSwitchIsStored() {
        SettingsActivity hub = openHub();
        SettingsMeteoricExperienceActivity screen =
                openCard(hub, R.id.cardSettingsMeteoricExperience, SettingsMeteoricExperienceActivity.class).get();
        // The title tap turns the experience on; the switch tap then turns it back off.
        screen.findViewById(R.id.tvRateExperienceTitle).performClick();
        assertTrue(Preferences.isMeteoricExperienceOn());
        screen.findViewById(R.id.swMeteoricExperience).performClick();
        assertFalse(Preferences.isMeteoricExperienceOn());
    }
}
