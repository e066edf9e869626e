/*
 * Shows and edits the data collection settings: an on/off switch for collection and a slider for
 * how often data is collected. Each control writes to Preferences as soon as it changes and
 * reports the change to AnalyticsTracker. onCreate snapshots the enabled flag and frequency, wires
 * the views, and calls updateContributionViews to fill the level texts and icons from the stored
 * frequency; the slider listener calls it again after each change. onPause compares the current
 * preferences with the snapshot. Only when the screen was opened with origin "SETTINGS" does it
 * schedule measurements at the new frequency, or re-initialise the SDK when collection is now off.
 */
package meteor.test.and.grade.internet.connection.speee.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.callback.ProgressListener;
import meteor.test.and.grade.internet.connection.speee.customviews.Switch;
import meteor.test.and.grade.internet.connection.speee.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences.DataFrequency;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;

public class SettingsDataCollectionActivity extends BaseActivity {

    private Toolbar toolbar;
    private Switch dataCollectionSwitch;
    private LinearLayout dataCollectionLayout;
    private TimeSlider frequencySlider;
    private TextView dataContributionTitle;

    private Preferences preferences;

    private TextView contributionLevelText;
    private TextView contributionExplanationText;
    private TextView dataCollectionTypeText;
    private TextView backgroundTestStateText;

    private ImageView dataCollectionTypeIcon;
    private ImageView backgroundTestStatusIcon;

    /**
     * The enabled flag and frequency are read once in onCreate and never updated here afterwards;
     * onPause compares the current preferences against them to decide whether scheduling must
     * change.
     */
    private boolean dataCollectionEnabled;
    private Preferences.DataFrequency frequencyLevel;

    /**
     * Origin tag from the launching intent; it starts empty and becomes null when the extra is
     * absent, which is why onPause checks for null before comparing.
     */
    private String origin = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_data_collection);

        Intent intent = getIntent();
        if (intent != null) {
            origin = intent.getStringExtra("EXTRAS_ORIGIN");
        }
        toolbar = (Toolbar) findViewById(R.id.toolbarDataCollectionSettingsActivity);
        toolbar.setTitle(getString(R.string.data_collection_programme));
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            ErrorLogger.logError(e);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = Preferences.getInstance();
        dataCollectionEnabled = Preferences.isDataCollectionEnabled();
        frequencyLevel = Preferences.getDataCollectionFrequency();

        // The navigation button only closes the screen; leaving it runs onPause, which applies any
        // scheduling change.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SettingsDataCollectionActivity.this.finish();
            }
        });

        contributionLevelText = (TextView) findViewById(R.id.tvContributionLevel);
        contributionExplanationText = (TextView) findViewById(R.id.tvContributionExplanation);
        dataCollectionTypeText = (TextView) findViewById(R.id.tvDataCollectionType);
        backgroundTestStateText = (TextView) findViewById(R.id.tvBackgroundTestState);

        dataCollectionTypeIcon = (ImageView) findViewById(R.id.ivDataCollectionType);
        backgroundTestStatusIcon = (ImageView) findViewById(R.id.ivBackgroundTestStatus);

        dataCollectionLayout = (LinearLayout) findViewById(R.id.layoutDataCollection);
        frequencySlider = (TimeSlider) findViewById(R.id.sliderDataCollection);
        // The slider accepts input only while collection is on; the switch listener keeps this in
        // step afterwards.
        frequencySlider.setEnabled(dataCollectionEnabled);

        // The stored frequency is pushed into the slider after its first layout pass; the listener
        // removes itself first so it runs once and later layouts don't reset a value the user has
        // picked.
        frequencySlider.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        frequencySlider.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        frequencySlider.setValue(frequencyLevel.value);
                    }
                });

        frequencySlider.setOnTimeSliderValueChange(new ProgressListener() {
            @Override public void onProgress(int progress) {
                // The level before the change is read ahead of the write so the analytics event
                // can report it, e.g. moving from NORMAL to HIGH sends label NORMAL with NORMAL's
                // value.
                DataFrequency previousLevel = Preferences.getDataCollectionFrequency();
                DataFrequency newLevel = DataFrequency.fromValue(progress);

                // commit writes synchronously, so updateContributionViews below, which re-reads
                // the level through Preferences, sees the new value.
                Preferences.getPrefs().edit()
                        .putInt("pref_data_collection_frequency", newLevel.value).commit();
                AnalyticsTracker.INSTANCE.sendEvent("SettingsDataCollectionActivity",
                        "Data Collection Frequency Changed", previousLevel.name(),
                        previousLevel.value);
                updateContributionViews();
            }
        });

        dataCollectionSwitch = (Switch) findViewById(R.id.swDataCollection);
        // The initial state is set before the listener is attached, so opening the screen neither
        // writes the preference nor sends an analytics event.
        dataCollectionSwitch.setChecked(Preferences.isDataCollectionEnabled());
        dataCollectionLayout
                .setVisibility(Preferences.isDataCollectionEnabled() ? View.VISIBLE : View.GONE);
        // Turning collection off hides the frequency section and disables the slider but leaves
        // the stored frequency untouched; the event still sends that frequency as its value.
        dataCollectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Preferences.setDataCollectionEnabled(isChecked);
                frequencySlider.setEnabled(isChecked);
                AnalyticsTracker.INSTANCE.sendEvent("SettingsDataCollectionActivity",
                        "Data Collection", isChecked ? "Enable" : "Disable",
                        Preferences.getDataCollectionFrequency().value);
                dataCollectionLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        dataContributionTitle = (TextView) findViewById(R.id.tvDataContributionTitle);
        // Tapping the title toggles the switch, so the title works as a larger tap target for it.
        dataContributionTitle.setClickable(true);
        dataContributionTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dataCollectionSwitch.toggle();
            }
        });
        updateContributionViews();
    }

    /**
     * Fills the level title, explanation and the two icon-and-text rows from the stored frequency.
     * LOW shows both rows unticked, NORMAL both ticked, and HIGH a yellow tick on the
     * collection-type row with a plain tick on background tests. Any other value leaves the views
     * as they were.
     */
    private void updateContributionViews() {
        switch (Preferences.getDataCollectionFrequency()) {

            case LOW:
                contributionLevelText.setText(R.string.data_contribution_low);
                contributionExplanationText.setText(R.string.data_contribution_low_explanation);
                dataCollectionTypeIcon.setImageResource(R.drawable.ic_unticked);
                dataCollectionTypeText.setText(R.string.data_contribution_low_frequency);
                backgroundTestStatusIcon.setImageResource(R.drawable.ic_unticked);
                backgroundTestStateText.setText(R.string.data_contribution_low_background_tests);
                break;

            case NORMAL:
                contributionLevelText.setText(R.string.data_contribution_normal);
                contributionExplanationText.setText(R.string.data_contribution_normal_explanation);
                dataCollectionTypeIcon.setImageResource(R.drawable.ic_ticked);
                dataCollectionTypeText.setText(R.string.data_contribution_normal_frequency);
                backgroundTestStatusIcon.setImageResource(R.drawable.ic_ticked);
                backgroundTestStateText.setText(R.string.data_contribution_normal_background_tests);
                break;

            case HIGH:
                contributionLevelText.setText(R.string.data_contribution_high);
                contributionExplanationText.setText(R.string.data_contribution_high_explanation);
                dataCollectionTypeIcon.setImageResource(R.drawable.ic_ticked_yellow);
                dataCollectionTypeText.setText(R.string.data_contribution_high_frequency);
                backgroundTestStatusIcon.setImageResource(R.drawable.ic_ticked);
                backgroundTestStateText.setText(R.string.data_contribution_high_background_tests);
                break;

            default:
                break;
        }
    }

    /**
     * Runs on every pause, not only when leaving, and always compares against the onCreate
     * snapshot, so a changed setting is applied again at each later pause.
     */
    @Override protected void onPause() {
        super.onPause();
        boolean isDataCollectionEnabledNow = Preferences.isDataCollectionEnabled();
        DataFrequency currentFrequencyLevel = Preferences.getDataCollectionFrequency();
        boolean callingFromSettings =
                origin != null && origin.equals("SETTINGS");
        // Reschedule only when the frequency differs and collection is on; a frequency change made
        // while collection is off needs no scheduling.
        boolean toRescheduleMeasurements =
                currentFrequencyLevel != frequencyLevel && isDataCollectionEnabledNow;
        // Any flip of the enabled flag counts, in either direction.
        boolean toInitScheduleMeasurements = dataCollectionEnabled != isDataCollectionEnabledNow;
        // Example: opened from settings with collection on at NORMAL and moved to HIGH, reschedule
        // is true, so the SDK is enabled and measurements are scheduled at HIGH. If the user
        // instead turned collection off, the init flag is true and initSdk runs. When opened with
        // any other origin, nothing happens.
        if (callingFromSettings && (toRescheduleMeasurements || toInitScheduleMeasurements)) {
            if (isDataCollectionEnabledNow) {
                AppUtils.setSdkEnabled(getApplicationContext(), true);
                AppUtils.scheduleMeasurements(getApplicationContext(), currentFrequencyLevel);
            } else {
                AppUtils.initSdk(getApplicationContext());
            }
        }
    }
}
