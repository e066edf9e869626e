/*
 * Acts as a settings hub. Three cards open sub-settings screens with a slide animation, a label
 * shows the app version, and two switches control the monster badge and a holiday mode. Each
 * switch also has a text label that toggles it. The label detaches the switch listener, toggles
 * the switch, reattaches the listener, then runs its own copy of the listener's logic, so the work
 * happens once per tap. Turning holiday mode on inside a date window starts a snowfall animation
 * over the content view. Turning it off stops an existing snowfall and removes its flakes. The
 * holiday switch and its label are set GONE in onCreate.
 */
package meteor.test.and.grade.internet.connection.speee.activities;

import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Calendar;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.customviews.Switch;
import meteor.test.and.grade.internet.connection.speee.effects.snowfall.SnowfallGenerator;
import meteor.test.and.grade.internet.connection.speee.effects.snowfall.Snowflake;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterBadgeController;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;

public class SettingsActivity extends BaseActivity {

    private Toolbar toolbar;
    private Switch monsterSwitch;
    private TextView monsterVisibilityText;
    private TextView holidayModeText;
    private Switch holidaySwitch;
    private CardView generalCard;
    private CardView dataCollectionCard;
    private CardView meteoricCard;
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        //setup toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbarSettingsActivity);
        toolbar.setTitle(R.string.your_settings);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException npe) {
            ErrorLogger.log(npe);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's navigation arrow closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        generalCard = (CardView) findViewById(R.id.cardSettingsGeneral);
        generalCard.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent =
                    new Intent(SettingsActivity.this, SettingsGeneralActivity.class);
                // The new screen slides in from the right while this one slides out to the left.
                // All three cards use the same pair of animations.
                ActivityOptions options =
                    ActivityOptions.makeCustomAnimation(SettingsActivity.this,
                        R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
                startActivity(intent, options.toBundle());
            }
        });
        dataCollectionCard = (CardView) findViewById(R.id.cardSettingsDataCollection);
        dataCollectionCard.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent =
                    new Intent(SettingsActivity.this, SettingsDataCollectionActivity.class);
                // Marks this launch with an origin extra of SETTINGS.
                intent.putExtra("EXTRAS_ORIGIN", "SETTINGS");
                ActivityOptions options =
                    ActivityOptions.makeCustomAnimation(SettingsActivity.this,
                        R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
                startActivity(intent, options.toBundle());
            }
        });

        meteoricCard = (CardView) findViewById(R.id.cardSettingsMeteoricExperience);
        meteoricCard.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent =
                    new Intent(SettingsActivity.this, SettingsMeteoricExperienceActivity.class);
                ActivityOptions options =
                    ActivityOptions.makeCustomAnimation(SettingsActivity.this,
                        R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
                startActivity(intent, options.toBundle());
            }
        });

        versionText = (TextView) findViewById(R.id.tvMeteorVersion);
        versionText.setText(AppUtils.getAppVersionLabel(this));

        monsterSwitch = (Switch) findViewById(R.id.switchMonster);
        // The stored state is applied before the listener is attached, so restoring it sends no
        // analytics event and causes no reveal.
        monsterSwitch.setChecked(
                Preferences.getInstance()
                        .isMonsterEnabled());
        final CompoundButton.OnCheckedChangeListener monsterListener =
                new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning it on sends the event, stores the enabled flag, then reveals the badge.
                // Turning it off sends the event and calls dismiss on the controller; this branch
                // writes no preference.
                if (isChecked) {
                    AnalyticsTracker.INSTANCE.sendEvent(
                                        "Monster visibility", "Turned monster on", "", -1);

                    MonsterBadgeController controller = MonsterBadgeController.getInstance();
                    Preferences.getInstance()
                            .setMonsterEnabled(true);
                    controller.reveal();
                } else {
                    AnalyticsTracker.INSTANCE.sendEvent(
                                        "Monster visibility",
                                        "Turned monster off",
                                        "using the switch",
                                        -1);

                    MonsterBadgeController.getInstance()
                            .dismiss();
                }
            }
        };
        monsterSwitch.setOnCheckedChangeListener(monsterListener);

        monsterVisibilityText = (TextView) findViewById(R.id.tvMonsterVisibility);
        // Makes the label a second tap target for the monster switch.
        monsterVisibilityText.setClickable(true);
        monsterVisibilityText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The switch listener is held off while toggling, so the event and the reveal or
                // dismiss below run once.
                monsterSwitch.setOnCheckedChangeListener(null);
                monsterSwitch.toggle();
                monsterSwitch.setOnCheckedChangeListener(monsterListener);
                // The state after the toggle decides the branch, so a tap that turns the switch on
                // runs the on path.
                boolean enabled = monsterSwitch.isChecked();
                if (enabled) {
                    AnalyticsTracker.INSTANCE.sendEvent(
                        "Monster visibility", "Turned monster on", "", -1);
                    MonsterBadgeController controller = MonsterBadgeController.getInstance();
                    Preferences.getInstance().setMonsterEnabled(true);
                    controller.reveal();
                } else {
                    AnalyticsTracker.INSTANCE.sendEvent(
                        "Monster visibility", "Turned monster off", "using the switch", -1);
                    MonsterBadgeController.getInstance().dismiss();
                }
            }
        });

        holidaySwitch = (Switch) findViewById(R.id.switchHolidaysMode);
        holidaySwitch.setVisibility(View.GONE);
        // The stored state is set before the listener is attached, so restoring it triggers no
        // event, no preference write and no snowfall.
        holidaySwitch.setChecked(Preferences.getInstance().isHolidaysMode());
        final CompoundButton.OnCheckedChangeListener holidayListener =
                new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AnalyticsTracker.INSTANCE.sendEvent(
                        "Holiday mode", "Holidays on", "", -1);
                } else {
                    AnalyticsTracker.INSTANCE.sendEvent(
                        "Holiday mode", "Holidays off", "", -1);
                }
                // commit writes before returning. The branch below then follows the flag as
                // Preferences reports it after the write.
                Preferences.getInstance().getPrefs()
                    .edit().putBoolean("pref_holidays_mode", isChecked).commit();
                if (Preferences.getInstance().isHolidaysMode()) {
                    //if user just enabled holidays mode, and it's christmas/new year period,
                    //show snowfall animation
                    Calendar cal = Calendar.getInstance();
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    // Calendar.MONTH is compared only with Calendar's own month constants. The
                    // window runs from 18 December to 7 January inclusive: 7 January shows snow,
                    // while 8 January and 17 December do not.
                    boolean snowfall = (month == Calendar.DECEMBER && day >= 18)
                            || (month == Calendar.JANUARY && day <= 7);
                    if (snowfall) {
                        // android.R.id.content is the frame that holds this activity's layout, and
                        // it becomes the generator's container.
                        final View root = getWindow().getDecorView().findViewById(
                                android.R.id.content);
                        if (root != null) {
                            // The first generator is built inside a global layout callback, so the
                            // container already has its size. The callback removes itself so it
                            // runs once.
                            if (snowfallGenerator == null) {
                                root.getViewTreeObserver().addOnGlobalLayoutListener(
                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override public void onGlobalLayout() {
                                                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                snowfallGenerator = new SnowfallGenerator((ViewGroup)
                                                        root);
                                                snowfallGenerator.start();
                                            }
                                        });
                                // Nothing else lays the screen out now, so a pass is asked for.
                                root.requestLayout();
                            } else {
                                // An existing generator is started again instead of being
                                // replaced.
                                snowfallGenerator.start();
                            }
                        }
                    }
                } else {
                    //if user just disabled holidays mode, remove snowfall view
                    if (snowfallGenerator != null) {
                        // Each flake's animators get a repeat count of 0 before end(), so they
                        // stop without repeating. The flake's view is then removed from the
                        // container and the list is emptied. The generator object is kept for a
                        // later start().
                        SnowfallGenerator generator = snowfallGenerator;
                        for (Snowflake flake : generator.flakes) {
                            for (ValueAnimator animator : flake.animators) {
                                animator.setRepeatCount(0);
                                animator.end();
                            }
                            generator.container.removeView(flake.view);
                        }
                        generator.flakes.clear();
                    }
                }
            }
        };
        holidaySwitch.setOnCheckedChangeListener(holidayListener);

        holidayModeText = (TextView) findViewById(R.id.tvHolidayMode);
        // Hidden together with the holiday switch.
        holidayModeText.setVisibility(View.GONE);
        holidayModeText.setClickable(true);
        holidayModeText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Mirrors the switch listener above, which is held off while toggling. Keep both in
                // step when changing the preference key or the snowfall handling.
                holidaySwitch.setOnCheckedChangeListener(null);
                holidaySwitch.toggle();
                holidaySwitch.setOnCheckedChangeListener(holidayListener);
                // Branches on the state after the toggle, and writes the value under the same key
                // the switch listener uses.
                boolean enabled = holidaySwitch.isChecked();
                if (enabled) {
                    AnalyticsTracker.INSTANCE.sendEvent(
                        "Holiday mode", "Holidays on", "", -1);
                } else {
                    AnalyticsTracker.INSTANCE.sendEvent(
                        "Holiday mode", "Holidays off", "", -1);
                }
                Preferences.getInstance().getPrefs()
                    .edit().putBoolean("pref_holidays_mode", enabled).commit();
                // Uses the same date window and snowfall start as the switch listener.
                if (Preferences.getInstance().isHolidaysMode()) {
                    //if user just enabled holidays mode, and it's christmas/new year period,
                    //show snowfall animation
                    Calendar cal = Calendar.getInstance();
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    boolean snowfall = (month == Calendar.DECEMBER && day >= 18)
                        || (month == Calendar.JANUARY && day <= 7);
                    if (snowfall) {
                        final View root = getWindow().getDecorView().findViewById(
                            android.R.id.content);
                        if (root != null) {
                            if (snowfallGenerator == null) {
                                root.getViewTreeObserver().addOnGlobalLayoutListener(
                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override public void onGlobalLayout() {
                                                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                snowfallGenerator = new SnowfallGenerator((ViewGroup)
                                                        root);
                                                snowfallGenerator.start();
                                            }
                                        });
                                // Nothing else lays the screen out now, so a pass is asked for.
                                root.requestLayout();
                            } else {
                                snowfallGenerator.start();
                            }
                        }
                    }
                } else {
                    //if user just disabled holidays mode, remove snowfall view
                    if (snowfallGenerator != null) {
                        // Performs the same teardown as the switch listener: stop each flake's
                        // animators, remove its view, then clear the list.
                        SnowfallGenerator generator = snowfallGenerator;
                        for (Snowflake flake : generator.flakes) {
                            for (ValueAnimator animator : flake.animators) {
                                animator.setRepeatCount(0);
                                animator.end();
                            }
                            generator.container.removeView(flake.view);
                        }
                        generator.flakes.clear();
                    }
                }
            }
        });
    }
}
