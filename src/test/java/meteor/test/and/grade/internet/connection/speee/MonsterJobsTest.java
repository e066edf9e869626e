/*
 * Drives the main screen under Robolectric to check when the monster helper's dialogs appear,
 * which preference flags their buttons set, and how dragging the badge onto the X turns the
 * monster off. Each test first resets TestSupport's singletons and calls TestSupport.server(),
 * then starts MainActivity through startMain. Between user actions it calls idle, so work posted
 * by clicks and touches runs before the assertions read state back through Preferences and the
 * getInstance singletons. MonsterRateTest reuses the static helpers startMain, setFlags,
 * shownTitle, awaitTitle and click, so a change to them affects both classes.
 */
package meteor.test.and.grade.internet.connection.speee;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import meteor.test.and.grade.internet.connection.speee.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterBadgeController;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;

import static meteor.test.and.grade.internet.connection.speee.TestSupport.field;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.idle;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.lastHit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The monster helper on the main screen: its dialogs, their flags, and dismissing it on the X. */
@RunWith(RobolectricTestRunner.class)
public class MonsterJobsTest {
    /**
     * Must be assigned by a test before touch, tapBadge, badgeCenter's callers or text are used,
     * because they read views and strings from it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before every test and before any activity starts, so the getInstance singletons
        // asked for later come after the reset.
        TestSupport.resetSingletons();
        TestSupport.server();
    }

    static MainActivity startMain() {
        // setup() takes the activity through create, start, resume and visible; the idle(100) that
        // follows lets work posted during start run before the test uses the activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return main;
    }

    /**
     * Each name gets the pref_monster_dialog_ prefix; for example, setFlags("welcome") sets
     * pref_monster_dialog_welcome. This lets a test begin past dialogs it does not exercise.
     */
    static void setFlags(String... flags) {
        for (String flag : flags) {
            Preferences.setFlag("pref_monster_dialog_" + flag);
        }
    }

    /**
     * Returns null rather than the title while the dialog is hidden, so an expected title never
     * matches text left behind in titleView.
     */
    static String shownTitle() {
        MonsterDialog dialog = MonsterDialog.getInstance();
        return dialog.isShown() ? dialog.titleView.getText().toString() : null;
    }

    /** The result reaches the screen from the measurement thread: waits (bounded) until the dialog shows the title. */
    static void awaitTitle(String title) throws Exception {
        // Gives up after 100 rounds, each an idle(100) plus 20 ms of real sleep, and then lets the
        // assertion report whatever is showing. The sleep gives the measurement thread wall time
        // between rounds, and the loop ends as soon as the title matches.
        for (int i = 0; i < 100 && !title.equals(shownTitle()); i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertEquals(title, shownTitle());
    }

    static void click(int buttonId) {
        // Looks the button up inside the dialog's own view, because btPrimary and btSecondary
        // belong to it. idle(600) lets whatever the click triggers, such as hiding or moving on to
        // the next tip, settle before the caller asserts.
        MonsterDialog.getInstance().dialogView.findViewById(buttonId).performClick();
        idle(600);
    }

    /** Presses the finger at the first point, moves through the others and lifts it at the last. */
    void touch(float[]... points) {
        touch(MotionEvent.ACTION_UP, points);
    }

    /** As above, with the last event's action given, such as a parent's cancel. */
    void touch(int last, float[]... points) {
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.activity_main);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point sends ACTION_DOWN, the last sends the given action, and all points
            // between send ACTION_MOVE. With two equal points, as tapBadge passes, this is just
            // DOWN then UP on one spot. With a single point only DOWN is sent, because i == 0 is
            // checked first.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? last : MotionEvent.ACTION_MOVE;
            // All events share downTime t so they form one gesture, and they go through the root
            // so parent views see them as they would see a real finger.
            MotionEvent event = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, points[i][0], points[i][1], 0);
            root.dispatchTouchEvent(event);
            // obtain takes the event from a pool, so it is recycled after dispatch; idle(300) lets
            // each event be handled before the next one is sent.
            event.recycle();
            idle(300);
        }
    }

    float[] badgeCenter() throws Exception {
        // badgeLayout is read by name through TestSupport.field. The centre is the position plus
        // half the size; for example, x 20 with width 60 gives 50.
        View badge = (View) field(MonsterBadgeController.getInstance(), "badgeLayout");
        return new float[]{badge.getX() + badge.getWidth() / 2f, badge.getY() + badge.getHeight() / 2f};
    }

    void tapBadge() throws Exception {
        float[] at = badgeCenter();
        // Passing the same point twice makes a tap with no movement, unlike the drags in the last
        // test.
        touch(at, at);
        idle(600);
    }

    String text(int id) {
        return activity.getString(id);
    }

    @Test
    public void welcomeShowsOnStartAndSkipTurnsTipsOff() throws Exception {
        // asked before the badge is ready, as the drawer's listener may
        assertFalse(MonsterDialog.getInstance().isShown());
        activity = startMain();
        assertTrue(MonsterBadgeController.getInstance().ready);
        // The welcome dialog is expected only after this 2100 ms wait following start.
        idle(2100);
        assertEquals(text(R.string.monster_dialog_title_presentation), shownTitle());

        // Here btSecondary acts as skip: it sets the welcome flag and turns tips off, whereas
        // btPrimary in the next test keeps tips on.
        click(R.id.btSecondary);

        assertTrue(Preferences.getFlag("pref_monster_dialog_welcome"));
        assertFalse(Preferences.shouldShowTips());
        assertFalse(MonsterDialog.getInstance().isShown());
    }

    @Test
    public void gotItLeadsThroughTheDialogFlagsToAllSet() throws Exception {
        activity = startMain();
        idle(2100);
        // Got it sets the welcome flag and leaves shouldShowTips true, and the speed test tip
        // follows.
        click(R.id.btPrimary);
        assertTrue(Preferences.getFlag("pref_monster_dialog_welcome"));
        assertTrue(Preferences.shouldShowTips());
        // the welcome "Got it" hands on to the start-test tip, anchored on the start button
        assertEquals(text(R.string.monster_dialog_title_speedtest), shownTitle());
        click(R.id.btPrimary);
        assertTrue(Preferences.getFlag("pref_monster_dialog_run_speedtest"));
        assertFalse(MonsterDialog.getInstance().isShown());

        // map tab: a tap on the badge shows its intro once
        activity.tabLayout.getTabAt(1).select();
        idle(600);
        tapBadge();
        assertEquals(text(R.string.monster_dialog_title_map), shownTitle());
        click(R.id.btPrimary);
        assertTrue(Preferences.getFlag("pref_monster_dialog_dashboard"));
        assertFalse(MonsterDialog.getInstance().isShown());

        activity.tabLayout.getTabAt(2).select();
        idle(600);
        // The badge shows on history because pref_monster_dialog_history is still unset; compare
        // the check made after that flag is set.
        assertTrue(MonsterBadgeController.getInstance().isBadgeVisible());
        tapBadge();
        assertEquals(text(R.string.monster_dialog_historytab_title), shownTitle());
        click(R.id.btPrimary);
        assertTrue(Preferences.getFlag("pref_monster_dialog_history"));

        // with the history flag set, selecting the tab again does not call for the badge
        activity.tabLayout.getTabAt(1).select();
        idle(600);
        activity.tabLayout.getTabAt(2).select();
        idle(600);
        assertFalse(MonsterBadgeController.getInstance().isBadgeVisible());

        // allDialogsSeen stays false after apps and app_performance are added and turns true only
        // once app_chooser is set too. The next tap then gives the pro dialog.
        setFlags("apps", "app_performance");
        assertFalse(Preferences.allDialogsSeen());
        setFlags("app_chooser");
        assertTrue(Preferences.allDialogsSeen());
        tapBadge();
        assertEquals(text(R.string.monster_dialog_pro_title), shownTitle());
        click(R.id.btPrimary);
        assertTrue(Preferences.getFlag("pref_monster_dialog_pro"));
        // the all-set dialog comes once; a tap now gives the tab's own dialog
        tapBadge();
        // Once pro is flagged, a tap falls back to the history tab's own dialog, even though its
        // flag is already set.
        assertEquals(text(R.string.monster_dialog_historytab_title), shownTitle());
    }

    @Test
    public void appsTipFollowsAResultAndItsGotItTurnsTipsOff() throws Exception {
        // Both flags are pre-set, so the flow starts with no welcome or speed test tip pending.
        setFlags("welcome", "run_speedtest");
        activity = startMain();
        idle(2000);
        activity.findViewById(R.id.btStartTest).performClick();
        // Polls for up to 300 rounds, each an idle(100) plus 50 ms of sleep (about 15 s of wall
        // time), until the measurement has stored a row in SpeedDatabase.
        for (int i = 0; i < 300 && SpeedDatabase.getInstance().countRows() < 1; i++) {
            idle(100);
            Thread.sleep(50);
        }
        idle(1500);
        // Just after the result the apps tip is not yet showing; awaitTitle then waits for it to
        // arrive.
        assertFalse(MonsterDialog.getInstance().isShown());
        awaitTitle(text(R.string.monster_dialog_app_performance_title));

        // Unlike the welcome Got it, this Got it sets apps and also turns tips off.
        click(R.id.btPrimary);
        assertTrue(Preferences.getFlag("pref_monster_dialog_apps"));
        assertFalse(Preferences.shouldShowTips());
        assertFalse(MonsterDialog.getInstance().isShown());
    }

    @Test
    public void draggingTheBadgeOntoTheXTurnsTheMonsterOff() throws Exception {
        // Only welcome is set, so no welcome dialog covers the screen during the drags.
        setFlags("welcome");
        activity = startMain();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.activity_main);
        float w = root.getWidth(), h = root.getHeight();
        View badge = (View) field(MonsterBadgeController.getInstance(), "badgeLayout");
        float[] start = badgeCenter();
        // a drag that a parent cancels over the X puts the badge back on its slot and the X away,
        // and a later drop elsewhere leaves the monster on
        touch(MotionEvent.ACTION_CANCEL, start, new float[]{w / 2, h / 2}, new float[]{w / 2, h - 5}, new float[]{w / 2, h - 5});
        idle(500);
        // The centre must be back within 1 px of its start. A deleteButton y at or past the root's
        // height means the X has gone below the screen.
        assertArrayEquals(start, badgeCenter(), 1);
        assertTrue(((View) field(MonsterBadgeController.getInstance(), "deleteButton")).getY() >= h);
        // Dropping the badge at the centre, away from the X, must leave the monster enabled.
        touch(start, new float[]{w / 2, h / 2}, new float[]{w / 2, h / 2});
        idle(500);
        assertTrue(Preferences.isMonsterEnabled());

        // This is the same path as the cancelled drag but ends in ACTION_UP over the X. That turns
        // the monster off, moves the badge below the screen and sends a hit whose event action
        // (&ea) is checked.
        touch(badgeCenter(), new float[]{w / 2, h / 2}, new float[]{w / 2, h - 5}, new float[]{w / 2, h - 5});
        idle(500);

        assertFalse(Preferences.isMonsterEnabled());
        assertTrue(badge.getY() >= h);
        assertEquals("Turned monster off", lastHit().get("&ea"));
    }
}
