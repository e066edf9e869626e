/*
 * Lets the user change general app settings: swiping between tabs, swiping to open the menu, and
 * colour-blind mode with its palette. On Android 6.0 and later it also shows whether the location
 * and phone-state permissions are granted. Each switch is set from Preferences before its listener
 * is attached, then writes its key to Preferences with commit on every change, and each title
 * toggles its switch. The two permission buttons send an analytics event and open the system
 * app-details screen with request code 100. onActivityResult then calls updatePermissionStatus to
 * redraw both status rows when the user comes back.
 */
package meteor.test.and.grade.internet.connection.speee.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.customviews.Switch;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences.Theme;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;
import meteor.test.and.grade.internet.connection.speee.tracking.PerformanceColors;

public class SettingsGeneralActivity extends BaseActivity {

    private Toolbar toolbar;
    private Switch swipeTabsSwitch;
    private TextView swipeTabsTitle;
    private Switch swipeMenuSwitch;
    private TextView swipeMenuTitle;

    private Button locationPermissionButton;
    private Button phonePermissionButton;
    private TextView locationStatusText;
    private TextView phoneStatusText;

    private Switch colorBlindSwitch;
    private LinearLayout colorBlindOptionsLayout;
    private RadioGroup colorModeGroup;

    /**
     * Reference to this activity, used inside the anonymous listeners for the package name and for
     * resolving theme colours.
     */
    private Activity hostActivity;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the layout is inflated with the
        // chosen theme.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_general);
        hostActivity = this;
        toolbar = (Toolbar) findViewById(R.id.toolbarSettingsActivity);
        toolbar.setTitle(getString(R.string.general_settings));
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            ErrorLogger.logError(e);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SettingsGeneralActivity.this.finish();
            }
        });

        swipeTabsSwitch = (Switch) findViewById(R.id.swSwipeBetweenTabs);
        // The checked state is set before the listener exists, so restoring it does not trigger a
        // write.
        swipeTabsSwitch.setChecked(Preferences.getInstance().isSwipeTabsEnabled());
        swipeTabsSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton compoundButton,
                            boolean isChecked) {
                        // commit writes synchronously, so the setting is stored before the
                        // listener returns, even if the screen is closed right after.
                        Preferences.getInstance().getPrefs().edit()
                                .putBoolean("pref_swipe_tabs", isChecked).commit();
                    }
                });
        swipeTabsTitle = (TextView) findViewById(R.id.tvSwipeBetweenTabsTitle);
        // Tapping the title toggles the switch, giving the setting a larger tap target.
        swipeTabsTitle.setClickable(true);
        swipeTabsTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                swipeTabsSwitch.toggle();
            }
        });

        swipeMenuSwitch = (Switch) findViewById(R.id.swSwipeToOpenMenu);
        swipeMenuSwitch.setChecked(Preferences.getInstance().isSwipeMenuEnabled());
        swipeMenuSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton compoundButton,
                            boolean isChecked) {
                        // Same pattern as the tabs switch, stored under its own key.
                        Preferences.getInstance().getPrefs().edit()
                                .putBoolean("pref_swipe_menu", isChecked).commit();
                    }
                });
        swipeMenuTitle = (TextView) findViewById(R.id.tvSwipeToOpenMenuTitle);
        swipeMenuTitle.setClickable(true);
        swipeMenuTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                swipeMenuSwitch.toggle();
            }
        });

        colorBlindOptionsLayout = (LinearLayout) findViewById(R.id.layoutColorBlindRadioGroup);
        // The palette choices are shown only while colour-blind mode is on; the switch listener
        // below keeps this visibility in step.
        if (Preferences.getInstance().isColorBlindModeOn()) {
            colorBlindOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            colorBlindOptionsLayout.setVisibility(View.GONE);
        }
        colorBlindSwitch = (Switch) findViewById(R.id.swColourBlindMode);
        colorBlindSwitch.setChecked(Preferences.getInstance().isColorBlindModeOn());
        colorBlindSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton compoundButton,
                            boolean isChecked) {
                        if (isChecked) {
                            colorBlindOptionsLayout.setVisibility(View.VISIBLE);
                        } else {
                            colorBlindOptionsLayout.setVisibility(View.GONE);
                        }
                        // Only the on/off flag is stored here; the palette goes through
                        // setSelectedTheme, and the radio group is not cleared when the mode is
                        // turned off.
                        Preferences.getInstance().getPrefs().edit()
                                .putBoolean("pref_is_color_blind_mode_on", isChecked).commit();
                    }
                });

        colorModeGroup = (RadioGroup) findViewById(R.id.radioGroupColorModes);
        // Checks the radio button for the stored theme before the group's listener is attached, so
        // this does not save the theme again; a theme outside these four cases leaves no button
        // checked.
        switch (Preferences.getInstance().getSelectedTheme()) {
            case COLOR_BLIND_RED:
                colorModeGroup.check(R.id.rbRedBlind);
                break;
            case COLOR_BLIND_BLUE:
                colorModeGroup.check(R.id.rbBlueBlind);
                break;
            case COLOR_BLIND_GREEN:
                colorModeGroup.check(R.id.rbGreenBlind);
                break;
            case COLOR_BLIND_MONOCHROME:
                colorModeGroup.check(R.id.rbMonoBlind);
                break;
        }
        colorModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Maps each button id to its theme and saves it; any other id changes nothing.
                switch (id) {
                    case R.id.rbRedBlind:
                        Preferences.getInstance().setSelectedTheme(Theme.COLOR_BLIND_RED);
                        break;
                    case R.id.rbBlueBlind:
                        Preferences.getInstance().setSelectedTheme(Theme.COLOR_BLIND_BLUE);
                        break;
                    case R.id.rbGreenBlind:
                        Preferences.getInstance().setSelectedTheme(Theme.COLOR_BLIND_GREEN);
                        break;
                    case R.id.rbMonoBlind:
                        Preferences.getInstance().setSelectedTheme(Theme.COLOR_BLIND_MONOCHROME);
                        break;
                }
            }
        });

        locationStatusText = (TextView) findViewById(R.id.tvLocationStatus);
        phoneStatusText = (TextView) findViewById(R.id.tvPhoneStateStatus);
        locationPermissionButton = (Button) findViewById(R.id.btChangeLocationPermission);
        phonePermissionButton = (Button) findViewById(R.id.btChangePhoneStatePermission);
        locationPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                // A granted permission means the user is going to settings to deny it
                if (ContextCompat.checkSelfPermission(SettingsGeneralActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    AnalyticsTracker.INSTANCE.sendEvent("SettingsGeneralActivity",
                            "Location permission", "Deny permission", -1L);
                } else {
                    AnalyticsTracker.INSTANCE.sendEvent("SettingsGeneralActivity",
                            "Location permission", "Allow permission", -1L);
                }

                // Opens the system details page for this app, where the user grants or revokes the
                // permission; request code 100 makes onActivityResult refresh the status rows on
                // return.
                Intent intent =
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + hostActivity.getPackageName()));
                startActivityForResult(intent, 100);
            }
        });
        phonePermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The event label uses the phone-state permission as it stands at the moment of
                // the tap, following the same rule as the location button.
                if (ContextCompat.checkSelfPermission(SettingsGeneralActivity.this,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    AnalyticsTracker.INSTANCE.sendEvent("SettingsGeneralActivity",
                            "Read Phone permission", "Deny permission", -1L);
                } else {
                    AnalyticsTracker.INSTANCE.sendEvent("SettingsGeneralActivity",
                            "Read Phone permission", "Allow permission", -1L);
                }

                Intent intent =
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + hostActivity.getPackageName()));
                startActivityForResult(intent, 100);
            }
        });
        // Runtime permissions exist only from Android 6.0 (API 23); older versions grant
        // permissions at install, so the whole permissions section is hidden there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            updatePermissionStatus();
        } else {
            findViewById(R.id.layoutPermissions).setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads both permissions from the system on each call, so it reflects changes made in
     * system settings. Each row gets an on or off text, a colour resolved from the current theme's
     * granted or denied attribute, and a button label offering the opposite action; for example,
     * granted location shows a deny button.
     */
    private void updatePermissionStatus() {
        if (ContextCompat.checkSelfPermission(SettingsGeneralActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationStatusText.setText(R.string.location_access_is_on);
            locationStatusText.setTextColor(
                    PerformanceColors.INSTANCE.resolveThemeColor(hostActivity,
                            R.attr.settings_text_permission_granted));
            locationPermissionButton.setText(R.string.settings_deny_permission);
        } else {
            locationStatusText.setText(R.string.location_access_is_off);
            locationStatusText.setTextColor(
                    PerformanceColors.INSTANCE.resolveThemeColor(hostActivity,
                            R.attr.settings_text_permission_denied));
            locationPermissionButton.setText(R.string.settings_allow_permission);
        }

        if (ContextCompat.checkSelfPermission(SettingsGeneralActivity.this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            phoneStatusText.setText(R.string.phone_status_reading_is_on);
            phoneStatusText.setTextColor(
                    PerformanceColors.INSTANCE.resolveThemeColor(hostActivity,
                            R.attr.settings_text_permission_granted));
            phonePermissionButton.setText(R.string.settings_deny_permission);
        } else {
            phoneStatusText.setText(R.string.phone_status_reading_is_off);
            phoneStatusText.setTextColor(
                    PerformanceColors.INSTANCE.resolveThemeColor(hostActivity,
                            R.attr.settings_text_permission_denied));
            phonePermissionButton.setText(R.string.settings_allow_permission);
        }
    }

    /**
     * Request codes 100 and 200 both redraw the permission rows; the permission buttons on this
     * screen start the settings page with 100.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            updatePermissionStatus();
        }
        if (requestCode == 200) {
            updatePermissionStatus();
        }
    }
}
