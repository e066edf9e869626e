package meteor.test.and.grade.internet.connection.speee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import meteor.test.and.grade.internet.connection.speee.activities.AppChooserActivity;
import meteor.test.and.grade.internet.connection.speee.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speee.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speee.activities.MessageMonsterActivity;
import meteor.test.and.grade.internet.connection.speee.activities.WelcomeActivity;
import meteor.test.and.grade.internet.connection.speee.customviews.Circle;
import meteor.test.and.grade.internet.connection.speee.history.HistoryFragment;
import meteor.test.and.grade.internet.connection.speee.history.MapFragment2;
import meteor.test.and.grade.internet.connection.speee.history.SpeedTestFragment;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppExperience;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.results.apps.GradeMetrics;
import meteor.test.and.grade.internet.connection.speee.results.apps.GradeThresholds;
import meteor.test.and.grade.internet.connection.speee.storage.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;

/**
 * The speed-test jobs, run from the launcher through MainActivity's speed-test tab against the
 * local server.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobsTest {
    private MainActivity main;
    private View card;

    @Before
    public void launch() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btLetsGo).performClick();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        idle(4000);
        // frames run only as the test moves the clock, so each phase can be seen
        ShadowChoreographer.setPaused(true);
        card = fragment(SpeedTestFragment.class).getView();
    }

    @After
    public void restoreServer() throws Exception {
        TestSupport.server();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
            Thread.sleep(5);
        }
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private String title() {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean tabsEnabled() {
        ViewGroup strip = (ViewGroup) main.tabLayout.getChildAt(0);
        return strip.getChildAt(1).isClickable() && main.drawerEnabled;
    }

    /** Runs a test from the given button and returns the titles the card went through. */
    private List<String> runTest(int button, final long rowsBefore) throws Exception {
        final List<String> titles = new ArrayList<>();
        card.findViewById(button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(title())) {
                    titles.add(title());
                }
                return SpeedDatabase.getInstance().countRows() > rowsBefore
                        && fragment(HistoryFragment.class).items.size() > rowsBefore;
            }
        });
        idle(2000);
        return titles;
    }

    private float circleValue(int id) throws Exception {
        Field value = Circle.class.getDeclaredField("value");
        value.setAccessible(true);
        return value.getFloat(card.findViewById(id));
    }

    private String grade(int level) {
        return main.getString(level);
    }

    @Test
    public void speedTestShowsPhasesGradesStoresAndRunsAgain() throws Exception {
        List<String> titles = runTest(R.id.btStartTest, 0);
        assertTrue(titles.toString(), titles.indexOf(main.getString(R.string.testing_ping)) > 0);
        assertTrue(titles.toString(), titles.indexOf(main.getString(R.string.testing_download))
                > titles.indexOf(main.getString(R.string.testing_ping)));
        assertTrue(titles.toString(), titles.indexOf(main.getString(R.string.testing_upload))
                > titles.indexOf(main.getString(R.string.testing_download)));
        assertEquals(main.getString(R.string.speed_test_results), title());

        SpeedResult row = SpeedDatabase.getLastSpeed();
        assertTrue(row.downloadSpeed > 0 && row.uploadSpeed > 0 && row.minLatency >= 0);
        GradeThresholds thresholds = AppRepository.getRequirementSet(main);
        assertEquals(text(card, R.id.labelPing), gradeText(thresholds.rate(row.minLatency, GradeMetrics.MetricKind.LATENCY)));
        assertEquals(text(card, R.id.labelDownload), gradeText(thresholds.rate(row.downloadSpeed, GradeMetrics.MetricKind.DOWNLOAD)));
        assertEquals(text(card, R.id.labelUpload), gradeText(thresholds.rate(row.uploadSpeed, GradeMetrics.MetricKind.UPLOAD)));
        assertEquals(row.downloadSpeed / 1000f, circleValue(R.id.circleDownload), row.downloadSpeed / 100000f);
        assertTrue(tabsEnabled());

        // onResult pushed the row into history and the map
        assertEquals(row.rowId, fragment(HistoryFragment.class).items.get(0).rowId);
        assertNotNull(fragment(MapFragment2.class).mapController.markers.get(row.rowId));

        // per-app grades: the chosen apps, each graded for this result
        RecyclerView apps = (RecyclerView) card.findViewById(R.id.recyclerView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < apps.getAdapter().getItemCount() - 1; i++) {
            View item = appRow(apps, i);
            AppExperience app = (AppExperience) item.getTag();
            shown.add(text(item, R.id.tvName));
            assertEquals(View.VISIBLE, item.findViewById(R.id.ctvPerformance).getVisibility());
            assertEquals(gradeText(app.rate(row)), text(item, R.id.ctvPerformance));
        }
        assertEquals("[Youtube, Facebook, WhatsApp]", shown.toString());

        runTest(R.id.btStartTestAgain, 1);
        assertEquals(2, SpeedDatabase.getInstance().countRows());
        assertEquals(SpeedDatabase.getLastId(), fragment(HistoryFragment.class).items.get(0).rowId);
    }

    private static View appRow(RecyclerView apps, int position) {
        apps.scrollToPosition(position);
        idle(100);
        return apps.findViewHolderForAdapterPosition(position).itemView;
    }

    private String gradeText(Object level) {
        switch (String.valueOf(level)) {
            case "AWESOME": return grade(R.string.result_awesome);
            case "VERY_GOOD": return grade(R.string.result_very_good);
            case "OK": return grade(R.string.result_good);
            default: return grade(R.string.result_poor);
        }
    }

    @Test
    public void tappingAnAppOpensItsPerformance() throws Exception {
        runTest(R.id.btStartTest, 0);
        RecyclerView apps = (RecyclerView) card.findViewById(R.id.recyclerView);
        View second = appRow(apps, 1);
        second.findViewById(R.id.background).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AppPerformanceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("extra_item_nr", -1));
        AppPerformanceActivity screen = Robolectric.buildActivity(AppPerformanceActivity.class, opened).setup().get();
        assertEquals(((AppExperience) second.getTag()).name,
                AppRepository.getAppsByRank(screen).get(1).app.name);
    }

    @Test
    public void closingTheCardCancelsAndStoresNothing() throws Exception {
        card.findViewById(R.id.btStartTest).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return title().equals(main.getString(R.string.testing_download));
            }
        });
        card.findViewById(R.id.rlButtonCloseCard).performClick();
        for (int i = 0; i < 100; i++) {
            idle(20);
            Thread.sleep(5);
        }
        assertEquals(0, SpeedDatabase.getInstance().countRows());
        assertEquals(main.getString(R.string.app_name), title());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btStartTest).getVisibility());
        assertTrue(fragment(HistoryFragment.class).items.isEmpty());
        assertTrue(tabsEnabled());
    }

    @Test
    public void stoppedServerShowsFailedPhasesAndUnlocksTabs() throws Exception {
        System.setProperty("speedtest.url", "http://127.0.0.1:9");
        List<String> titles = runTest(R.id.btStartTest, 0);
        assertEquals(main.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.speed_test_results), titles.get(titles.size() - 1));
        SpeedResult row = SpeedDatabase.getLastSpeed();
        assertEquals(0, row.downloadSpeed);
        assertEquals(0, row.uploadSpeed);
        assertTrue(tabsEnabled());
    }

    private View chooserRow(AppChooserActivity chooser, String name) {
        ViewGroup rows = (ViewGroup) chooser.findViewById(R.id.layoutApps);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(text(rows.getChildAt(i), R.id.appName))) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void choosingAppsSavesAndRefreshesTheCard() throws Exception {
        card.findViewById(R.id.btAddMore).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        AppChooserActivity chooser = Robolectric.buildActivity(AppChooserActivity.class, request).setup().get();
        idle(500);
        assertTrue(((CheckBox) chooserRow(chooser, "Youtube").findViewById(R.id.cbAppChosen)).isChecked());
        ((CheckBox) chooserRow(chooser, "Gaming").findViewById(R.id.cbAppChosen)).setChecked(true);
        ((CheckBox) chooserRow(chooser, "Youtube").findViewById(R.id.cbAppChosen)).setChecked(false);
        assertEquals(1, shadowOf(chooser).getResultCode());
        assertEquals(2, AppChoiceCache.getOrderOf("Gaming"));
        assertEquals(-1, AppChoiceCache.getOrderOf("Youtube"));

        shadowOf(main).receiveResult(request, 1, null);
        idle(500);
        RecyclerView apps = (RecyclerView) card.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < apps.getAdapter().getItemCount() - 1; i++) {
            names.add(text(appRow(apps, i), R.id.tvName));
        }
        assertEquals("[WhatsApp, Facebook, Gaming]", names.toString());

        // "Test app performance" answers with code 2, and the card starts a test
        card.findViewById(R.id.btAddMore).performClick();
        request = shadowOf(main).getNextStartedActivity();
        chooser = Robolectric.buildActivity(AppChooserActivity.class, request).setup().get();
        idle(500);
        chooser.findViewById(R.id.btTestAppPerformance).performClick();
        assertEquals(2, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
        shadowOf(main).receiveResult(request, 2, null);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SpeedDatabase.getInstance().countRows() == 1;
            }
        });
    }

    @Test
    public void requestMoreAppsOpensFeedback() throws Exception {
        AppChooserActivity chooser = Robolectric.buildActivity(AppChooserActivity.class).setup().get();
        chooser.findViewById(R.id.tvRequestMoreApps).performClick();
        Intent feedback = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MessageMonsterActivity.class.getName(), feedback.getComponent().getClassName());
        MessageMonsterActivity screen = Robolectric.buildActivity(MessageMonsterActivity.class, feedback).setup().get();
        assertTrue(((RadioButton) screen.findViewById(R.id.rbIdea)).isChecked());
    }

    private int swipeState() throws Exception {
        Field state = MainActivity.class.getDeclaredField("swipeState");
        state.setAccessible(true);
        return state.getInt(main);
    }

    private void broadcastConnectivity(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
    }

    @Test
    public void connectivityBroadcastTogglesOnChangesOnly() throws Exception {
        assertEquals(MainActivity.SwipeState.DEFAULT, swipeState());
        broadcastConnectivity(false);
        assertEquals(MainActivity.SwipeState.DISABLED, swipeState());
        broadcastConnectivity(true);
        assertEquals(MainActivity.SwipeState.ENABLED, swipeState());
        broadcastConnectivity(true);
        assertEquals(MainActivity.SwipeState.ENABLED, swipeState());
    }
}
