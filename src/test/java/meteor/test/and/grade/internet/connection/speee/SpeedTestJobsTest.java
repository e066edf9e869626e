/*
 * Exercises the speed-test card in MainActivity end to end, from the welcome screen's start button
 * through a measurement against TestSupport's server and into the database, history, map and app
 * list. launch grants location, starts MainActivity from the intent the welcome screen sends,
 * pauses frames and hooks the toolbar title so each phase title is recorded in order. Tests start
 * work with a tap and poll with waitUntil, which moves the looper clock and real time together,
 * since the measurement runs on a thread named "speed-test". Other tests cover the app chooser,
 * the feedback screen and how connectivity broadcasts set the swipe state.
 */
package meteor.test.and.grade.internet.connection.speee;

import static meteor.test.and.grade.internet.connection.speee.TestSupport.field;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.idle;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import meteor.test.and.grade.internet.connection.speee.activities.*;
import meteor.test.and.grade.internet.connection.speee.customviews.*;
import meteor.test.and.grade.internet.connection.speee.history.*;
import meteor.test.and.grade.internet.connection.speee.results.*;
import meteor.test.and.grade.internet.connection.speee.results.apps.*;
import meteor.test.and.grade.internet.connection.speee.storage.*;

/**
 * The speed-test jobs, from the launcher through MainActivity's speed-test tab, against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobsTest {
    private MainActivity main;
    /**
     * Root view of the speed-test fragment, set in launch; every card lookup and inSight check
     * searches inside it.
     */
    private View card;
    /** Each title the toolbar shows, in order, as it is set. */
    private final List<String> titles = new ArrayList<>();
    /** Whether the three circles and their labels were wholly in sight when the upload began. */
    private boolean circlesInSightAtUpload;

    @Before
    public void launch() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.server();
        Context app = RuntimeEnvironment.getApplication();
        // Fine location is granted and GPS enabled with a last known fix at latitude 51.5, so
        // location requests during a run have a provider and a fix.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btLetsGo).performClick();
        // Main is built from the intent the welcome screen started, so it gets whatever that
        // intent carries.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        // Four seconds of clock clear the tab's intro before anything is tapped.
        idle(4000);
        // frames run only as the clock moves, so each phase can be seen
        ShadowChoreographer.setPaused(true);
        // Read after the idle, so the fragment is attached and its view exists.
        card = fragment(SpeedTestFragment.class).getView();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // Every TextView child of the toolbar is watched, so the title is caught whichever child
        // draws it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                ((TextView) toolbar.getChildAt(i)).addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable title) {
                        titles.add(title.toString());
                        // Checked at the moment the upload title is set, the point where all three
                        // circles and their labels are expected in view.
                        if (title.toString().equals(main.getString(R.string.testing_upload))) {
                            circlesInSightAtUpload = inSight(R.id.circlePing) && inSight(R.id.circleDownload)
                                    && inSight(R.id.circleUpload) && inSight(R.id.labelPing)
                                    && inSight(R.id.labelDownload) && inSight(R.id.labelUpload);
                        }
                    }
                });
            }
        }
    }

    @After
    public void restoreServer() throws Exception {
        // TestSupport.server() runs again after each test, as before it; the stopped-server test
        // changes speedtest.url in between.
        TestSupport.server();
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // A wall-clock deadline of 15 seconds; once it passes with the condition still false, the
        // assertion fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // 20 ms of looper time runs main-thread work posted by the background thread, and the
            // 5 ms sleep gives that thread real time to progress.
            idle(20);
            Thread.sleep(5);
        }
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first attached fragment of the type, or null if none is; callers use the
        // result directly.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private String title() {
        // String.valueOf turns a null title into "null" rather than throwing when compared.
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    /** The view is drawn whole on the screen, clipped by none of its parents (a moved view's edges round outwards). */
    private boolean inSight(int id) {
        View view = card.findViewById(id);
        Rect seen = new Rect();
        // getGlobalVisibleRect returns false when nothing of the view shows; a partly clipped view
        // gives a smaller rect, so both sides must reach the view's full size.
        return view.getGlobalVisibleRect(seen) && seen.width() >= view.getWidth() && seen.height() >= view.getHeight();
    }

    private boolean tabsEnabled() {
        // The second tab's clickability stands for the tab lock; it and drawerEnabled must both be
        // on.
        return ((ViewGroup) main.tabLayout.getChildAt(0)).getChildAt(1).isClickable() && main.drawerEnabled;
    }

    /** Presses the button and waits until the result is stored and in the history. */
    private void runTest(int button, long rowsBefore) throws Exception {
        card.findViewById(button).performClick();
        // The row count alone is not enough; the history fragment must also hold the new item
        // before the checks run.
        waitUntil(() -> SpeedDatabase.getInstance().countRows() > rowsBefore
                && fragment(HistoryFragment.class).items.size() > rowsBefore);
        // Two more seconds let the result animations settle before views are read.
        idle(2000);
    }

    private static View appRow(RecyclerView apps, int position) {
        // A row far down may not be bound yet; scrolling plus 100 ms of idle give the list a
        // layout pass, after which the holder for that position is expected to exist.
        apps.scrollToPosition(position);
        idle(100);
        return apps.findViewHolderForAdapterPosition(position).itemView;
    }

    private String gradeText(PerformanceLevel level) {
        // level.score indexes this array, so scores run 0 to 3: 0 is awesome and 3 is poor.
        int[] texts = {R.string.result_awesome, R.string.result_very_good, R.string.result_good, R.string.result_poor};
        return main.getString(texts[level.score]);
    }

    @Test
    public void speedTestShowsPhasesGradesAppsStoresAndRunsAgain() throws Exception {
        runTest(R.id.btStartTest, 0);
        int ping = titles.indexOf(main.getString(R.string.testing_ping));
        int download = titles.indexOf(main.getString(R.string.testing_download));
        int upload = titles.indexOf(main.getString(R.string.testing_upload));
        // ping above index 0 means at least one title was set before the ping phase, and the three
        // phases must appear in this order.
        assertTrue(titles.toString(), 0 < ping && ping < download && download < upload);
        assertEquals(main.getString(R.string.speed_test_results), title());
        assertTrue(circlesInSightAtUpload);
        for (int circle : new int[]{R.id.circlePing, R.id.circleDownload, R.id.circleUpload}) {
            // An alpha of exactly 1 means each circle's fade has finished.
            assertTrue(inSight(circle) && card.findViewById(circle).getAlpha() == 1);
        }

        SpeedResult row = SpeedDatabase.getLastSpeed();
        assertTrue(row.downloadSpeed > 0 && row.uploadSpeed > 0 && row.minLatency >= 0);
        GradeThresholds thresholds = AppRepository.getRequirementSet(main);
        // Each label is compared with the grade the thresholds give for the stored value, so the
        // test follows whatever thresholds AppRepository returns.
        assertEquals(gradeText(thresholds.rate(row.minLatency, GradeMetrics.MetricKind.LATENCY)), text(card, R.id.labelPing));
        assertEquals(gradeText(thresholds.rate(row.downloadSpeed, GradeMetrics.MetricKind.DOWNLOAD)), text(card, R.id.labelDownload));
        assertEquals(gradeText(thresholds.rate(row.uploadSpeed, GradeMetrics.MetricKind.UPLOAD)), text(card, R.id.labelUpload));
        // The circle holds the speed divided by 1000, within 1 % of it: a downloadSpeed of 50,000
        // should show 50 with a tolerance of 0.5.
        assertEquals(row.downloadSpeed / 1000f, (float) field(card.findViewById(R.id.circleDownload), "value"),
                row.downloadSpeed / 1e5f);
        assertTrue(tabsEnabled());
        // MainActivity.onResult pushed the row into history and the map
        assertEquals(row.rowId, fragment(HistoryFragment.class).items.get(0).rowId);
        // Map markers are keyed by row id.
        assertNotNull(fragment(MapFragment.class).mapController.markers.get(row.rowId));

        // the card lists the chosen apps, each graded for this result
        RecyclerView apps = (RecyclerView) card.findViewById(R.id.recyclerView);
        List<String> shown = new ArrayList<>();
        // Every adapter item but the last is checked as an app row.
        for (int i = 0; i < apps.getAdapter().getItemCount() - 1; i++) {
            View item = appRow(apps, i);
            shown.add(text(item, R.id.tvName));
            assertEquals(View.VISIBLE, item.findViewById(R.id.ctvPerformance).getVisibility());
            assertEquals(gradeText(((AppExperience) item.getTag()).rate(row)), text(item, R.id.ctvPerformance));
        }
        // With no choices made, the card lists these three apps in this order.
        assertEquals("[Youtube, Facebook, WhatsApp]", shown.toString());

        // tapping an app opens its performance screen at that app
        View second = appRow(apps, 1);
        second.findViewById(R.id.background).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The extra carries the tapped position, here 1.
        assertEquals(1, opened.getIntExtra("extra_item_nr", -1));
        AppPerformanceActivity screen = Robolectric.buildActivity(AppPerformanceActivity.class, opened).setup().get();
        // The performance screen's ranking puts at position 1 the same app the card showed there.
        assertEquals(((AppExperience) second.getTag()).name, AppRepository.getAppsByRank(screen).get(1).app.name);

        // rowsBefore is now 1, so the wait ends only once a second row is stored.
        runTest(R.id.btStartTestAgain, 1);
        assertEquals(2, SpeedDatabase.countRows());
        // History is newest first: item 0 is the last inserted row.
        assertEquals(SpeedDatabase.getLastId(), fragment(HistoryFragment.class).items.get(0).rowId);
    }

    @Test
    public void closingTheCardCancelsAndStoresNothing() throws Exception {
        card.findViewById(R.id.btStartTest).performClick();
        // Closing during the download phase checks that cancelling stops work already under way.
        waitUntil(() -> title().equals(main.getString(R.string.testing_download)));
        card.findViewById(R.id.rlButtonCloseCard).performClick();
        // a cancel that failed would let the measurement finish and store its row
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("speed-test")));
        // Two more seconds of clock let any late posted result arrive before the empty checks.
        idle(2000);
        assertEquals(0, SpeedDatabase.countRows());
        assertTrue(fragment(HistoryFragment.class).items.isEmpty());
        // The toolbar returns to the app name and the start button shows again, as before any run.
        assertEquals(main.getString(R.string.app_name), title());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btStartTest).getVisibility());
        assertTrue(tabsEnabled());
    }

    @Test
    public void stoppedServerShowsFailedPhasesAndUnlocksTabs() throws Exception {
        // A loopback port where the test expects no server, so each phase fails to connect.
        System.setProperty("speedtest.url", "http://127.0.0.1:9");
        // runTest still returns, because the failed run is stored as a row too, as the checks
        // below show.
        runTest(R.id.btStartTest, 0);
        assertEquals(main.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.speed_test_results), titles.get(titles.size() - 1));
        // The stored row has zero download and upload speeds.
        assertEquals(0, SpeedDatabase.getLastSpeed().downloadSpeed + SpeedDatabase.getLastSpeed().uploadSpeed);
        assertTrue(tabsEnabled());
    }

    private static CheckBox chooserBox(AppChooserActivity chooser, String name) {
        ViewGroup rows = (ViewGroup) chooser.findViewById(R.id.layoutApps);
        // The scan has no upper bound and runs until a row's appName text matches, so the name
        // must be present.
        for (int i = 0; ; i++) {
            if (name.equals(text(rows.getChildAt(i), R.id.appName))) {
                return (CheckBox) rows.getChildAt(i).findViewById(R.id.cbAppChosen);
            }
        }
    }

    /** "Add more" on the card opens the chooser. */
    private AppChooserActivity openChooser() {
        card.findViewById(R.id.btAddMore).performClick();
        AppChooserActivity chooser = Robolectric.buildActivity(AppChooserActivity.class,
                shadowOf(main).peekNextStartedActivity()).setup().get();
        // 500 ms of clock let the chooser fill its app rows before they are searched.
        idle(500);
        return chooser;
    }

    @Test
    public void choosingAppsSavesAndRefreshesTheCardOrStartsATest() throws Exception {
        AppChooserActivity chooser = openChooser();
        assertTrue(chooserBox(chooser, "Youtube").isChecked());
        chooserBox(chooser, "Gaming").setChecked(true);
        chooserBox(chooser, "Youtube").setChecked(false);
        // Checking a box sets the result code at once, before the chooser finishes.
        assertEquals(1, shadowOf(chooser).getResultCode());
        // Gaming takes order 2 and the unchecked Youtube gets -1, its order when not chosen.
        assertEquals(2, AppChoiceCache.getOrderOf("Gaming"));
        assertEquals(-1, AppChoiceCache.getOrderOf("Youtube"));

        // Main receives code 1 for the chooser's intent and is expected to rebuild the card's list
        // from the saved choices.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 1, null);
        idle(500);
        RecyclerView apps = (RecyclerView) card.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < apps.getAdapter().getItemCount() - 1; i++) {
            names.add(text(appRow(apps, i), R.id.tvName));
        }
        // Youtube is gone and Gaming comes last, after the two kept apps.
        assertEquals("[Facebook, WhatsApp, Gaming]", names.toString());

        // "Test app performance" answers with code 2, and the card runs a test
        chooser = openChooser();
        chooser.findViewById(R.id.btTestAppPerformance).performClick();
        assertEquals(2, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
        // Code 2 makes the card start a test, which the wait sees as the first stored row.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 2, null);
        waitUntil(() -> SpeedDatabase.getInstance().countRows() == 1);
    }

    @Test
    public void requestMoreAppsOpensFeedback() throws Exception {
        AppChooserActivity chooser = openChooser();
        chooser.findViewById(R.id.tvRequestMoreApps).performClick();
        Intent feedback = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MessageMonsterActivity.class.getName(), feedback.getComponent().getClassName());
        MessageMonsterActivity screen = Robolectric.buildActivity(MessageMonsterActivity.class, feedback).setup().get();
        // Feedback opened from "request more apps" preselects the idea option.
        assertTrue(((RadioButton) screen.findViewById(R.id.rbIdea)).isChecked());
    }

    private int broadcastConnectivity(boolean connected) throws Exception {
        // A Wi-Fi NetworkInfo, marked available, in the connected or disconnected state as asked.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // Sent through main so its registered receiver gets it; 100 ms of idle deliver the
        // broadcast.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        // swipeState is private, so it is read by reflection and unboxed for comparison with the
        // MainActivity.SwipeState constants.
        return (int) field(main, "swipeState");
    }

    @Test
    public void connectivityBroadcastReachesOnToggle() throws Exception {
        assertEquals(MainActivity.SwipeState.DISABLED, broadcastConnectivity(false));
        assertEquals(MainActivity.SwipeState.ENABLED, broadcastConnectivity(true));
        // A repeated connected broadcast keeps ENABLED rather than toggling it.
        assertEquals(MainActivity.SwipeState.ENABLED, broadcastConnectivity(true));
        assertEquals(MainActivity.SwipeState.DISABLED, broadcastConnectivity(false));
    }
}
