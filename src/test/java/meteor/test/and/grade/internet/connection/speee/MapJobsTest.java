/*
 * Robolectric tests of the map tab in MainActivity, run with native graphics so that marker icons
 * are real bitmaps whose pixels can be read. Each test stores results, starts the activity through
 * HistoryJobsTest.start and then inspects the MapFragment and its MapController, which map reads
 * by reflection. The tests cover one marker per located result coloured by grade, the best and
 * worst filters and how they are remembered, the stats panel, the no-permission card and the
 * location button.
 */
package meteor.test.and.grade.internet.connection.speee;

import static meteor.test.and.grade.internet.connection.speee.HistoryJobsTest.start;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.field;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.store;
import static meteor.test.and.grade.internet.connection.speee.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;

import meteor.test.and.grade.internet.connection.speee.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speee.history.MapFragment;
import meteor.test.and.grade.internet.connection.speee.rating.MapController;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.tracking.PerformanceColors;

/** The map tab of MainActivity over stored results: markers, filters, stats, permission and location. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {
    /**
     * Read once per test instance, so stored times are placed relative to one shared point.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    static MapFragment map(MainActivity main) throws Exception {
        return (MapFragment) field(main, "mapFragment");
    }

    /** The colour of the marker's pointer, drawn at the bottom centre of its icon. */
    private static int pointerColour(Marker marker) throws Exception {
        // The icon bitmap is read from the marker's private icon field and then from that object's
        // bitmap field.
        Bitmap icon = (Bitmap) field(field(marker, "icon"), "bitmap");
        // Samples the horizontal centre two pixels above the bottom edge, where the pointer is
        // drawn.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() - 2);
    }

    @Test
    public void mapTabShowsOneMarkerPerLocatedResultColouredByGrade() throws Exception {
        int fast = store(now - 3000, "Home", 1, 90000, 40000, 10, 51.5, -0.12);
        int slow = store(now - 2000, "Cafe", 1, 200, 50, 1500, 48.85, 2.35);
        // A result at 0,0 gets no marker, so the markers, keyed by row id, hold only fast and
        // slow.
        store(now - 1000, "Nowhere", 1, 5000, 2000, 50, 0, 0);
        MapController controller = map(start()).mapController;

        assertEquals(new HashSet<>(Arrays.asList(fast, slow)), controller.markers.keySet());
        Context context = RuntimeEnvironment.getApplication();
        for (int id : new int[]{fast, slow}) {
            Marker marker = controller.markers.get(id);
            SpeedResult result = (SpeedResult) marker.getTag();
            assertEquals(id, result.rowId);
            assertEquals(result.latitude, marker.getPosition().latitude, 0.0001);
            assertEquals(result.longitude, marker.getPosition().longitude, 0.0001);
            // The expected colour comes from rating the result with AppRepository and passing that
            // grade to PerformanceColors; the pointer pixel has to match it.
            assertEquals(PerformanceColors.INSTANCE.colorFor(AppRepository.rate(context, result)), pointerColour(marker));
        }
        // The two results get different grades, so their pointers must differ; this shows the
        // colour is not a fixed one.
        assertNotEquals(pointerColour(controller.markers.get(fast)), pointerColour(controller.markers.get(slow)));
    }

    @Test
    public void bestAndWorstFiltersPickByDownloadPlusUploadAndAreRemembered() throws Exception {
        // Download plus upload: A 10100, B 14000, C 1100, D 1700. B is best although A has the
        // highest download, and C is worst although D has the lowest download.
        int fastDownload = store(now - 4000, "A", 1, 10000, 100, 30, 10, 10);
        int best = store(now - 3000, "B", 1, 9000, 5000, 30, 20, 20);
        int worst = store(now - 2000, "C", 1, 1000, 100, 30, 30, 30);
        int slowDownload = store(now - 1000, "D", 1, 800, 900, 30, 40, 40);
        MainActivity main = start();
        MapFragment map = map(main);

        map.rootView.findViewById(R.id.tvBestResult).performClick();
        assertEquals(new HashSet<>(Arrays.asList(best)), map.mapController.markers.keySet());
        CameraPosition camera = map.mapController.map.getCameraPosition();
        // The camera centres on B at latitude 20 plus the 0.0012 offset, at zoom 12.
        assertEquals(20.0012, camera.target.latitude, 1e-6);
        assertEquals(12f, camera.zoom, 0f);

        map.rootView.findViewById(R.id.tvAllResults).performClick();
        assertEquals(new HashSet<>(Arrays.asList(fastDownload, best, worst, slowDownload)),
                map.mapController.markers.keySet());

        map.rootView.findViewById(R.id.tvWorstResult).performClick();
        assertEquals(new HashSet<>(Arrays.asList(worst)), map.mapController.markers.keySet());
        // A new screen starts on the remembered filter.
        assertEquals(new HashSet<>(Arrays.asList(worst)), map(start()).mapController.markers.keySet());
    }

    @Test
    public void statsCountTestsPlacesAndRoundEachShareOnItsOwn() throws Exception {
        // Eight results, pairs 0.01 degrees apart (one 0.02 degree cell each), one of them mobile.
        for (int i = 0; i < 8; i++) {
            // i / 2 adds 0, 0, 1, 1, 2, 2, 3, 3 to latitude 40 and odd i adds 0.01, giving four
            // places. Only i = 0 is stored with 0, so the mobile share is 1/8 = 12.5%, shown as
            // 13%, and wifi is 7/8 = 87.5%, shown as 88%; each share is rounded on its own, so
            // together they make 101%.
            store(now - 10000 + i, "Net" + i, i == 0 ? 0 : 1, 5000, 2000, 40, 40 + i / 2 + (i % 2) * 0.01, 3);
        }
        View root = map(start()).rootView;

        assertEquals("8", text(root, R.id.tvTopStatsTestsValue));
        assertEquals("4", text(root, R.id.tvTopStatsPlacesValue));
        assertEquals("13%", text(root, R.id.tvTopStatsPercenteCellValue));
        assertEquals("88%", text(root, R.id.tvTopStatsPercenteWifiValue));
    }

    @Test
    public void withoutPermissionTheCardShowsAndItsButtonOpensTheAppSettings() throws Exception {
        MainActivity main = start();
        View root = map(main).rootView;
        // No location permission is granted in this test, so the no-permission card is shown.
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutNoPermission).getVisibility());

        root.findViewById(R.id.btSettingsPermissionMapFragment).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The button opens the system's app details settings for this app's own package.
        assertEquals(Uri.fromParts("package", main.getPackageName(), null), settings.getData());
    }

    @Test
    public void locationButtonCentresTheMapOnTheLastLocation() throws Exception {
        store(now - 1000, "Home", 1, 5000, 2000, 40, 51.5, -0.12);
        Context context = RuntimeEnvironment.getApplication();
        // The permission and a last known GPS fix are set before the activity starts, so the card
        // is GONE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.0);
        here.setLongitude(7.5);
        here.setTime(now);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MapFragment map = map(start());
        assertEquals(View.GONE, map.rootView.findViewById(R.id.layoutNoPermission).getVisibility());

        // The button centres on the last location exactly, with no latitude offset, at zoom 12.
        map.rootView.findViewById(R.id.fabLocation).performClick();
        CameraPosition camera = map.mapController.map.getCameraPosition();
        assertEquals(45.0, camera.target.latitude, 1e-9);
        assertEquals(7.5, camera.target.longitude, 1e-9);
        assertEquals(12f, camera.zoom, 0f);
    }
}
