/*
 * Shows a single switch that turns the meteoric experience on or off, reading it from and saving
 * it to Preferences; tapping the title toggles the switch, and the toolbar's navigation button
 * closes the screen.
 */
package meteor.test.and.grade.internet.connection.speee.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.customviews.Switch;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;

public class SettingsMeteoricExperienceActivity extends BaseActivity {

    private Toolbar toolbar;
    private Switch meteoricSwitch;
    private TextView rateExperienceTitle;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_meteoric_experience);

        toolbar = (Toolbar) findViewById(R.id.toolbarMeteoricExperience);
        toolbar.setTitle(getString(R.string.meteor_grading_programme));
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            ErrorLogger.logError(e);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SettingsMeteoricExperienceActivity.this.finish();
            }
        });

        meteoricSwitch = (Switch) findViewById(R.id.swMeteoricExperience);
        // The checked state is set before the listener is attached, so restoring it does not call
        // setMeteoricExperienceOn.
        meteoricSwitch.setChecked(Preferences.getInstance().isMeteoricExperienceOn());
        meteoricSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton compoundButton,
                            boolean isChecked) {
                        // Saved on every change, so no extra step is needed when the screen
                        // closes.
                        Preferences.getInstance().setMeteoricExperienceOn(isChecked);
                    }
                });

        rateExperienceTitle = (TextView) findViewById(R.id.tvRateExperienceTitle);
        // Makes the title clickable so that a tap on it toggles the switch, giving the setting a
        // larger tap target.
        rateExperienceTitle.setClickable(true);
        rateExperienceTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                meteoricSwitch.toggle();
            }
        });
    }
}
