/*
 * Wraps one GoogleMap, which arrives later through setMap. Until then, every other method returns
 * early with null, false or no effect. addMarker turns a located SpeedResult into a marker with a
 * jittered position and an icon from MarkerIconFactory, coloured by AppRepository.rate. It tags
 * the marker with the result and indexes it by rowId. animateCameraTo jumps the view to a result,
 * and clearMap drops both the index and everything drawn on the map.
 */
package meteor.test.and.grade.internet.connection.speee.rating;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.results.apps.PerformanceLevel;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;

/**
 * Google Maps instance controller
 */
public final class MapController {

    public static final LatLng defaultLocation = new LatLng(51.5074, 0.1278);

    public GoogleMap map;
    public Context context;
    /**
     * Keyed by SpeedResult.rowId. Adding a second marker for the same rowId replaces the entry,
     * but the earlier Marker stays on the map until clearMap.
     */
    public Map<Integer, Marker> markers = new HashMap<>();
    public MarkerIconFactory markerFactory;

    public MapController(Context context) {
        this.context = context;
        // The factory inflates its marker layout once, here, and reuses that view for every icon.
        markerFactory = new MarkerIconFactory(context);
    }

    public final void setMap(GoogleMap googleMap) {
        // A null map is ignored and the previously set map, if any, is kept.
        if (googleMap == null) return;
        map = googleMap;
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);

        GoogleMap.OnMarkerClickListener listener = new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The click is consumed, so a marker tap does nothing.
                return true;
            }
        };
        // Returning true from the listener consumes the tap, so Google Maps neither opens an info
        // window nor re-centres the camera on the marker.
        map.setOnMarkerClickListener(listener);
    }

    public final boolean setMapStyle(MapStyleOptions style) {
		if (map == null) return false;
        try {
            // Returns GoogleMap's own answer on whether the style was parsed. The method returns
            // false when no map is set or when the call throws.
            return map.setMapStyle(style);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return false;
	}

    /**
     * Marker helpers
     */

    public final Marker addMarker(SpeedResult result) {
        if (result == null) return null;
        // A position of exactly 0,0 is treated as having no location, so no marker is made.
        if (result.latitude == 0 && result.longitude == 0) return null;
        if (map == null) return null;

        String resultLabel = result.getDisplayName();
        PerformanceLevel performanceLevel = AppRepository.rate(context, result);

        // Each coordinate is offset by a value from AppUtils.randomJitter. The result attached as
        // the tag keeps its exact coordinates.
        double latitudeJitter = AppUtils.randomJitter();
        double longitudeJitter = AppUtils.randomJitter();

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(result.latitude + latitudeJitter, result.longitude + longitudeJitter));
        markerOptions.icon(markerFactory.createMarkerIcon(resultLabel, performanceLevel));

        Marker marker = map.addMarker(markerOptions);
		// The tag lets code holding only the Marker get its SpeedResult back.
		marker.setTag(result);
        markers.put(result.rowId,  marker);

        return marker;

    }

    public final void animateCameraTo(SpeedResult result) {
        if (result == null) return;
        if (result.latitude == 0 && result.longitude == 0) return;
        if (map == null) return;

        //target a point just north of the result
        CameraUpdate move =
                CameraUpdateFactory.newLatLngZoom(new LatLng(result.latitude + 0.0012, result.longitude), 12f);

        map.moveCamera(move);
    }

    /**
     * Clear markers and the map
     */
    public final void clearMap() {
        if (markers != null) {
            markers.clear();
        }
        if (map != null) {
            // GoogleMap.clear removes every marker and shape on the map, including any not in the
            // index.
            map.clear();
        }
    }

}
