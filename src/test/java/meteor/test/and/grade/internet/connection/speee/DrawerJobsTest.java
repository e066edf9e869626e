/*
 * Robolectric tests that fire MainActivity's drawer items directly and then check which activity
 * was started, which tab is selected and what was stored or recorded. Each test starts from the
 * state prepared in setUp and opens the activity through startMain, which is shared with
 * MonsterJobsTest. pick is the common step that fires one item and lets posted work run, and
 * runTestFromDrawer builds on it to wait for stored results.
 */
package meteor.test.and.grade.internet.connection.speee;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import meteor.test.and.grade.internet.connection.speee.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speee.activities.MessageMonsterActivity;
import meteor.test.and.grade.internet.connection.speee.activities.SettingsActivity;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;

import static meteor.test.and.grade.internet.connection.speee.MonsterJobsTest.startMain;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.idle;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.lastHit;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's drawer items. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {
    /**
     * Singletons are reset before TestSupport.server() runs, so rows, preferences and hits left by
     * an earlier test are not seen here.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.server();
    }

    /**
     * Fires the item through the drawer's menu by id, as a tap would, without opening the drawer;
     * the idle(200) lets work posted by the item's handler run before the caller asserts.
     */
    static void pick(MainActivity main, int item) {
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(item, 0);
        idle(200);
    }

    /** Picks "Run speed test" and waits until the stored results reach the given count. */
    static void runTestFromDrawer(MainActivity main, long results) throws Exception {
        pick(main, R.id.nav_run_speedtest);
        // Polls for at most 300 rounds, each one running idle(100) and then sleeping 50 ms of
        // wall-clock time, so a result written off the main thread has time to land; the loop
        // stops as soon as the row count reaches results.
        for (int i = 0; i < 300 && SpeedDatabase.getInstance().countRows() < results; i++) {
            idle(100);
            Thread.sleep(50);
        }
        // If the rounds ran out first, this check fails and reports the count that was reached.
        assertEquals(results, SpeedDatabase.getInstance().countRows());
    }

    @Test
    public void runSpeedTestSwitchesToTheFirstTabAndRunsATest() throws Exception {
        Preferences.setFlag("pref_monster_dialog_welcome");
        MainActivity main = startMain();
        // Selecting tab 2 first means the final check on position 0 shows that the drawer item
        // itself switched back to the first tab.
        main.tabLayout.getTabAt(2).select();
        idle(2000);
        runTestFromDrawer(main, 1);
        assertEquals(0, main.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void settingsMessageAndInviteOpenTheirScreens() {
        // Three days plus one second before now, where 86400000 ms is one day; it is stored as the
        // first start time before the activity opens, and the invite event checked at the end is
        // expected to carry 3 as its value.
        long threeDaysAgo = System.currentTimeMillis() - 3 * 86400000L - 1000;
        Preferences.getPrefs().edit().putLong("pref_first_start_time", threeDaysAgo).commit();
        MainActivity main = startMain();
        ShadowActivity screen = shadowOf(main);

        pick(main, R.id.nav_settings);
        // Settings is started for a result with request code 3000, while the feedback screen below
        // is started as a plain activity.
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(3000, settings.requestCode);

        pick(main, R.id.nav_message_monster);
        Intent feedback = screen.getNextStartedActivity();
        assertEquals(MessageMonsterActivity.class.getName(), feedback.getComponent().getClassName());

        pick(main, R.id.nav_invite_friend);
        // The invite goes through a system chooser that wraps an ACTION_SEND intent, so the
        // subject and text are read from the inner intent in EXTRA_INTENT.
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.invite_share_dialog_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.invite_friend_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.invite_friend_message), share.getStringExtra(Intent.EXTRA_TEXT));
        // lastHit gives the last recorded tracking hit as a map of its parameters, where "&ea"
        // holds the event action and "&ev" holds the event value.
        Map<String, String> event = lastHit();
        assertEquals("Invite friend", event.get("&ea"));
        assertEquals("3", event.get("&ev"));
    }
}
