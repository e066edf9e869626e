/*
 * Robolectric tests of the history tab in MainActivity and of TestDetailsActivity, run over
 * results written straight to the database with TestSupport.store before the activity starts.
 * start builds MainActivity and idles so that stored rows load. history, rows, firstRowName and
 * header reach the tab's fragment, list and header text through TestSupport.field. openDetails
 * taps the first row and builds the details screen from the intent that tap produced, and
 * sharedImage taps Share and finds the image file the share intent points at. The tests cover the
 * time slider, swipe-to-delete, a rebuilt view, the details content, sharing and renaming.
 */
package meteor.test.and.grade.internet.connection.speee;

import static meteor.test.and.grade.internet.connection.speee.TestSupport.field;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.idle;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.slide;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.store;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Calendar;

import meteor.test.and.grade.internet.connection.speee.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speee.activities.TestDetailsActivity;
import meteor.test.and.grade.internet.connection.speee.history.HistoryFragment;
import meteor.test.and.grade.internet.connection.speee.history.MapFragment;
import meteor.test.and.grade.internet.connection.speee.results.AppInfo;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.storage.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;

/** The history tab of MainActivity and the test details it opens, over stored results. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * One day in milliseconds, used to place stored results a whole number of days before now.
     */
    private static final long DAY = 86400000L;
    /**
     * Read once per test instance, so every time stored within a test is measured from the same
     * point.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The idle(400) gives the activity time to load stored results before callers read the
        // list.
        idle(400);
        return main;
    }

    private static HistoryFragment history(MainActivity main) throws Exception {
        return (HistoryFragment) field(main, "historyFragment");
    }

    private static RecyclerView rows(MainActivity main) throws Exception {
        return (RecyclerView) history(main).getView().findViewById(R.id.recyclerViewHistory);
    }

    private static String firstRowName(MainActivity main) throws Exception {
        // Child 0 is the topmost row on screen, and the tests expect the newest result there.
        return text(rows(main).getChildAt(0), R.id.tvName);
    }

    private static String header(MainActivity main) throws Exception {
        return text(history(main).getView(), R.id.tvHistoryListHeader);
    }

    @Test
    public void timeSliderPicksDayWeekMonthOrThreeMonthsNewestFirst() throws Exception {
        // Midnight at the start of today in the default time zone; "Yesterday" and "Today" are
        // stored one second either side of it, so they fall on different calendar days whatever
        // time the test runs.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        // Results sit on both sides of each window edge: 94 and 92 days around three months, 32
        // and 30 around a month, and 8 and 6 around a week; apart from time and name, every result
        // uses the same values.
        store(now - 94 * DAY, "94 days", 1, 800, 400, 40, 1, 1);
        store(now - 92 * DAY, "92 days", 1, 800, 400, 40, 1, 1);
        store(now - 32 * DAY, "32 days", 1, 800, 400, 40, 1, 1);
        store(now - 30 * DAY, "30 days", 1, 800, 400, 40, 1, 1);
        store(now - 8 * DAY, "8 days", 1, 800, 400, 40, 1, 1);
        store(now - 6 * DAY, "6 days", 1, 800, 400, 40, 1, 1);
        store(today - 1000, "Yesterday", 1, 800, 400, 40, 1, 1);
        store(today + 1000, "Today", 1, 800, 400, 40, 1, 1);
        MainActivity main = start();
        View slider = history(main).getView().findViewById(R.id.timeSlider);

        // Opens on a month (31 days); each result used 1 kB.
        assertTrue(header(main), header(main).startsWith("5 results | 5 "));
        assertEquals("Today", firstRowName(main));
        // Position 0 is one day. Only "Today" counts, although "Yesterday" is less than 24 hours
        // old, so this window follows the calendar day.
        slide(slider, 0);
        assertTrue(header(main), header(main).startsWith("1 results"));
        assertEquals("Today", firstRowName(main));
        // Position 1 is a week: 6 days, Yesterday and Today make 3, and 8 days falls outside; rows
        // run newest first, so Yesterday is the second row.
        slide(slider, 1);
        assertTrue(header(main), header(main).startsWith("3 results"));
        assertEquals("Yesterday", text(rows(main).getChildAt(1), R.id.tvName));
        // Position 3 is three months: everything except the 94-day result, 7 in all, and the
        // no-results label stays hidden.
        slide(slider, 3);
        assertTrue(header(main), header(main).startsWith("7 results"));
        assertEquals(View.GONE, history(main).getView().findViewById(R.id.tvNoResults).getVisibility());
    }

    @Test
    public void swipingARowAwayDeletesItFromDatabaseHistoryAndMap() throws Exception {
        // "Swiped" is newer, so it is row 0. It is stored with 0 as its third argument, which the
        // map stats count as mobile, so removing it drops the cell share to 0%.
        int kept = store(now - 2000, "Kept", 1, 800, 400, 40, 10, 10);
        int swiped = store(now - 1000, "Swiped", 0, 800, 400, 40, 20, 20);
        MainActivity main = start();
        MapFragment map = (MapFragment) field(main, "mapFragment");
        assertEquals(2, map.mapController.markers.size());

        RecyclerView rows = rows(main);
        // The list's first decoration is the ItemTouchHelper used for swipes. Its callback is read
        // from the private mCallback field, so onSwiped can be called without simulating a drag.
        ItemTouchHelper helper = (ItemTouchHelper) rows.getItemDecorationAt(0);
        ((ItemTouchHelper.Callback) field(helper, "mCallback"))
                .onSwiped(rows.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        // The idle lets the delete and the refreshes of the list, header and map run.
        idle(300);

        // The delete must reach every view of the data: the database row is gone, the adapter
        // holds one item, and the map keeps only the kept marker, with stats recounted.
        assertNull(SpeedDatabase.getSpeedById(swiped));
        assertEquals(1, history(main).adapter.getItemCount());
        assertEquals("Kept", firstRowName(main));
        assertTrue(header(main), header(main).startsWith("1 results"));
        assertEquals(kept, (int) map.mapController.markers.keySet().iterator().next());
        assertEquals(1, map.mapController.markers.size());
        assertEquals("1", text(map.rootView, R.id.tvTopStatsTestsValue));
        assertEquals("0%", text(map.rootView, R.id.tvTopStatsPercenteCellValue));
    }

    @Test
    public void aRebuiltHistoryViewStillListsAndSwipesTheResults() throws Exception {
        store(now - 1000, "Home", 1, 800, 400, 40, 1, 1);
        MainActivity main = start();
        HistoryFragment history = history(main);
        // Detach and attach destroy and recreate the fragment's view, so the list has to be filled
        // again and the swipe helper attached again; a decoration count of 1 shows it was neither
        // lost nor added twice.
        main.getSupportFragmentManager().beginTransaction().detach(history).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(history).commitNow();
        idle(100);

        assertEquals("Home", firstRowName(main));
        assertEquals(1, rows(main).getItemDecorationCount());
    }

    /** Taps the first history row and opens the details screen it asks for. */
    private static TestDetailsActivity openDetails(MainActivity main, int expectedId) throws Exception {
        // The click goes to the row's header layout, which is the part that opens the details.
        rows(main).getChildAt(0).findViewById(R.id.layoutHistoryRowHeader).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Details are started for a result with request code 4000 and the row's database id in
        // SPEEDTEST_ID; -1 is the default for a missing extra.
        assertEquals(4000, started.requestCode);
        assertEquals(TestDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(expectedId, started.intent.getIntExtra("SPEEDTEST_ID", -1));
        // The details screen is then built from that same intent, as the system would do.
        TestDetailsActivity details = Robolectric.buildActivity(TestDetailsActivity.class, started.intent).setup().get();
        idle(200);
        return details;
    }

    @Test
    public void detailsShowTheTappedResultAndShareItAsAnImage() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Saves every ranked app as chosen, so the details screen is expected to show one row per
        // app.
        AppChoiceCache.saveChoices(AppRepository.rankApps(context).toArray(new AppInfo[0]));
        store(now - 2000, "Other", 1, 800, 400, 40, 1, 1);
        // High download and upload with a low ping make every grade read result_awesome; the
        // data-used lines show each value divided by 800, so 90000 gives 112.50 and 40000 gives
        // 50.00.
        int id = store(now - 1000, "Home", 1, 90000, 40000, 10, 51.5, -0.12);
        TestDetailsActivity details = openDetails(start(), id);

        View root = details.findViewById(R.id.rootTestDetails);
        assertEquals("Home", text(root, R.id.tvName));
        String awesome = details.getString(R.string.result_awesome);
        assertEquals(awesome, text(root, R.id.ctvPerformance));
        assertEquals(awesome, text(root, R.id.ctvDownload));
        assertEquals(awesome, text(root, R.id.ctvUpload));
        assertEquals(awesome, text(root, R.id.ctvPing));
        String mb = " " + details.getString(R.string.mb);
        // String.format uses the default locale, so the expected decimal separator follows the
        // locale the test runs in.
        assertEquals(String.format("%.02f", 112.5f) + mb, text(root, R.id.tvDownloadDataUsed));
        assertEquals(String.format("%.02f", 50f) + mb, text(root, R.id.tvUploadDataUsed));
        assertEquals("51.5", text(root, R.id.tvLatitude));
        assertEquals("-0.12", text(root, R.id.tvLongitude));
        assertEquals("127.0.0.1", text(root, R.id.tvExternalIp));
        assertEquals("192.168.0.1", text(root, R.id.tvInternalIp));
        ViewGroup apps = (ViewGroup) root.findViewById(R.id.layoutAppRow);
        assertEquals(AppRepository.getAppsByRank(context).size(), apps.getChildCount());
        for (int i = 0; i < apps.getChildCount(); i++) {
            ImageView grade = (ImageView) apps.getChildAt(i).findViewById(R.id.ivAppPerformance);
            assertEquals(R.drawable.shape_circle_awesome, shadowOf(grade.getDrawable()).getCreatedFromResId());
        }
        assertNotNull(SpeedDatabase.getSpeedById(id).appPerformance);
        Object detailsMap = field(field(details, "mapController"), "map");
        // The camera target is expected 0.0012 degrees north of the result's 51.5, the same offset
        // the map tab's best filter shows.
        assertEquals(51.5012, ((com.google.android.gms.maps.GoogleMap) detailsMap).getCameraPosition().target.latitude, 1e-6);

        assertTrue(sharedImage(details).length() > 0);
    }

    /** Taps Share and gives the image file that the share chooser offers. */
    private static File sharedImage(TestDetailsActivity details) {
        shadowOf(details).clickMenuItem(R.id.action_share_test_result);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared image is a JPEG, and the last path segment of its URI is taken as a file name
        // inside the activity's cache directory.
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        return new File(details.getCacheDir(), image.getLastPathSegment());
    }

    @Test
    public void withNoChosenAppsShareOffersTheGradesAlone() throws Exception {
        // the chooser saves no apps once every one is unticked
        AppChoiceCache.getInstance();
        // An empty array stands for every app unticked: the details screen then has no app rows,
        // and after sharing the apps section is GONE.
        AppChoiceCache.saveChoices(new AppInfo[0]);
        int id = store(now - 1000, "Home", 1, 90000, 40000, 10, 51.5, -0.12);
        TestDetailsActivity details = openDetails(start(), id);
        assertEquals(0, ((ViewGroup) details.findViewById(R.id.layoutAppRow)).getChildCount());

        assertTrue(sharedImage(details).length() > 0);
        assertEquals(View.GONE, details.findViewById(R.id.apps).getVisibility());
    }

    @Test
    public void renamedTestIsStoredAndShownInHistoryOnReturnButAnEmptyNameIsRefused() throws Exception {
        int id = store(now - 1000, "Home", 1, 5000, 2000, 40, 51.5, -0.12);
        MainActivity main = start();
        TestDetailsActivity details = openDetails(main, id);
        EditText edit = (EditText) details.findViewById(R.id.etName);

        // The edit menu item shows the name field.
        shadowOf(details).clickMenuItem(R.id.action_edit_test_name);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("Office");
        // IME_ACTION_DONE commits the name: the field hides, the label updates and customName is
        // saved to the row.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals("Office", text(details.findViewById(R.id.rootTestDetails), R.id.tvName));
        assertEquals("Office", SpeedDatabase.getSpeedById(id).customName);

        shadowOf(details).clickMenuItem(R.id.action_edit_test_name);
        // An empty name is refused: the field stays visible with an error and the stored name
        // stays "Office".
        edit.setText("");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertNotNull(edit.getError());
        assertEquals("Office", SpeedDatabase.getSpeedById(id).customName);

        // Details finish and MainActivity receives RESULT_CANCELED for the details intent; the
        // history row still shows the new name afterwards.
        details.finish();
        shadowOf(main).receiveResult(new Intent(main, TestDetailsActivity.class).putExtra("SPEEDTEST_ID", id),
                Activity.RESULT_CANCELED, null);
        idle(200);
        assertEquals("Office", firstRowName(main));
    }
}
