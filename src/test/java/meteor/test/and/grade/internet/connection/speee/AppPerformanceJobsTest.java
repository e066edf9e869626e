/*
 * Robolectric tests that drive the app-performance pager and the grading form through real
 * activities built from the app's own intents. Each test starts from reset singletons and a saved
 * choice of three apps, stores speed results through TestSupport.store, opens the performance
 * screen at a page index, and then checks shown grades, pager state, the last recorded hit, dialog
 * state or the sent report. The main looper is idled after each step that posts work, so views and
 * listeners have settled before the asserts.
 */
package meteor.test.and.grade.internet.connection.speee;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.opensignal.datacollection.measurements.b.au;
import com.opensignal.datacollection.measurements.l;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speee.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speee.activities.GradeAppExperienceActivity;
import meteor.test.and.grade.internet.connection.speee.history.AppPerformanceFragment;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterBadgeController;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.results.AppInfo;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppExperience;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.storage.AppChoiceCache;

import static meteor.test.and.grade.internet.connection.speee.TestSupport.lastHit;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.store;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App performance and grading your experience, from a stored speed-test result through the screens the
 * app opens with its own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPerformanceJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs first so shared state from an earlier test does not carry over.
        TestSupport.resetSingletons();
        // Graded apps in the order the app chooser saves them: WhatsApp, Youtube, Gaming.
        List<AppInfo> chosen = new ArrayList<>();
        // The outer loop runs over names, so the saved order follows this array and not the
        // repository; a name the repository lacks is skipped.
        for (String name : new String[]{"WhatsApp", "Youtube", "Gaming"}) {
            for (AppExperience app : AppRepository.getAppInfos(RuntimeEnvironment.getApplication())) {
                if (app.name.equals(name)) {
                    chosen.add(new AppInfo(app));
                }
            }
        }
        AppChoiceCache.saveChoices(chosen.toArray(new AppInfo[0]));
    }

    /** Opens the screen as the results list does for the app tapped at this position. */
    private static ActivityController<AppPerformanceActivity> openPerformance(int position) {
        // The position picks the starting page: 1 opens on the second saved app.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPerformanceActivity.class)
                .putExtra("extra_item_nr", position);
        ActivityController<AppPerformanceActivity> controller =
                Robolectric.buildActivity(AppPerformanceActivity.class, intent).setup();
        // Runs work posted to the main looper during setup before any assert reads the screen.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static AppPerformanceFragment page(AppPerformanceActivity activity, String appName) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Every fragment in the manager must be a performance page, or the cast fails.
            if (((AppPerformanceFragment) fragment).app.name.equals(appName)) {
                return (AppPerformanceFragment) fragment;
            }
        }
        throw new AssertionError("no page for " + appName);
    }

    /** Activity name to grade, as the glActivity_performance grid shows them. */
    private static Map<String, String> activityGrades(View page) {
        GridLayout grid = page.findViewById(R.id.glActivity_performance);
        Map<String, String> grades = new HashMap<>();
        // Each grid child is one activity row; a repeated activity name would overwrite the
        // earlier grade.
        for (int i = 0; i < grid.getChildCount(); i++) {
            grades.put(text(grid.getChildAt(i), R.id.tvActivity_name), text(grid.getChildAt(i), R.id.ctvPerformance));
        }
        return grades;
    }

    /** Each page's card ends before the next page's card begins, so no neighbour covers it. */
    private static void assertCardsApart(ViewPager pager) {
        List<int[]> cards = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            View card = ((ViewGroup) page).getChildAt(0);
            // Adding the page's left edge puts each card's span in pager coordinates.
            cards.add(new int[]{page.getLeft() + card.getLeft(), page.getLeft() + card.getRight()});
        }
        // Sorted by left edge, since child order need not follow page order.
        cards.sort((a, b) -> a[0] - b[0]);
        // Needs at least two laid-out pages, or the loop below would check nothing.
        assertTrue(cards.size() > 1);
        for (int i = 1; i < cards.size(); i++) {
            // Neighbouring cards may touch but not overlap.
            assertTrue(cards.get(i - 1)[1] <= cards.get(i)[0]);
        }
    }

    /** A short tap on the monster badge, as its touch listener receives it. */
    private static void tapBadge(AppPerformanceActivity activity) {
        ViewGroup root = activity.findViewById(R.id.activity_app_performance);
        View badge = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // The badge is the root child whose first child is an ImageButton; the last match
            // wins, and with none the centre below fails on null.
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof ImageButton) {
                badge = child;
            }
        }
        // The badge's centre in its parent's coordinates.
        float x = badge.getX() + badge.getWidth() / 2f;
        float y = badge.getY() + badge.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart go straight to the controller's touch listener
        // rather than through view dispatch.
        MonsterBadgeController.getInstance().onTouch(badge, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        MonsterBadgeController.getInstance().onTouch(badge, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void performancePagesFromTappedAppAndGradesEachActivityAgainstItsOwnThresholds() {
        // One fresh result; every grade asserted in this test comes from it.
        store(System.currentTimeMillis(), "Home", 1, 6000, 1500, 40, 51.5, -0.12);
        AppPerformanceActivity activity = openPerformance(1).get();

        ViewPager pager = activity.findViewById(R.id.pager);
        // One page per saved app.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertCardsApart(pager);
        // Youtube's thresholds: 40 ms is awesome, 6 Mbps down only OK, 1.5 Mbps up very good.
        assertEquals("Awesome", text(activity.getWindow().getDecorView(), R.id.ctvPing));
        // Read from the whole window, these views show the grades of the page on screen, which is
        // why they change after the page switch below.
        assertEquals("Good", text(activity.getWindow().getDecorView(), R.id.ctvDownload));
        assertEquals("Very good", text(activity.getWindow().getDecorView(), R.id.ctvUpload));
        View video = page(activity, "Youtube").getView();
        assertEquals("Good", text(video, R.id.tvExpected_performance_value));
        Map<String, String> expected = new HashMap<>();
        expected.put("SD video", "Awesome");
        expected.put("HD video", "Very good");
        expected.put("Ultra HD video", "Poor");
        assertEquals(expected, activityGrades(video));
        // Two activities stack in one column, three take two.
        assertEquals(2, ((GridLayout) video.findViewById(R.id.glActivity_performance)).getColumnCount());
        assertEquals(1, ((GridLayout) page(activity, "WhatsApp").getView()
                .findViewById(R.id.glActivity_performance)).getColumnCount());

        // Switching without animation lets a single idle finish the page change and run its
        // listeners.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        // Gaming's thresholds on the same result.
        assertEquals("Very good", text(activity.getWindow().getDecorView(), R.id.ctvPing));
        assertEquals("Awesome", text(activity.getWindow().getDecorView(), R.id.ctvDownload));
        // The page change is recorded with the app's package as label and the page index as value.
        assertEquals("Scrolled to view performance", lastHit().get("&ea"));
        assertEquals("com.example.gaming", lastHit().get("&el"));
        assertEquals("2", lastHit().get("&ev"));
    }

    @Test
    public void monsterTapShowsInfoDialogThenOffersGrading() {
        store(System.currentTimeMillis(), "Home", 1, 6000, 1500, 40, 51.5, -0.12);
        ActivityController<AppPerformanceActivity> first = openPerformance(1);

        // The first tap, before the info flag is set, shows the general info dialog.
        tapBadge(first.get());
        MonsterDialog dialog = MonsterDialog.getInstance();
        assertTrue(dialog.isShown());
        assertEquals("App performance", dialog.titleView.getText().toString());
        assertEquals("show general info dialog", lastHit().get("&el"));
        // Dismissing with the primary button sets the flag that the next visit checks.
        dialog.primaryButton.performClick();
        assertFalse(dialog.isShown());
        assertTrue(Preferences.getFlag("pref_monster_dialog_app_performance"));
        // The first activity is torn down so the second visit starts from a fresh one.
        first.pause().stop().destroy();

        // With the info seen and two results stored, the next visit's tap offers grading.
        store(System.currentTimeMillis(), "Home", 1, 7000, 1200, 35, 51.5, -0.12);
        // Position 2 opens on the Gaming page, the one the grading prompt points at below.
        AppPerformanceActivity second = openPerformance(2).get();
        tapBadge(second);
        // The singleton fetched earlier is the dialog shown again.
        assertTrue(dialog.isShown());
        assertEquals("Join app grading?", dialog.titleView.getText().toString());
        assertEquals("show grade experience dialog", lastHit().get("&el"));
        dialog.primaryButton.performClick();
        assertTrue(Preferences.isMeteoricExperienceOn());
        // Joining points at the grade button of the app on screen.
        assertTrue(dialog.isShown());
        assertEquals("Grade this app", dialog.titleView.getText().toString());
        // The same view instance, not just an equal one.
        assertSame(page(second, "Gaming").gradeButton, dialog.anchorView);
        dialog.primaryButton.performClick();
        assertTrue(Preferences.getFlag("pref_monster_dialog_grade_experience"));
    }

    /** Opens grading from the grade button on the Gaming page and returns the form on screen. */
    private static View openGradingForm() {
        store(System.currentTimeMillis(), "Home", 1, 6000, 1500, 40, 51.5, -0.12);
        AppPerformanceActivity performance = openPerformance(2).get();
        // The shadow records the started intent instead of launching it, so the form is built from
        // that intent next.
        page(performance, "Gaming").gradeButton.performClick();
        Intent intent = shadowOf(performance).getNextStartedActivity();
        assertEquals(GradeAppExperienceActivity.class.getName(), intent.getComponent().getClassName());

        GradeAppExperienceActivity grading = Robolectric.buildActivity(GradeAppExperienceActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        // The form opens on the same page index as the performance screen.
        assertEquals(2, ((ViewPager) grading.findViewById(R.id.pager)).getCurrentItem());
        assertCardsApart((ViewPager) grading.findViewById(R.id.pager));
        return shownForm(grading);
    }

    private static View shownForm(GradeAppExperienceActivity grading) {
        for (Fragment fragment : grading.getSupportFragmentManager().getFragments()) {
            // The page whose visible hint is set is taken as the one on screen.
            if (fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page on screen");
    }

    @Test
    public void withNoStoredResultThePagesStillOpen() {
        // No result is stored here, yet all three pages are still built.
        AppPerformanceActivity activity = openPerformance(0).get();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
    }

    /** The system rebuilds the pages from saved state, without the app and result they were made with. */
    @Test
    public void pagesTheSystemRebuildsShowTheirAppAndGradingForm() {
        store(System.currentTimeMillis(), "Home", 1, 6000, 1500, 40, 51.5, -0.12);
        // recreate tears the activity down and rebuilds it, with its pages restored from saved
        // state.
        AppPerformanceActivity performance = openPerformance(1).recreate().get();
        ShadowLooper.idleMainLooper();
        AppPerformanceFragment video = page(performance, "Youtube");
        assertEquals("Good", text(video.getView(), R.id.tvExpected_performance_value));
        assertEquals("Poor", activityGrades(video.getView()).get("Ultra HD video"));
        video.gradeButton.performClick();
        Intent intent = shadowOf(performance).getNextStartedActivity();
        // The intent carries the page index of the app whose grade button was tapped.
        assertEquals(1, intent.getIntExtra("extra_item_nr", -1));

        // The form is recreated too, so its page is also rebuilt from saved state.
        View form = shownForm(Robolectric.buildActivity(GradeAppExperienceActivity.class, intent)
                .setup().recreate().get());
        assertEquals("How well did Youtube work for you?", text(form, R.id.tvExplanation));
        // Item 0 is the prompt, so activities start at index 1.
        assertEquals("HD video", ((Spinner) form.findViewById(R.id.spinnerActivities)).getItemAtPosition(2));
    }

    private static void select(View form, int spinnerId, int position) {
        ((Spinner) form.findViewById(spinnerId)).setSelection(position);
        // Idling lets the selection listener run before the next step reads the form.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void gradeButtonOpensFormAtSameAppAndSendsTheChosenReport() {
        View form = openGradingForm();
        assertEquals("How well did Gaming work for you?", text(form, R.id.tvExplanation));
        Spinner activities = form.findViewById(R.id.spinnerActivities);
        assertEquals("Voice chat", activities.getItemAtPosition(2));

        select(form, R.id.spinnerActivities, 2);
        // Time index 3 is reported as 900 seconds below, and index 1 as 300 in the next test.
        select(form, R.id.spinnerTimeAgo, 3);
        form.findViewById(R.id.tbPoor).performClick();
        ((TextView) form.findViewById(R.id.etCustomComment)).setText(" choppy voice ");
        // The comment was typed with surrounding spaces; the report holds it trimmed.
        form.findViewById(R.id.btSend).performClick();
        ShadowLooper.idleMainLooper();

        // The asserts read back each field of the report sent by the click above.
        au report = l.lastReport();
        assertEquals("Gaming", report.app);
        assertEquals("voice_chat", report.activity);
        assertEquals(900, report.secondsAgo);
        assertEquals("POOR", report.quality);
        assertEquals("choppy voice", report.comment);
        assertTrue(report.complete);
        // Sending shows the thanks layout on the form.
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutThanks).getVisibility());
    }

    @Test
    public void sendStaysDisabledUntilActivityTimeAndOneQualityAreChosen() {
        View form = openGradingForm();
        View send = form.findViewById(R.id.btSend);
        // Nothing is chosen yet, so Send starts disabled.
        assertFalse(send.isEnabled());

        select(form, R.id.spinnerActivities, 1);
        select(form, R.id.spinnerTimeAgo, 1);
        // Activity and time alone are not enough without a quality.
        assertFalse(send.isEnabled());
        form.findViewById(R.id.tbAwesome).performClick();
        assertTrue(send.isEnabled());
        // Unchecking the only quality disables Send again.
        form.findViewById(R.id.tbAwesome).performClick();
        assertFalse(send.isEnabled());
        // The qualities act as one choice: the last one picked is the one sent.
        form.findViewById(R.id.tbAwesome).performClick();
        form.findViewById(R.id.tbVeryGood).performClick();
        // Picking a second quality unchecks the first.
        assertFalse(((Checkable) form.findViewById(R.id.tbAwesome)).isChecked());
        assertTrue(send.isEnabled());
        // Going back to either prompt disables it.
        select(form, R.id.spinnerActivities, 0);
        assertFalse(send.isEnabled());
        select(form, R.id.spinnerActivities, 1);
        select(form, R.id.spinnerTimeAgo, 0);
        assertFalse(send.isEnabled());
        select(form, R.id.spinnerTimeAgo, 1);
        assertTrue(send.isEnabled());

        send.performClick();
        au report = l.lastReport();
        // Activity index 1 is reported by its key, with quality and time taken from the latest
        // picks.
        assertEquals("play_online", report.activity);
        assertEquals(300, report.secondsAgo);
        assertEquals("VERY_GOOD", report.quality);
        // With no comment typed, the report holds null rather than an empty string.
        assertNull(report.comment);
    }
}
