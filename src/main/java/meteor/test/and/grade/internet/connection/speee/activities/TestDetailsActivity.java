/*
 * Shows the details of one stored speed test, loaded by the row id passed in the intent. onCreate
 * binds the views and sets the circle maxima from the grade thresholds, then fills the name,
 * ratings, speed circles, data used, location, IPs and per-app rows. If the stored app-performance
 * JSON is empty, it is rebuilt and written back first. The map controller exists only from
 * onResume to onStop and is created before getMapAsync, so onMapReady can use it. Renaming
 * switches between etName and tvName through toggleNameEdit, which writes the name to the database
 * when leaving edit mode.
 */
package meteor.test.and.grade.internet.connection.speee.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.customviews.Circle;
import meteor.test.and.grade.internet.connection.speee.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speee.results.ConnectionInfo;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.results.apps.GradeThresholds;
import meteor.test.and.grade.internet.connection.speee.results.apps.PerformanceLevel;
import meteor.test.and.grade.internet.connection.speee.rating.MapController;
import meteor.test.and.grade.internet.connection.speee.share.ShareCapture;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;
import meteor.test.and.grade.internet.connection.speee.tracking.LayoutUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestDetailsActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * The row loaded from SpeedDatabase; it feeds the circles, the app JSON rebuild, the map
     * marker and the rename save.
     */
    SpeedResult speedTestResult;
    private MapFragment mapFragment;
    /**
     * Replaced with a new instance on each onResume and set to null on each onStop.
     */
    MapController mapController;

    //history row
    private EditText etName;
    private TextView tvName;
    private TextView tvTimeAgo;
    private CircularTextView ctvPerformance;
    private LinearLayout historyLayout;
    private CircularTextView ctvDownload;    //grade of download
    private Circle cDownload;
    private CircularTextView ctvUpload;      //grade of upload
    private Circle cUpload;
    private CircularTextView ctvPing;        //grade of ping
    private Circle cPing;
    //info about data used
    private TextView tvDownloadDataUsed;
    private TextView tvUploadDataUsed;
    //data for tab "Network"
    private TextView tvLatitude; //location
    private TextView tvLongitude;
    private TextView tvInternalIp;
    private TextView tvExternalIp;


    private LinearLayout circlesRow;
    private LinearLayout appRow;
    //what we will be displaying in this activity
    private ConnectionInfo historyItem;
    //max values on circles
    private static float maxDownloadValue;
    private static float maxUploadValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_details);
        //Setup action bar

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        try {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException ex){
            ErrorLogger.report(ex);
        }
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(R.string.speed_test_details);

        // The toolbar's navigation icon closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        final RelativeLayout layoutContainer =
                (RelativeLayout) findViewById(R.id.rootTestDetails);

        //elements in history row
        final RelativeLayout primaryRow = (RelativeLayout) layoutContainer.findViewById(R.id.layoutHistoryRowHeader);
        primaryRow.setClickable(false);            //when displayed here, we don't want to manipulate this


        //to keep reference for sharing
        circlesRow = (LinearLayout) layoutContainer.findViewById(R.id.layoutCirclesRow);
        appRow = (LinearLayout) layoutContainer.findViewById(R.id.layoutAppRow);

        //The elements to use
        etName = (EditText) layoutContainer.findViewById(R.id.etName);
        tvName = (TextView) layoutContainer.findViewById(R.id.tvName);
        tvTimeAgo = (TextView) layoutContainer.findViewById(R.id.tvTimeAgo);
        ctvPerformance = (CircularTextView) layoutContainer.findViewById(R.id.ctvPerformance);

        historyLayout = (LinearLayout) layoutContainer.findViewById(R.id.layoutHistoryTestDetails);
        //Speed
        ctvDownload = (CircularTextView) layoutContainer.findViewById(R.id.ctvDownload);
        cDownload = (Circle) layoutContainer.findViewById(R.id.cDownload);
        ctvUpload =  (CircularTextView) layoutContainer.findViewById(R.id.ctvUpload);
        cUpload = (Circle) layoutContainer.findViewById(R.id.cUpload);
        ctvPing = (CircularTextView) layoutContainer.findViewById(R.id.ctvPing);
        cPing = (Circle) layoutContainer.findViewById(R.id.cPing);

        //data used nerds
        tvDownloadDataUsed = (TextView) layoutContainer.findViewById(R.id.tvDownloadDataUsed);
        tvUploadDataUsed = (TextView) layoutContainer.findViewById(R.id.tvUploadDataUsed);

        //Network tab
        tvLatitude = (TextView) layoutContainer.findViewById(R.id.tvLatitude); //location
        tvLongitude = (TextView) layoutContainer.findViewById(R.id.tvLongitude);
        tvInternalIp = (TextView) layoutContainer.findViewById(R.id.tvInternalIp);
        tvExternalIp = (TextView) layoutContainer.findViewById(R.id.tvExternalIp);

        //align the name to the right for right-to-left layouts
        int gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        if (LayoutUtils.isRtl(Application.getAppContext())) {
            gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        }
        etName.setGravity(gravity);
        tvName.setGravity(gravity);

        //get max values
        GradeThresholds thresholds = AppRepository.getRequirementSet(Application.getAppContext());
        // The ping circle spans from the AWESOME latency limit to the POOR one, each cut to int
        // before subtracting; for example, POOR 150.7 and AWESOME 50.2 give 150 - 50 = 100.
        int maxPingValue = (int)(thresholds.getRequirement(PerformanceLevel.POOR).maxLatency) - (int)thresholds.getRequirement(PerformanceLevel.AWESOME).maxLatency;
        int maxAwesomePingValue = (int)thresholds.getRequirement(PerformanceLevel.AWESOME).maxLatency;
        cPing.setMaxValue(maxPingValue);
        cPing.setMaxAwesomePingValue(maxAwesomePingValue);

        // The AWESOME minimum download becomes the full circle, divided by 1000; for example,
        // 25000 gives 25.
        maxDownloadValue = thresholds.getRequirement(PerformanceLevel.AWESOME).minDownload;
        maxDownloadValue /= 1000;
        cDownload.setMaxValue(maxDownloadValue);

        maxUploadValue = thresholds.getRequirement(PerformanceLevel.AWESOME).minUpload;
        maxUploadValue /= 1000;
        cUpload.setMaxValue(maxUploadValue);

        //Check if data is coming with intent;
        final Intent intent = getIntent();
        // -1 means the extra is absent; historyItem then stays null and the whole fill-in block
        // below is skipped.
        int speedTestId = intent.getIntExtra("SPEEDTEST_ID", -1);
        if (speedTestId != -1){
            SpeedDatabase db = SpeedDatabase.getInstance();
            speedTestResult = db.getSpeedById(speedTestId);
            // ConnectionInfo wraps the result with the ratings, colors, time text and edit flag
            // read below.
            historyItem = new ConnectionInfo(speedTestResult);
        }

        //Check if data is passed to this Activity - only then do anything
        if (historyItem != null){
            etName.setText(historyItem.result.getDisplayName());
            tvName.setText(historyItem.result.getDisplayName());
            tvTimeAgo.setText(historyItem.currentValue);
            ctvPerformance.setPerformance(historyItem.overallRating);
            historyLayout.setVisibility(View.VISIBLE);
            // The editing flag picks which name view shows; exactly one of etName and tvName is
            // visible.
            etName.setVisibility(historyItem.editing?View.VISIBLE:View.GONE);
            tvName.setVisibility(historyItem.editing?View.GONE:View.VISIBLE);

            // Both circles start at zero, then setSpeedOnCircle is given the measured speed and
            // the same maximum set on the circle above.
            cDownload.setValue(0f);
            cUpload.setValue(0f);

            AppUtils.setSpeedOnCircle(Application.getAppContext(), cDownload, maxDownloadValue, speedTestResult.downloadSpeed);
            cDownload.setLabel(Application.getAppContext().getResources().getString(R.string.download));
            cDownload.setColor(historyItem.downloadColor);
            ctvDownload.setPerformance(historyItem.downloadRating);

            AppUtils.setSpeedOnCircle(Application.getAppContext(), cUpload, maxUploadValue, speedTestResult.uploadSpeed);
            cUpload.setLabel(Application.getAppContext().getResources().getString(R.string.upload));
            cUpload.setColor(historyItem.uploadColor);
            ctvUpload.setPerformance(historyItem.uploadRating);

            cPing.setLabel(Application.getAppContext().getResources().getString(R.string.ping));
            cPing.setColor(historyItem.latencyColor);

            // The ping circle is not scaled by latency: an AWESOME rating fills it to the max, and
            // any other rating puts it at the minimum. The measured value goes in separately
            // through setPing.
            if (historyItem.latencyRating == PerformanceLevel.AWESOME){
                cPing.setValue(cPing.getMaxValue());
            } else {
                cPing.setValue(cPing.getMinValue());
            }
            cPing.setPing(historyItem.result.minLatency);
            ctvPing.setPerformance(historyItem.latencyRating);

            // Download bytes divided by 1000, with two decimals, then the MB label; for example,
            // 2500 gives "2.50". String.format uses the default locale, so the decimal mark may be
            // a comma.
            tvDownloadDataUsed.setText(String.format("%.02f", historyItem.result.getDownloadBytes() / 1000f) + " " +Application.getAppContext().getResources().getString(R.string.mb)) ;
            // Upload data comes from uploadSpeed, not a byte count: speed times 10, divided by 8
            // and rounded, then divided by 1000. For example, 4000 → 40000 / 8 = 5000 → 5.0 →
            // "5.00".
            tvUploadDataUsed.setText(String.format("%.02f", (Math.round((historyItem.result.uploadSpeed * 10L)/8f) / 1000f)) + " " +Application.getAppContext().getResources().getString(R.string.mb));

            // String concatenation prints the doubles as they are, so a missing location shows as
            // "0.0".
            tvLatitude.setText("" + historyItem.result.latitude);
            tvLongitude.setText("" + historyItem.result.longitude);

            tvExternalIp.setText(historyItem.result.publicIp);
            tvInternalIp.setText(historyItem.result.wifiIp);


            List<View> apps = new ArrayList<View>();
            String appsJson = historyItem.result.appPerformance;
            // If the result has no stored app JSON, it is built from speedTestResult and saved.
            // When the build returns null or the row id is -1, appsJson is left as it was.
            if (appsJson == null || appsJson.isEmpty()){
                //build again and store it
                JSONObject appsDesc = AppUtils.buildAppsJson(speedTestResult);
                int id = speedTestResult.rowId;
                if (appsDesc != null && id != -1){
                    SpeedDatabase db = SpeedDatabase.getInstance();
                    db.updateAppPerformance(id, appsDesc.toString());
                    db = SpeedDatabase.getInstance();
                    // The row is read again so historyItem.result carries the JSON just stored.
                    historyItem.result = db.getSpeedById(id);
                    appsJson = appsDesc.toString();
                }
            }
            try {
                //set up the view for apps;
                LayoutInflater layoutInflater = LayoutInflater.from(Application.getAppContext());
                JSONObject json = new JSONObject(appsJson);
                // The JSON must be an object with an "apps" array; each entry needs "icon_id",
                // "name" and "performance" keys.
                JSONArray array = json.getJSONArray("apps");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    View view = layoutInflater.inflate(R.layout.history_app_performance, null, false);
                    ImageView logo = (ImageView) view.findViewById(R.id.ivAppLogo);
                    ImageView performance = (ImageView) view.findViewById(R.id.ivAppPerformance);
                    TextView appName = (TextView) view.findViewById(R.id.appName);
                    // The icon is found by drawable resource name from "icon_id"; getIdentifier
                    // returns 0 when no such name exists.
                    logo.setImageResource(Integer.parseInt(String.valueOf(Application.getAppContext().getResources().
                            getIdentifier(item.getString("icon_id"), "drawable",
                                            Application.getAppContext().getPackageName()))));
                    appName.setText(item.getString("name"));
                    // Each rating name maps to a colored circle drawable; any value not listed
                    // gets the poor circle.
                    switch (item.getString("performance")) {
                        case "AWESOME":
                            performance.setImageResource(R.drawable.shape_circle_awesome);

                            break;
                        case "VERY_GOOD":
                            performance.setImageResource(R.drawable.shape_circle_very_good);

                            break;
                        case "OK":
                            performance.setImageResource(R.drawable.shape_circle_ok);

                            break;
                        case "POOR":
                            performance.setImageResource(R.drawable.shape_circle_poor);

                            break;
                        default:
                            performance.setImageResource(R.drawable.shape_circle_poor);
                            break;
                    }

                    apps.add(view);
                }
            } catch (JSONException | NullPointerException e) {
                ErrorLogger.log(e);
            }

            // The row is cleared before the new views are added, and its weight sum is set to the
            // number of app views.
            appRow.removeAllViews();
            for (View view : apps){
                appRow.addView(view);
            }
            appRow.setWeightSum(apps.size());

            //Add a listener for some events -
            etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    // Pressing Done on the keyboard runs the same toggle as the edit menu. The
                    // marker is then rebuilt from speedTestResult, which toggleNameEdit has just
                    // given the new custom name when it saved.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        toggleNameEdit();
                        //update the map
                        mapController.clearMap();
                        mapController.addMarker(speedTestResult);
                        AnalyticsTracker.INSTANCE.sendEvent("TestDetailsActivity",
                                "Rename speedtest label", "Label", 0L);
                        return true;
                    }
                    return false;
                }
            });
        }

        //map fragment
        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit_test_name) {
            toggleNameEdit();
            return true;

        } else if (id == R.id.action_share_test_result) {
            //Contained within a container for the purposes of sharing
            final View container = findViewById(R.id.layout_share_container);
            // The share capture is built from the wrapping container, with the circles and app
            // rows passed in separately.
            final ShareCapture share = new ShareCapture(container);
            share.setCirclesLayout(circlesRow);
            share.setAppsLayout(appRow);
            share.share();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onMapReady(final GoogleMap googleMap) {
        // The map must be set before styling, the marker and the camera move, since each goes
        // through the controller.
        this.mapController.setMap(googleMap);
        this.mapController.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        this.mapController.addMarker(this.speedTestResult);
        this.mapController.animateCameraTo(this.speedTestResult);
        //hide the map when the location is incomplete
        if (this.speedTestResult.latitude == 0 || this.speedTestResult.longitude == 0){
            View mapContainer = this.mapFragment.getView();
            if (mapContainer != null){
                mapContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flips between editing and showing the name. Empty text blocks the toggle in both directions
     * and puts an error on the field. Leaving edit mode stores the text in customName and in the
     * speed row. Entering edit mode focuses the field and opens the keyboard.
     */
    final void toggleNameEdit() {
        if (etName == null) return;
        // Try saving the test name
        final String etText = etName.getText().toString();
        if (etText == null || etText.isEmpty()) {
            etName.requestFocus();
            etName.setError(Application.getAppContext().getResources().getString(R.string.please_write_something));
            return;
        }
        historyItem.editing = !historyItem.editing;
        etName.setVisibility(historyItem.editing ? View.VISIBLE : View.GONE);
        tvName.setVisibility(historyItem.editing ? View.GONE : View.VISIBLE);
        // tvName is refreshed on every toggle, so it shows the text as last entered.
        tvName.setText(etName.getText().toString());
        //Save it to DB
        if (!historyItem.editing) {
            String userChosenName = etText;
            if (userChosenName != null && !userChosenName.isEmpty()) {
                speedTestResult.customName = userChosenName;
                SpeedDatabase db = SpeedDatabase.getInstance();
                int id = speedTestResult.rowId;
                ContentValues cv = new ContentValues();
                cv.put(SpeedDatabase.SpeedColumn.KEY_USER_CHOSEN_NAME.name(), userChosenName);
                // The row is matched by a where clause built from rowId, and the column name is
                // the enum constant's name.
                db.database.update("speed", cv, "_id=" + id, null);
            }
        }

        if (historyItem.editing){
            etName.requestFocus();
            //Show the keyboard
            AppUtils.showKeyboard(etName);
        } else {
            AppUtils.hideKeyboard(etName);
        }
    }

    @Override
    protected void onStop() {
        // The stop is passed on to the fragment; the controller is dropped here and a new one is
        // made in onResume.
        mapFragment.onStop();
        mapController = null;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapFragment.onResume();
        // The controller must exist before getMapAsync, because onMapReady calls it at once.
        mapController = new MapController(this);
        mapFragment.getMapAsync(this);
    }
}
