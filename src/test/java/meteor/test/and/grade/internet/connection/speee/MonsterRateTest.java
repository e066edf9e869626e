/*
 * Checks the rating prompt that MainActivity shows after a speed test result: how many stored
 * results are needed, how old the first must be, how long since the last ask, and where each star
 * choice leads. Results are inserted straight into SpeedDatabase's speed table with only a time,
 * and prompted hands the last one to MainActivity.onResult as a finished test would. Whether the
 * prompt fired is read from the ask time stored under ASKED, because the dialog is hidden again
 * after each check. setUp sets the welcome flag and disables tips before each test, so the prompt
 * is checked with the welcome dialog already marked seen and tips off.
 */
package meteor.test.and.grade.internet.connection.speee;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import meteor.test.and.grade.internet.connection.speee.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speee.activities.MessageMonsterActivity;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;

import static meteor.test.and.grade.internet.connection.speee.MonsterJobsTest.awaitTitle;
import static meteor.test.and.grade.internet.connection.speee.MonsterJobsTest.click;
import static meteor.test.and.grade.internet.connection.speee.MonsterJobsTest.setFlags;
import static meteor.test.and.grade.internet.connection.speee.MonsterJobsTest.shownTitle;
import static meteor.test.and.grade.internet.connection.speee.MonsterJobsTest.startMain;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rating prompt after a result: when it comes, and where its stars lead. */
@RunWith(RobolectricTestRunner.class)
public class MonsterRateTest {
    /**
     * These are milliseconds in a day (24 * 60 * 60 * 1000) and in a minute. The boundary cases
     * shift times by MINUTE to land just inside a limit.
     */
    static final long DAY = 86400000L;
    static final long MINUTE = 60000L;
    /**
     * Preference key for the time of the last prompt, compared before and after each result to see
     * whether the prompt fired.
     */
    static final String ASKED = "pref_monster_dialog_rate_asked_time";

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.server();
        setFlags("welcome");
        Preferences.disableTips();
    }

    static void storeResults(long... times) {
        // Called first with its result dropped; the inserts then use the static database field
        // directly.
        SpeedDatabase.getInstance();
        for (long time : times) {
            // Each row gets only its time column. The boundary test later updates the row with _id
            // 1, taken to be the first one inserted.
            SpeedDatabase.database.execSQL("insert into speed (time) values (?)", new Object[]{time});
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static void star(int id) {
        MonsterDialog.getInstance().dialogView.findViewById(id).performClick();
    }

    /** Hands the main screen a result as the finished test does; true if the prompt stored its ask time. */
    static boolean prompted(MainActivity main, long askedBefore) {
        // Stores askedBefore first, so the seven-day rule sees it and any later change can only
        // come from this onResult. Passing 0 treats the prompt as never asked.
        Preferences.getPrefs().edit().putLong(ASKED, askedBefore).commit();
        main.onResult(SpeedDatabase.getLastSpeed());
        idle(600);
        boolean asked = Preferences.getPrefs().getLong(ASKED, 0) != askedBefore;
        // Hides the dialog so the next call in the same test starts with nothing showing.
        MonsterDialog.getInstance().hide();
        return asked;
    }

    @Test
    public void fiveStarsAfterATestThankAndOpenTheStorePage() throws Exception {
        // Four results with the oldest 4 days back meet the age rule; the count rule, which needs
        // five, is met only once the test run from the drawer stores its result.
        storeResults(now() - 4 * DAY, now() - 2 * DAY, now() - DAY, now() - DAY);
        MainActivity main = startMain();
        DrawerJobsTest.runTestFromDrawer(main, 5);

        awaitTitle(main.getString(R.string.monster_rate_title));
        // The stored ask time must be within 10 s of now.
        assertEquals(now(), Preferences.getPrefs().getLong(ASKED, 0), 10000);
        View rate = MonsterDialog.getInstance().primaryButton;
        // Rate stays disabled until a star is picked.
        assertFalse(rate.isEnabled());
        star(R.id.ratingStar5);
        assertTrue(rate.isEnabled());
        click(R.id.btPrimary);
        // Five stars lead to a thanks step whose primary button reads yes; a second primary click
        // opens the store page.
        assertEquals(main.getString(R.string.thanks), shownTitle());
        assertEquals(main.getString(R.string.yes), MonsterDialog.getInstance().primaryButton.getText().toString());

        click(R.id.btPrimary);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), store.getData());
        assertTrue(Preferences.getFlag("pref_monster_dialog_rated"));
        assertFalse(MonsterDialog.getInstance().isShown());
        // the thanks fade-in ends once: it does not keep rewriting the title after the dialog closed
        idle(1000);
        assertEquals(main.getString(R.string.thanks), MonsterDialog.getInstance().titleView.getText().toString());
    }

    @Test
    public void fewerStarsOpenFeedbackWithTheRating() {
        // With the oldest result 4 days back and four from now, five in all, the prompt comes
        // straight from onResult without a drawer run.
        storeResults(now() - 4 * DAY, now(), now(), now(), now());
        MainActivity main = startMain();
        main.onResult(SpeedDatabase.getLastSpeed());
        idle(600);
        star(R.id.ratingStar3);
        click(R.id.btPrimary);

        // Three stars skip the store: MessageMonsterActivity opens with the rating in
        // RATING_VALUE, and the rated flag stays unset.
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageMonsterActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(3, feedback.getIntExtra("RATING_VALUE", 0));
        assertFalse(MonsterDialog.getInstance().isShown());
        assertFalse(Preferences.getFlag("pref_monster_dialog_rated"));
    }

    @Test
    public void promptConditionsAtTheirBoundaries() {
        // Four results with the first 3 days old, so only the count falls short.
        storeResults(now() - 3 * DAY, now(), now(), now());
        MainActivity main = startMain();
        long now = now();
        assertFalse("4 results", prompted(main, 0));
        storeResults(now);
        assertTrue("5 results", prompted(main, 0));

        now = now();
        // Making the first result a minute newer than 3 days fails the age rule, while exactly 3
        // days passes, so that limit is inclusive. now is read again before each case to keep the
        // gap close to its intended value.
        SpeedDatabase.database.execSQL("update speed set time = ? where _id = 1", new Object[]{now - 3 * DAY + MINUTE});
        assertFalse("first result just under 3 days old", prompted(main, 0));
        now = now();
        SpeedDatabase.database.execSQL("update speed set time = ? where _id = 1", new Object[]{now - 3 * DAY});
        assertTrue("first result 3 days old", prompted(main, 0));

        now = now();
        // The time since the last ask follows the same pattern at 7 days: a minute short fails and
        // exactly 7 days passes.
        assertFalse("asked just under 7 days ago", prompted(main, now - 7 * DAY + MINUTE));
        now = now();
        assertTrue("asked 7 days ago", prompted(main, now - 7 * DAY));

        // With every other rule met, a disabled monster or an earlier rating still blocks the
        // prompt.
        Preferences.setMonsterEnabled(false);
        assertFalse("monster off", prompted(main, 0));
        Preferences.setMonsterEnabled(true);
        Preferences.setMonsterDialogRated();
        assertFalse("already rated", prompted(main, 0));
    }
}
