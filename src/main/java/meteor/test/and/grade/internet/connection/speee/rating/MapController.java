package meteor.test.and.grade.internet.connection.speee.rating;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.maps.c_2$1;
import com.google.android.gms.maps.g;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.h;
import com.google.android.gms.maps.model.i;
import com.google.android.gms.maps.model.n;

import java.util.HashMap;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speee.experience.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.experience.performance.AppRepository;
import meteor.test.and.grade.internet.connection.speee.experience.performance.PerformanceLevel;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;

/**
 * Google Maps instance controller
 */
public final class MapController {

    public static final LatLng defaultLocation = new LatLng(51.5074, 0.1278);

    public com.google.android.gms.maps.c_2 map;
    public Context context;
    public Map<Integer, h> markers = new HashMap<>();
    public MarkerIconFactory markerFactory;

    public MapController(Context context) {
        this.context = context;
        markerFactory = new MarkerIconFactory(context);
    }

    /**
     * A null map is ignored and the previous one is kept.
     */
    public final void setMap(com.google.android.gms.maps.c_2 googleMap) {
        if (googleMap == null) return;
        map = googleMap;
        g uiSettings = map.b();
        try {
            uiSettings.a.g(false);
        } catch (RemoteException e) {
            // RemoteException is rethrown wrapped in n, so callers get an unchecked failure.
            throw new n(e);
        }

        com.google.android.gms.maps.c_2.a_2 listener = new com.google.android.gms.maps.c_2.a_2() {};
        try {
            map.a.a(new c_2$1(listener));
        } catch (RemoteException e) {
            throw new n(e);
        }
    }

    /**
     * This returns false when there is no map, and also on any exception, which is logged.
     */
    public final boolean removeMarker(com.google.android.gms.maps.model.g m) {
		if (map == null) return false;
        try {
            return map.a(m);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return false;
	}

    /**
     * Marker helpers
     */

    public final h addMarker(SpeedResult result) {
        if (result == null) return null;
        // A position of exactly 0,0 is treated as "no location", so such results never get a
        // marker.
        if (result.latitude == 0 && result.longitude == 0) return null;
        if (map == null) return null;

        String resultLabel = result.getLabel();
        PerformanceLevel performanceLevel = AppRepository.performanceLevelFor(context, result);

        // Each coordinate gets its own random offset, so results at one spot are not drawn on the
        // exact same point.
        double jitter1 = AppUtils.randomJitter();
        double jitter2 = AppUtils.randomJitter();

        i markerOptions = new i();
        markerOptions.a = new LatLng(result.latitude + jitter1, result.longitude + jitter2);
        markerOptions.d = markerFactory.createMarkerIcon(resultLabel, performanceLevel);

        h marker = map.a(markerOptions);
		marker.a(result);
        // Markers are keyed by result id. A second result with the same id replaces the entry, and
        // the first marker stays on the map but can no longer be reached through markers.
        markers.put(result.id,  marker);

        return marker;

    }

    public final void animateCameraTo(SpeedResult result) {
        if (result == null) return;
        if (result.latitude == 0 && result.longitude == 0) return;
        if (map == null) return;

        //target a point just north of the result
        com.google.android.gms.maps.a_2 move =
                com.google.android.gms.maps.b_2.a(new LatLng(result.latitude + 0.0012, result.longitude), 12f);

        map.a(move);
    }

    /**
     * Clear markers and the map
     */
    public final void clearMap() {
        // The marker entries are cleared before the map itself.
        if (markers != null) {
            markers.clear();
        }
        if (map != null) {
            try {
                map.a.e();
            } catch (RemoteException e) {
                throw new n(e);
            }
        }
    }

}
