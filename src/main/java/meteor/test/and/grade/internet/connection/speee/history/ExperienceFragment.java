/*
 * A screen where the user rates their experience with one app by picking one of four mutually
 * exclusive quality toggles, an activity and a time-ago choice, then sends a report and sees a
 * thank-you panel. The app comes from newInstance, or is looked up again in onCreate by the
 * position kept in the arguments. onCreateView binds the views, wires every listener and fills
 * both spinners. Each toggle or spinner change calls updateSendState, which reads those views, so
 * it relies on onCreateView having assigned them. Pressing send builds the report from the current
 * selections and crossfades the form into the thank-you panel.
 */
package meteor.test.and.grade.internet.connection.speee.history;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.opensignal.datacollection.measurements.ac;
import com.opensignal.datacollection.measurements.ad;
import com.opensignal.datacollection.measurements.b.au;
import com.opensignal.datacollection.measurements.l;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UnknownFormatConversionException;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppExperience;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;
import meteor.test.and.grade.internet.connection.speee.tracking.PerformanceColors;
import meteor.test.and.grade.internet.connection.speee.tracking.ResourceIds;

public final class ExperienceFragment extends Fragment {
    ScrollView scrollLayout;

    LinearLayout iconLayout;

    LinearLayout thanksLayout;

    EditText commentField;

    /**
     * At most one of the four toggles stays checked, because each one's listener unchecks the
     * other three. The tag of the checked toggle is sent as the quality value.
     */
    ToggleButton awesomeToggle;

    ToggleButton veryGoodToggle;

    ToggleButton okToggle;

    ToggleButton poorToggle;

    private Button sendButton;

    /**
     * Position 0 holds the prompt entry, so updateSendState treats it as no activity chosen.
     */
    Spinner activitySpinner;

    /**
     * As with the activity spinner, position 0 counts as no choice, and the send button stays
     * disabled there.
     */
    Spinner timeAgoSpinner;

    // Application being reviewed
    AppExperience appInfo;
    /**
     * Stays -1 unless the fragment is built through newInstance, which also keeps it in the
     * arguments.
     */
    private int appPosition = -1;

    // Map: Key - text value; Value - label
    Map<String, String> labelValues = new HashMap<String, String>();

    // Creates new instance of this fragment
    public static ExperienceFragment newInstance(AppExperience info, final int position) {
        // Only the position goes into the arguments; appInfo lives in a field, so onCreate must
        // rebuild it after the system recreates the fragment.
        final ExperienceFragment fragment = new ExperienceFragment();
        final Bundle args = new Bundle();
        args.putInt("object", position);
        fragment.setArguments(args);
        fragment.appInfo = info;
        fragment.appPosition = position;
        return fragment;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates keeps only its arguments, so its app is looked up by
        // position as the activity's adapter does.
        if (appInfo == null && getArguments() != null) {
            appPosition = getArguments().getInt("object");
            appInfo = AppRepository.getAppsByRank(getContext()).get(appPosition).app;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstance) {
        View rootView =
                inflater.inflate(R.layout.fragment_app_experience, container, false);

        try {
            // The header string is formatted with the app name under the US locale. A null appInfo
            // or a bad conversion in the string lands in the catch below.
            String explanationText =
                    String.format(Locale.US, getString(R.string.grade_experience_header), appInfo.name);
            TextView explanation = (TextView) rootView.findViewById(R.id.tvExplanation);
            explanation.setText(explanationText);

            scrollLayout = (ScrollView) rootView.findViewById(R.id.layoutExperience);
            iconLayout = (LinearLayout) rootView.findViewById(R.id.layoutIconSection);
            thanksLayout = (LinearLayout) rootView.findViewById(R.id.layoutThanks);
            commentField = (EditText) rootView.findViewById(R.id.etCustomComment);
            awesomeToggle = (ToggleButton) rootView.findViewById(R.id.tbAwesome);
            veryGoodToggle = (ToggleButton) rootView.findViewById(R.id.tbVeryGood);
            okToggle = (ToggleButton) rootView.findViewById(R.id.tbOk);
            poorToggle = (ToggleButton) rootView.findViewById(R.id.tbPoor);
            sendButton = (Button) rootView.findViewById(R.id.btSend);

            /** Set listeners for the buttons **/
            awesomeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // mutate() gives this button its own drawable state, so the colour filter
                        // does not tint other views that share the same background drawable.
                        Drawable background = awesomeToggle.getBackground().mutate();
                        background.setColorFilter(PerformanceColors.resolveThemeColor(getContext(), R.attr.speed_awesome),
                                PorterDuff.Mode.SRC_ATOP);
                        awesomeToggle.setTextColor(PerformanceColors.resolveThemeColor(getContext(),
                                R.attr.speed_awesome_text));

                        // The others are unchecked before iconLayout is coloured. Each one whose
                        // state changes runs its own else branch, which resets iconLayout to the
                        // card background. Setting the colour afterwards makes the checked
                        // toggle's colour win; for example, switching from ok to awesome ends on
                        // the awesome colour.
                        veryGoodToggle.setChecked(false);
                        okToggle.setChecked(false);
                        poorToggle.setChecked(false);
                        iconLayout.setBackgroundColor(PerformanceColors.resolveThemeColor(getContext(),
                                R.attr.speed_awesome));
                    } else {
                        // Reached when the user taps the checked toggle again, or when another
                        // toggle unchecks it. Setting a fresh selector resource drops the filtered
                        // drawable from the checked state.
                        awesomeToggle.setBackgroundColor(Color.TRANSPARENT);
                        awesomeToggle.setTextColor(getContext().getResources().getColor(
                                R.color.white));
                        awesomeToggle.setBackgroundResource(
                                R.drawable.button_white_toggle_selector);
                        iconLayout.setBackgroundColor(PerformanceColors.resolveThemeColor(getContext(),
                                R.attr.settings_card_background));
                    }
                    // Keeps the send button in step with the new toggle state; unchecking the only
                    // checked toggle disables it.
                    updateSendState();
                }
            });

            veryGoodToggle.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                // Same steps as the awesome toggle, using the very good colours.
                                Drawable background = veryGoodToggle.getBackground().mutate();
                                background.setColorFilter(
                                        PerformanceColors.resolveThemeColor(getContext(), R.attr.speed_very_good),
                                        PorterDuff.Mode.SRC_ATOP);
                                veryGoodToggle.setTextColor(
                                        PerformanceColors.resolveThemeColor(getContext(),
                                                R.attr.speed_very_good_text));

                                // As above, the others are unchecked first so that the final
                                // iconLayout colour is this toggle's.
                                awesomeToggle.setChecked(false);
                                okToggle.setChecked(false);
                                poorToggle.setChecked(false);
                                iconLayout.setBackgroundColor(PerformanceColors.resolveThemeColor(getContext(),
                                        R.attr.speed_very_good));
                            } else {
                                veryGoodToggle.setBackgroundColor(Color.TRANSPARENT);
                                veryGoodToggle.setTextColor(getContext().getResources().getColor(
                                        R.color.white));
                                veryGoodToggle.setBackgroundResource(
                                        R.drawable.button_white_toggle_selector);
                                iconLayout.setBackgroundColor(PerformanceColors.resolveThemeColor(getContext(),
                                        R.attr.settings_card_background));
                            }
                            updateSendState();
                        }
                    });

            okToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Same steps as the awesome toggle, using the ok colours.
                        Drawable background = okToggle.getBackground().mutate();
                        background.setColorFilter(PerformanceColors.resolveThemeColor(getContext(), R.attr.speed_ok),
                                PorterDuff.Mode.SRC_ATOP);
                        okToggle.setTextColor(PerformanceColors.resolveThemeColor(getContext(),
                                R.attr.speed_ok_text));

                        awesomeToggle.setChecked(false);
                        veryGoodToggle.setChecked(false);
                        poorToggle.setChecked(false);
                        iconLayout.setBackgroundColor(PerformanceColors.resolveThemeColor(getContext(),
                                R.attr.speed_ok));
                    } else {
                        okToggle.setBackgroundColor(Color.TRANSPARENT);
                        // Unlike the other three toggles, this one returns to a different text
                        // colour resource rather than white when unchecked.
                        okToggle.setTextColor(getContext().getResources().getColor(R.color.circular_text_view_color2));
                        okToggle.setBackgroundResource(
                                R.drawable.button_white_toggle_selector);
                        iconLayout.setBackgroundColor(PerformanceColors.resolveThemeColor(getContext(),
                                R.attr.settings_card_background));
                    }
                    updateSendState();
                }
            });

            poorToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Same steps as the awesome toggle, using the poor colours.
                        Drawable background = poorToggle.getBackground().mutate();
                        background.setColorFilter(PerformanceColors.resolveThemeColor(getContext(), R.attr.speed_poor),
                                PorterDuff.Mode.SRC_ATOP);
                        poorToggle.setTextColor(PerformanceColors.resolveThemeColor(getContext(),
                                R.attr.speed_poor_text));

                        awesomeToggle.setChecked(false);
                        veryGoodToggle.setChecked(false);
                        okToggle.setChecked(false);
                        iconLayout.setBackgroundColor(PerformanceColors.resolveThemeColor(getContext(),
                                R.attr.speed_poor));
                    } else {
                        poorToggle.setBackgroundColor(Color.TRANSPARENT);
                        poorToggle.setTextColor(getContext().getResources().getColor(
                                R.color.white));
                        poorToggle.setBackgroundResource(
                                R.drawable.button_white_toggle_selector);
                        iconLayout.setBackgroundColor(PerformanceColors.resolveThemeColor(getContext(),
                                R.attr.settings_card_background));
                    }
                    updateSendState();
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appName = appInfo.name;
                    // The displayed text is turned back into the activity key through labelValues.
                    // Any text missing from the map is sent as it stands.
                    String activityLabel = activitySpinner.getSelectedItem().toString().trim();
                    String activity = labelValues.containsKey(activityLabel) ?
                            labelValues.get(activityLabel) : activityLabel;

                    // The first checked toggle, in the order awesome, very good, ok, poor, gives
                    // the quality. The toggles are exclusive, so at most one matches. The value
                    // stays empty only if none is checked.
                    String quality = "";
                    if (awesomeToggle.isChecked()) {
                        quality = awesomeToggle.getTag().toString();
                    } else if (veryGoodToggle.isChecked()) {
                        quality = veryGoodToggle.getTag().toString();
                    } else if (okToggle.isChecked()) {
                        quality = okToggle.getTag().toString();
                    } else if (poorToggle.isChecked()) {
                        quality = poorToggle.getTag().toString();
                    }

                    int timeAgo = 0;
                    // With an ArrayAdapter the item id equals the position. Sending needs a time
                    // position other than 0, so the values sent come from positions 1 to 4 or from
                    // the default. For example, position 3 gives 60 * 15 = 900, and any position
                    // past 4 leaves 0.
                    switch ((int)timeAgoSpinner.getSelectedItemId()) {
                        case 0:
                            timeAgo = 60;
                            break;
                        case 1:
                            timeAgo = 60 * 5;
                            break;
                        case 2:
                            timeAgo = 60 * 10;
                            break;
                        case 3:
                            timeAgo = 60 * 15;
                            break;
                        case 4:
                            timeAgo = 60 * 20;
                            break;
                        default:
                    }

                    au reportData = new au();
                    au.a_2 builder = reportData.b();
                    // The builder chain receives the app name, the activity key, the timeAgo
                    // number and the quality tag, in that order.
                    builder.a(appName)
                            .b(activity)
                            .a(timeAgo)
                            .c(quality);

                    // The emptiness check runs on the untrimmed text. Only the value passed on is
                    // trimmed.
                    if (commentField != null && !commentField.getText().toString().isEmpty()) {
                        builder.d(commentField.getText().toString().trim());
                    }
                    // This no-argument call comes after every value, including the optional
                    // comment, has been set.
                    builder.a();

                    ac reportTask = new ac("meteor-qoe",
                            ad.a_2.CORE_X_REPORT, null, true);
                    // reportData, filled through the builder above, is handed to the sender
                    // together with reportTask.
                    l sender = new l(reportData);
                    sender.a(reportTask);

                    // The panel is made fully transparent before it becomes visible so it fades in
                    // from nothing. Both animations run for 350 ms at the same time, giving a
                    // crossfade.
                    thanksLayout.setAlpha(0f);
                    thanksLayout.setVisibility(View.VISIBLE);
                    // The faded form is then hidden, so its controls take no more taps.
                    scrollLayout.animate()
                            .alpha(0f)
                            .setDuration(350)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    scrollLayout.setVisibility(View.GONE);
                                }
                            })
                            .start();
                    thanksLayout.animate()
                            .alpha(1f)
                            .setDuration(350)
                            .start();
                }
            });

            commentField = (EditText) rootView.findViewById(R.id.etCustomComment);

            /** Set the logo for the app **/
            int logo = appInfo.getIconResId(getContext());
            ImageView appLogo = (ImageView) rootView.findViewById(R.id.ivAppLogo);
            appLogo.setImageResource(logo);

            /** Prepare the spinner **/
            activitySpinner = (Spinner) rootView.findViewById(R.id.spinnerActivities);

            // One extra slot holds the prompt entry at index 0, so activity i is shown at index i
            // + 1.
            String[] activities = new String[appInfo.activities.size() + 1];
            activities[0] = getString(R.string.grade_experience_select_activity);
            // The prompt maps to a fixed value. The send button stays disabled while it is
            // selected, so that value is never sent.
            labelValues.put(activities[0], "SELECT_ACTIVITY");

            for (int i = 0; i < appInfo.activities.size(); i++) {
                String label = appInfo.activities.get(i).key;
                // The activity key is lowercased and looked up as a string resource name. A result
                // above 0 means a localized label exists; otherwise the raw key is shown.
                int stringResId = ResourceIds.getResourceId(label.toLowerCase(), String.class, getContext());

                if (stringResId > 0) {
                    activities[i + 1] = getString(stringResId);
                } else {
                    activities[i + 1] = appInfo.activities.get(i).key;
                }

                // Keyed by the shown text, so two activities whose labels come out the same leave
                // only the later key in the map.
                labelValues.put(activities[i + 1], label);
            }

            // Set the array adapter to the spinner
            ArrayAdapter<String> activityAdapter = new ArrayAdapter<String>(getContext(),
                    R.layout.spinner_item, activities);
            // Both spinners use the same item layout for the closed view and the platform's
            // dropdown layout for the open list.
            activityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            activitySpinner.setAdapter(activityAdapter);

            /** Initialize time ago spinner **/
            timeAgoSpinner = (Spinner) rootView.findViewById(R.id.spinnerTimeAgo);

            // The time choices come from an array resource. Their positions, not their text, drive
            // both updateSendState and the timeAgo switch in the send handler.
            String[] timeAgoValues = getResources()
                    .getStringArray(R.array.time_ago_experience);
            ArrayAdapter<String> timeAgoAdapter = new ArrayAdapter<String>(getContext(),
                    R.layout.spinner_item, timeAgoValues);
            timeAgoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            timeAgoSpinner.setAdapter(timeAgoAdapter);

            // Either spinner change, including losing its selection, re-evaluates whether sending
            // is allowed.
            activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    updateSendState();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    updateSendState();
                }
            });

            timeAgoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    updateSendState();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    updateSendState();
                }
            });

            // Sets the starting state. Both spinners start at position 0 and no toggle is checked,
            // so the button starts disabled and dimmed.
            updateSendState();
        } catch (NullPointerException | UnknownFormatConversionException e) {
            // The error is logged and the inflated view is still returned, with whatever wiring
            // finished before the failure.
            ErrorLogger.logError("Exception in onCreateView", e);
        }
        return rootView;
    }

    /**
     * Send is enabled only when the activity and time spinners are both past position 0 and one
     * toggle is checked. For example, activity 2, time 1 and ok checked enable it at full opacity.
     * Leaving either spinner at 0, or having no toggle checked, disables it at half opacity.
     */
    final void updateSendState() {
        if (activitySpinner.getSelectedItemPosition() == 0 ||
                timeAgoSpinner.getSelectedItemPosition() == 0 ||
                !(awesomeToggle.isChecked() || veryGoodToggle.isChecked() || okToggle.isChecked() ||
                        poorToggle.isChecked())) {
            sendButton.setEnabled(false);
            sendButton.setAlpha(0.5f);
        } else {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1.0f);
        }
    }
}
