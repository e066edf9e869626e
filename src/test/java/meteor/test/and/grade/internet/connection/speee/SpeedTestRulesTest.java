/*
 * Runs under Robolectric and checks the app's rules directly against its own classes: how a
 * GradeThresholds set grades a single measure and a whole result, how several sets merge, what the
 * SpeedDatabase queries return and how a stored row maps to a SpeedResult, and how AppRepository
 * and AppChoiceCache rank the chosen apps. The tests share only static state: the database and
 * choice-cache singletons. setUp clears these before each test, so every test starts on an empty
 * table with no saved choices.
 */
package meteor.test.and.grade.internet.connection.speee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meteor.test.and.grade.internet.connection.speee.results.*;
import meteor.test.and.grade.internet.connection.speee.results.apps.*;
import meteor.test.and.grade.internet.connection.speee.storage.*;

import static meteor.test.and.grade.internet.connection.speee.results.apps.PerformanceLevel.*;

/**
 * The rules the speed-test jobs rest on: grading, the merged thresholds, the speed table and its
 * row mapping, and the ranking of the chosen apps.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestRulesTest {
    /**
     * The measure kinds are plain ints passed to rate() as its second argument, so these aliases
     * only shorten the calls.
     */
    private static final int DOWNLOAD = GradeMetrics.MetricKind.DOWNLOAD;
    private static final int UPLOAD = GradeMetrics.MetricKind.UPLOAD;
    private static final int LATENCY = GradeMetrics.MetricKind.LATENCY;

    /**
     * Each test gets a new Application, so singletons that still hold the last test's database or
     * context must be dropped before the test starts.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Builds the four levels in the order AWESOME, VERY_GOOD, OK, POOR. Only the first three take
     * the given values, and POOR is fixed at a 2000 latency ceiling with zero minimums, so any
     * measure that misses OK still gets a grade.
     */
    private static GradeThresholds thresholds(String awesome, String veryGood, String ok) throws Exception {
        return new GradeThresholds(new JSONArray("[{perf:AWESOME," + awesome + "},{perf:VERY_GOOD," + veryGood
                + "},{perf:OK," + ok + "},{perf:POOR,maxLat:2000,minDl:0,minUl:0}]"));
    }

    /**
     * Pairs values[i] with grades[i] and puts the value in the message, so a failure names the
     * value that was graded wrongly; grades must be at least as long as values.
     */
    private static void assertGrades(GradeThresholds set, int kind, long[] values, PerformanceLevel... grades) {
        for (int i = 0; i < values.length; i++) {
            assertEquals("value " + values[i], grades[i], set.rate(values[i], kind));
        }
    }

    @Test
    public void gradesEachMeasureAtItsBoundaries() throws Exception {
        GradeThresholds set = thresholds("maxLat:30,minDl:25000,minUl:4000", "maxLat:60,minDl:8000,minUl:2000",
                "maxLat:120,minDl:3000,minUl:1");
        // Latency takes the best level whose maximum it does not exceed: 30 is still AWESOME and
        // 31 falls to VERY_GOOD. Both 2001, which is above even POOR's 2000, and the negative -1
        // are expected to come out POOR.
        assertGrades(set, LATENCY, new long[]{0, 30, 31, 60, 61, 120, 121, 2001, -1},
                AWESOME, AWESOME, VERY_GOOD, VERY_GOOD, OK, OK, POOR, POOR, POOR);
        // Download takes the best level whose minimum it reaches: 25000 is AWESOME, while 24999
        // only clears VERY_GOOD's 8000.
        assertGrades(set, DOWNLOAD, new long[]{25000, 24999, 8000, 7999, 3000, 2999},
                AWESOME, VERY_GOOD, VERY_GOOD, OK, OK, POOR);
        // under 1000 the thresholds count in thousands, so a minimum of 1 means 1000
        assertGrades(set, UPLOAD, new long[]{4000, 3999, 2000, 1999, 1000, 999},
                AWESOME, VERY_GOOD, VERY_GOOD, OK, OK, POOR);
    }

    /**
     * Unlike rate(), rateAgainst grades a whole result and needs latency strictly below and both
     * speeds strictly above a level's values.
     */
    @Test
    public void appGradeNeedsEveryMeasureStrictlyBetter() throws Exception {
        GradeThresholds set = thresholds("maxLat:30,minDl:25000,minUl:4000", "maxLat:60,minDl:8000,minUl:2000",
                "maxLat:120,minDl:3000,minUl:500");
        SpeedResult result = new SpeedResult();
        result.minLatency = 29;
        result.downloadSpeed = 25001;
        result.uploadSpeed = 4001;
        assertEquals(AWESOME, AppExperience.rateAgainst(set, result));
        result.minLatency = 30;
        // Latency 30 equals AWESOME's maximum, so it fails the strict test there; 30 < 60, 25001 >
        // 8000 and 4001 > 2000 pass VERY_GOOD.
        assertEquals(VERY_GOOD, AppExperience.rateAgainst(set, result));
        result.downloadSpeed = 3000;
        // Download 3000 equals OK's minimum and so fails it; only POOR's zero minimums remain,
        // giving POOR.
        assertEquals(POOR, AppExperience.rateAgainst(set, result));
        assertNull(AppExperience.rateAgainst(set, null));
    }

    /**
     * The set has no VERY_GOOD entry, so grading moves from AWESOME straight to OK.
     */
    @Test
    public void aRatingWithoutThresholdsIsPassedOver() throws Exception {
        GradeThresholds set = new GradeThresholds(new JSONArray("[{perf:AWESOME,maxLat:30,minDl:25000,minUl:4000},"
                + "{perf:OK,maxLat:120,minDl:3000,minUl:500},{perf:POOR,maxLat:2000,minDl:0,minUl:0}]"));
        // 60 exceeds AWESOME's 30, and with no VERY_GOOD the next bound is OK's 120.
        assertEquals(OK, set.rate(60, LATENCY));
        SpeedResult result = new SpeedResult();
        result.minLatency = 60;
        result.downloadSpeed = 9000;
        result.uploadSpeed = 3000;
        // 9000 and 3000 would clear the VERY_GOOD minimums of the other tests, but this set has no
        // such level, so the result stays OK.
        assertEquals(OK, AppExperience.rateAgainst(set, result));
        GradeThresholds merged = new GradeThresholds(Arrays.asList(set, thresholds("maxLat:30,minDl:5000,minUl:2000",
                "maxLat:100,minDl:800,minUl:300", "maxLat:200,minDl:100,minUl:50")));
        // The level missing from the first set adds no values to the merge, so VERY_GOOD keeps the
        // second set's 100, 800 and 300 as they are.
        assertMetrics(merged.getRequirement(VERY_GOOD), 100, 800, 300);
    }

    @Test
    public void mergedThresholdsKeepTheStricterValue() throws Exception {
        // Merging keeps the lower latency maximum and the higher speed minimums level by level:
        // AWESOME gets min(30, 60) = 30, max(5000, 25000) = 25000 and max(2000, 1000) = 2000.
        GradeThresholds merged = new GradeThresholds(Arrays.asList(
                thresholds("maxLat:30,minDl:5000,minUl:2000", "maxLat:100,minDl:800,minUl:300", "maxLat:200,minDl:100,minUl:50"),
                thresholds("maxLat:60,minDl:25000,minUl:1000", "maxLat:60,minDl:500,minUl:400", "maxLat:300,minDl:200,minUl:10")));
        assertMetrics(merged.getRequirement(AWESOME), 30, 25000, 2000);
        assertMetrics(merged.getRequirement(VERY_GOOD), 60, 800, 400);
        assertMetrics(merged.getRequirement(OK), 200, 200, 50);
        // Under the merged bounds, 60 is above AWESOME's 30 and at VERY_GOOD's 60, so it grades
        // VERY_GOOD.
        assertEquals(VERY_GOOD, merged.rate(60, LATENCY));

        // the card grades against all configured apps merged
        GradeThresholds config = AppRepository.getRequirementSet(RuntimeEnvironment.getApplication());
        assertMetrics(config.getRequirement(AWESOME), 30, 25000, 4000);
    }

    /**
     * The three values are compared as one list, so a mismatch shows all of them at once; the long
     * parameters box to Long to match the fields.
     */
    private static void assertMetrics(GradeMetrics metrics, long maxLatency, long minDownload, long minUpload) {
        assertEquals(Arrays.asList(maxLatency, minDownload, minUpload),
                Arrays.asList(metrics.maxLatency, metrics.minDownload, metrics.minUpload));
    }

    /**
     * Writes raw columns straight into the speed table through the static database handle, without
     * going through insertSpeed. Latencies fill SP_HTTP_LAT_0_MEDIAN onward, one column each, and
     * the row id from insert() is returned.
     */
    private static long insertRow(long time, long download, int monitorType, long upload, long uploadBuffered,
                                  int connectionType, long... latencies) {
        ContentValues row = new ContentValues();
        row.put("time", time);
        row.put("SP_DL_SPEED_TRIMMED", download);
        row.put("SP_UL_MONITOR_TYPE", monitorType);
        row.put("SP_UL_SPEED_TRIMMED", upload);
        row.put("SP_UL_SPEED_TRIMMED_BUFF", uploadBuffered);
        row.put("NETWORK_CONNECTION_TYPE", connectionType);
        row.put("WF_SSID", "home");
        row.put("WF_IP", 0x0100A8C0);
        row.put("NETWORK_NAME", "Carrier");
        for (int i = 0; i < latencies.length; i++) {
            row.put("SP_HTTP_LAT_" + i + "_MEDIAN", latencies[i]);
        }
        return SpeedDatabase.database.insert("speed", null, row);
    }

    @Test
    public void speedTableQueries() {
        // getInstance must come first: resetSingletons set the static database to null, and both
        // insertRow and the queries use it.
        SpeedDatabase.getInstance();
        // On an empty table the count and first timestamp are 0, the extreme query gives null, and
        // a null result is rejected with -1.
        assertEquals(0, SpeedDatabase.countRows());
        assertEquals(0, SpeedDatabase.getFirstTimestamp());
        assertNull(SpeedDatabase.getExtremeSpeed(SpeedDatabase.SpeedOrder.MAX_ORDER));
        assertEquals(-1, SpeedDatabase.insertSpeed(null));

        // The rows go in with times 5000, 1000 and 9000, so insertion order differs from time
        // order.
        insertRow(5000, 5000, 1, 1000, 0, 1, 40, 40, 40, 40, 40);
        long worst = insertRow(1000, 100, 1, 50, 0, 1, 90, 90, 90, 90, 90);
        long best = insertRow(9000, 9000, 1, 3000, 0, 0, 20, 20, 20, 20, 20);
        assertEquals(3, SpeedDatabase.countRows());
        assertEquals(best, SpeedDatabase.getLastId());
        // The answer is 5000, the time of the first row inserted, not the smallest time 1000.
        assertEquals(5000, SpeedDatabase.getFirstTimestamp());
        // The extremes follow download speed: 9000 is the highest and 100 the lowest.
        assertEquals(best, SpeedDatabase.getExtremeSpeed(SpeedDatabase.SpeedOrder.MAX_ORDER).rowId);
        assertEquals(worst, SpeedDatabase.getExtremeSpeed(SpeedDatabase.SpeedOrder.MIN_ORDER).rowId);
        assertNull(SpeedDatabase.getSpeedById(99));
    }

    @Test
    public void resultRowMapping() {
        SpeedDatabase.getInstance();
        // The five latency medians are 50, 30, 70, 40 and 60, and minLatency takes the smallest,
        // 30. With monitor type 1 the trimmed upload of 700 is used, not the buffered 900.
        SpeedResult plain = SpeedDatabase.getSpeedById(insertRow(1, 8000, 1, 700, 900, 1, 50, 30, 70, 40, 60));
        assertEquals(8000, plain.downloadSpeed);
        assertEquals(700, plain.uploadSpeed);
        assertEquals(30, plain.minLatency);
        // The stored integer is read back lowest byte first to give the dotted address.
        assertEquals("192.168.0.1", plain.wifiIp);
        assertEquals("home", plain.getDisplayName());

        // Monitor type 2 switches to the buffered upload, 900, and connection type 0 shows the
        // mobile label instead of the SSID.
        SpeedResult buffered = SpeedDatabase.getSpeedById(insertRow(2, 8000, 2, 700, 900, 0, 5, 5, 5, 5, 5));
        assertEquals(900, buffered.uploadSpeed);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mobile_label), buffered.getDisplayName());

        // For connection type 7 the network name is shown, until a custom name is set, which
        // overrides it.
        SpeedResult other = SpeedDatabase.getSpeedById(insertRow(3, 1, 1, 1, 1, 7, 5, 5, 5, 5, 5));
        assertEquals("Carrier", other.getDisplayName());
        other.customName = "Office";
        assertEquals("Office", other.getDisplayName());
    }

    private static List<String> rankedNames() {
        List<String> names = new ArrayList<>();
        for (AppInfo app : AppRepository.getAppsByRank(RuntimeEnvironment.getApplication())) {
            names.add(app.app.name);
        }
        return names;
    }

    /**
     * Registers one launcher activity for a package whose app is expected to be named Gaming. That
     * installed app moves to the front, and the list stays at three names, so WhatsApp drops off
     * the end.
     */
    @Test
    public void installedLauncherAppsComeFirst() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.gaming";
        info.activityInfo.name = "Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        assertEquals(Arrays.asList("Gaming", "Youtube", "Facebook"), rankedNames());
        assertEquals("Gaming", AppRepository.rankApps(RuntimeEnvironment.getApplication()).get(0).app.name);
    }

    @Test
    public void firstUseSeedsTheDefaultsAndSavedChoiceGivesTheRank() throws Exception {
        // the seeded names are apps of the config
        assertEquals(Arrays.asList("Youtube", "Facebook", "WhatsApp"), rankedNames());
        // The first read seeds the three defaults into the cache's private choices list, read here
        // through reflection.
        assertEquals(Arrays.asList("Youtube", "Facebook", "WhatsApp"), TestSupport.field(AppChoiceCache.getInstance(), "choices"));
        List<AppExperience> apps = AppRepository.getAppInfos(RuntimeEnvironment.getApplication());
        // The asserts below show that indices 3 and 2 of the configured list are the apps named
        // Gaming and Browsing.
        AppExperience gaming = apps.get(3);
        AppExperience browsing = apps.get(2);
        // The null middle slot is skipped rather than counted, so Browsing gets order 1, not 2.
        AppChoiceCache.saveChoices(new AppInfo[]{new AppInfo(gaming), null, new AppInfo(browsing)});
        assertEquals(0, AppChoiceCache.getOrderOf("Gaming"));
        assertEquals(1, AppChoiceCache.getOrderOf("Browsing"));
        // The seeded defaults are replaced, not added to, so Youtube no longer has an order.
        assertEquals(-1, AppChoiceCache.getOrderOf("Youtube"));
        assertFalse(AppChoiceCache.contains("Youtube"));
        assertEquals(Arrays.asList("Gaming", "Browsing"), rankedNames());

        // Dropping the cache singletons and still getting Gaming and Browsing shows the choices
        // were read back from storage.
        TestSupport.resetSingletons();
        assertEquals(Arrays.asList("Gaming", "Browsing"), rankedNames());
    }
}
