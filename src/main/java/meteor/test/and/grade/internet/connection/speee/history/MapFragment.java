/*
 * Shows stored speed-test results as markers on a Google map hosted in a child map fragment, with
 * three toggle buttons that switch between all results, the fastest and the slowest, plus summary
 * statistics and cards for missing location permission or disabled location. onResume builds a
 * MapController and a new child map and requests the map asynchronously. onMapReady then gives the
 * map to the controller, styles it, draws markers for the saved filter and moves the camera.
 * onPause removes the child map and nulls mapController, so every marker and camera method first
 * checks it and does nothing while it is null. The chosen filter is kept in selectedFilter and
 * also written to the shared preferences.
 */
package meteor.test.and.grade.internet.connection.speee.history;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speee.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speee.results.FilterButton;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.rating.MapController;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.DateFormatter;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;

public final class MapFragment extends Fragment implements OnMapReadyCallback {
	/**
	 * Used only to post the delayed marker update in showResultDelayed.
	 */
	private Handler handler = new Handler();
	/**
	 * Null from construction until onResume and again after each onPause; all uses here check it
	 * first.
	 */
	public MapController mapController;
	private SupportMapFragment mapFragment;
	public View rootView;
	private FrameLayout mapContainer;
	private TextView allResultsView;
	private TextView bestResultView;
	private TextView worstResultView;
	private FloatingActionButton locationFab;
	private CardView gpsSwitchedOnCard;
	private CardView noPermissionCard;
	private boolean isMapReady;
	private boolean isMapInitialized = false;
	/**
	 * Seeded from the saved preference in the constructor and changed only by the filter button
	 * click handler.
	 */
	Preferences.MapFilter selectedFilter;

	public MapFragment() {
		selectedFilter = Preferences.getInstance().getMapFilter();
	}

	public static MapFragment newInstance(int position) {
		MapFragment fragment = new MapFragment();
		Bundle args = new Bundle();
		args.putInt("object", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_map, container, false);
		mapContainer = (FrameLayout) rootView.findViewById(R.id.mapContainer);
		allResultsView = (TextView) rootView.findViewById(R.id.tvAllResults);
		bestResultView = (TextView) rootView.findViewById(R.id.tvBestResult);
		worstResultView = (TextView) rootView.findViewById(R.id.tvWorstResult);

		// The order of the list matters: each click handler finds its filter by the index captured
		// in i.
		final List<FilterButton> list = new ArrayList<>(3);
		list.add(new FilterButton(allResultsView, Preferences.MapFilter.ALL));
		list.add(new FilterButton(bestResultView, Preferences.MapFilter.BEST));
		list.add(new FilterButton(worstResultView, Preferences.MapFilter.WORST));
		int n = 0;
		for (final FilterButton fb : list) {
			fb.view.setClickable(true);
			// A final copy of the loop counter, because the anonymous listener can only capture
			// final locals.
			final int i = n;
			fb.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					Preferences.MapFilter clickedFilter = list.get(i).filter;
					// Clicking the button that is already selected writes nothing and leaves the
					// map as it is.
					if (selectedFilter != clickedFilter) {
						selectedFilter = clickedFilter;
						Preferences.getInstance().getPrefs().edit().putInt("pref_map_filter", selectedFilter.value).commit();
						// Every button is reset to the normal style and white text, then the
						// selected one is restyled. The analytics event fires only when the filter
						// actually changes.
						for (int j = 0; j < list.size(); j++) {
							FilterButton f = list.get(j);
							f.view.setBackgroundResource(R.drawable.button_white_toggle_normal);
							f.view.setTextColor(Color.WHITE);
							if (selectedFilter == f.filter) {
								selectFilterButton(f);
								AnalyticsTracker.INSTANCE.sendEvent("MapFragment", "Filter map", selectedFilter.name(), 0L);
							}
						}
					}
				}
			});
			// On first creation this runs before onResume has built the controller, so
			// selectFilterButton only restyles the button and draws no markers.
			if (selectedFilter == fb.filter) {
				selectFilterButton(fb);
			}
			n ++;
		}
		gpsSwitchedOnCard = (CardView) rootView.findViewById(R.id.layoutGpsSwitchedOn);
		noPermissionCard = (CardView) rootView.findViewById(R.id.layoutNoPermission);
		locationFab = (FloatingActionButton) rootView.findViewById(R.id.fabLocation);
		locationFab.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				// The button does nothing until the controller exists and the host is a
				// MainActivity.
				if (mapController != null) {
					FragmentActivity activity = getActivity();
					if ((activity != null) && ((activity instanceof MainActivity))) {
						MainActivity main = (MainActivity) activity;
						main.updateLocation();
						// lastLocation is read right after updateLocation(); when it is null the
						// tap has no visible effect.
						Location location = main.lastLocation;
						if (location != null) {
							MapController controller = mapController;
							LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
							// The camera moves to 12.0 only when getMaxZoomLevel() is not below
							// 12.0.
							if (controller.map != null && !(12.0F > controller.map.getMaxZoomLevel())) {
								controller.map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.0F));
							}
						}
					}
				}
			}
		});
		bindStats(rootView);
		((FragmentListener) getContext()).onFragmentChanged(this);
		return this.rootView;
	}

	/**
	 * Restyles the button as selected and, when the controller exists, redraws the markers for
	 * selectedFilter and moves the camera to a representative result. If the database returns null
	 * for that filter, the old markers are not cleared and the camera stays put; with an empty
	 * database, for example, switching to BEST changes only the button style.
	 */
	private void selectFilterButton(FilterButton button) {
		button.view.setBackgroundResource(R.drawable.button_white_toggle_selected);
		button.view.setTextColor(getResources().getColor(R.color.filter_selected_text_color));
		// The field is read instead of the button's own filter, so callers must set selectedFilter
		// first.
		Preferences.MapFilter filter = selectedFilter;
		SpeedResult result = null;
		if (mapController != null) {
			switch (filter) {
				case ALL:
					// For ALL, the latest result only serves as the camera target, and all results
					// are then drawn.
					result = SpeedDatabase.getInstance().getLastSpeed();
					if (result != null) {
						mapController.clearMap();
						addAllResults();
					}
					break;
				case BEST:
					result = SpeedDatabase.getInstance().getExtremeSpeed(SpeedDatabase.SpeedOrder.MAX_ORDER);
					if (result != null) {
						mapController.clearMap();
						addResult(result);
					}
					break;
				case WORST:
					result = SpeedDatabase.getInstance().getExtremeSpeed(SpeedDatabase.SpeedOrder.MIN_ORDER);
					if (result != null) {
						mapController.clearMap();
						addResult(result);
					}
					break;
			}
			if (result != null) {
				mapController.animateCameraTo(result);
			}
		}
	}

	@Override
	public final void onMapReady(GoogleMap googleMap) {
		// Runs at most once until onPause() clears isMapReady. The flag is set before the
		// mapController check, so a call made while the controller is null is consumed and not
		// replayed.
		if (!isMapReady) {
			this.isMapReady = true;
			if (mapController == null) {
				return;
			}
			mapController.setMap(googleMap);
			mapController.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));
			// updateMapFilter reads the filter from Preferences rather than selectedFilter; they
			// agree because the click handler updates both.
			if (mapFragment != null) {
				updateMapFilter();
				// The camera targets the latest result whatever the filter, so with BEST or WORST
				// it may not be centred on the drawn marker.
				SpeedResult result = SpeedDatabase.getInstance().getLastSpeed();
				if (result != null) {
					mapController.animateCameraTo(result);
				} else {
					MapController controller = mapController;
					if (controller.map != null) {
						// Without any results the camera jumps, without animation, to
						// defaultLocation at zoom 0.
						controller.map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapController.defaultLocation, 0.0F));
					}
				}
			}
		}
	}

	/**
	 * Static, so it needs only a view that contains the four stat TextViews. The two percentages
	 * are rounded separately: a ratio of 0.125 gives round(12.5) = 13% and round(87.5) = 88%,
	 * which sum to 101%.
	 */
	public static void bindStats(View view) {
		setStatText(view, R.id.tvTopStatsTestsValue, "" + SpeedDatabase.getInstance().countRows());
		setStatText(view, R.id.tvTopStatsPlacesValue, "" + SpeedDatabase.getInstance().countDistinctLocations());
		float ratio = SpeedDatabase.getInstance().getConnectionTypeRatio();
		setStatText(view, R.id.tvTopStatsPercenteCellValue, "" + Math.round(100.0F * ratio) + "%");
		setStatText(view, R.id.tvTopStatsPercenteWifiValue, "" + Math.round(100.0F * (1.0F - SpeedDatabase.getInstance().getConnectionTypeRatio())) + "%");
	}

	private static void setStatText(View view, int viewId, String text) {
		((TextView) view.findViewById(viewId)).setText(text);
	}

	/**
	 * Adds a marker without clearing the map, so it stacks on whatever is already drawn.
	 */
	public final void addResult(SpeedResult result) {
		if (mapController == null) {
			return;
		}
		// Only results for which AppRepository.rate returns non-null get a marker.
		if ((result != null) && (AppRepository.rate(getContext(), result) != null)) {
			mapController.addMarker(result);
		}
	}

	/**
	 * Does not clear the map; the callers clear it first. Results for which rate returns null are
	 * skipped.
	 */
	private void addAllResults() {
		if (mapController == null) {
			return;
		}
		List<SpeedResult> results = SpeedDatabase.getInstance().getSpeedsSince(DateFormatter.TimeRange.ALL_TIME);
		int i = 0;
		int j = results.size();
		while (i < j) {
			SpeedResult result = results.get(i);
			if (AppRepository.rate(getContext(), result) != null) {
				mapController.addMarker(result);
			}
			i++;
		}
	}

	/**
	 * Unlike selectFilterButton, this always clears the map, even when no result is found, and it
	 * never moves the camera. Any filter value other than the three cases falls back to drawing
	 * all results.
	 */
	public final void updateMapFilter() {
		if (mapController == null) {
			return;
		}
		mapController.clearMap();
		switch (Preferences.getInstance().getMapFilter()) {
			case ALL:
				addAllResults();
				break;
			case BEST:
				SpeedResult bestResult = SpeedDatabase.getInstance().getExtremeSpeed(SpeedDatabase.SpeedOrder.MAX_ORDER);
				if (bestResult != null) {
					if (AppRepository.rate(getContext(), bestResult) != null) {
						mapController.addMarker(bestResult);
					}
				}
				break;
			case WORST:
				if (mapController != null) {
					SpeedResult worstResult = SpeedDatabase.getInstance().getExtremeSpeed(SpeedDatabase.SpeedOrder.MIN_ORDER);
					if (worstResult != null) {
						if (AppRepository.rate(getContext(), worstResult) != null) {
							mapController.addMarker(worstResult);
						}
					}
				}
				break;
			default:
				addAllResults();
		}
	}

	public final void showResultDelayed() {
		// The last result is read now, not when the task runs 300 ms later. The runnable checks
		// mapController again because onPause() may have cleared it in between.
		final SpeedResult result = SpeedDatabase.getInstance().getLastSpeed();
		handler.postDelayed(new Runnable() {
			public final void run() {
				if (mapController == null) {
					return;
				}
				if (result != null) {
					// All markers are replaced by the latest result only, whatever the selected
					// filter. Unlike addResult, the AppRepository.rate check is not applied here.
					mapController.clearMap();
					mapController.addMarker(result);
					mapController.animateCameraTo(result);
				}
			}
		}, 300L);
	}

	/**
	 * Animates to defaultLocation at zoom 0, the same target onMapReady uses when there are no
	 * results.
	 */
	public final void centerOnDefault() {
		if (mapController == null) {
			return;
		}
		MapController controller = mapController;
		if (controller.map != null) {
			controller.map.animateCamera(CameraUpdateFactory.newLatLngZoom(MapController.defaultLocation, 0.0F));
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Builds the controller and the map child once. onPause() resets the flag so the next
		// onResume() builds them again.
		if (!isMapInitialized) {
			mapController = new MapController(getContext());
			// A new SupportMapFragment is created on every rebuild, because onPause removed the
			// previous one.
			mapFragment = new SupportMapFragment();
			FragmentTransaction t = getChildFragmentManager().beginTransaction();
			t.add(mapContainer.getId(), mapFragment);
			// A failed commit is only logged; getMapAsync is still called and the flag is still
			// set.
			try {
				t.commit();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			// MATCH_PARENT both ways fills the container, with an even 1.8 dp inset on every side.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// The 1.8 dp value is converted to pixels for this device and truncated to an int.
			int margin = (int) AppUtils.dpToPxFloat(getContext(), 1.8F);
			params.setMargins(margin, margin, margin, margin);
			// From API 17 the start and end margins are also set, so that layout-direction-aware
			// margins match.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				params.setMarginEnd(margin);
				params.setMarginStart(margin);
			}
			// The view can still be null right after the commit; the margins are then not applied.
			if (mapFragment.getView() != null) {
				mapFragment.getView().setLayoutParams(params);
			}
			if (mapFragment != null) {
				// register this fragment for the map-ready callback
				mapFragment.getMapAsync(this);
			}
			isMapInitialized = true;
		}
		boolean coarse = ContextCompat.checkSelfPermission(Application.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		// Either the coarse or the fine location permission is enough to hide the permission card.
		boolean hasPermission = coarse || ContextCompat.checkSelfPermission(Application.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			// The listener is re-attached on each resume while the permission is missing.
			rootView.findViewById(R.id.btSettingsPermissionMapFragment).setOnClickListener(new View.OnClickListener() {
				public final void onClick(View view) {
					AppUtils.openAppSettings(getActivity());
				}
			});
			noPermissionCard.setVisibility(View.VISIBLE);
		} else {
			noPermissionCard.setVisibility(View.GONE);
			// hasPermission is reused here to hold whether location services are enabled.
			hasPermission = AppUtils.isLocationEnabled(getContext());
			if (hasPermission) {
				gpsSwitchedOnCard.setVisibility(View.GONE);
			} else {
				gpsSwitchedOnCard.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onPause() {
		if (mapFragment != null) {
			FragmentTransaction t = getChildFragmentManager().beginTransaction();
			// Removing the child map means the next resume starts with a fresh map and a fresh
			// onMapReady call.
			t.remove(mapFragment);
			try {
				t.commit();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			// Reset only when a map child exists, so the next onResume() rebuilds it and
			// onMapReady() accepts the new map.
			isMapReady = false;
			isMapInitialized = false;
			// With the controller nulled, a pending showResultDelayed task and taps on the
			// location button do nothing until the next resume.
			mapController = null;
		}
		super.onPause();
	}
}
