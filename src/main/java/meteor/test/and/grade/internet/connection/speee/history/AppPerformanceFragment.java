/*
 * Shows how one app is expected to perform for a speed result. It shows the app's name and icon,
 * an overall rating label whose text color and background tint follow the rating, and a grid with
 * one cell for each of the app's activities, each rated against the same result. newInstance hands
 * the result, app and position straight to the fragment and keeps only the position in its
 * arguments. onCreate restores the app from that position, and onCreateView falls back to the last
 * stored speed result. Grid cells are built in a posted runnable and may be shrunk after a later
 * layout pass so every row fits the container.
 */
package meteor.test.and.grade.internet.connection.speee.history;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.activities.GradeAppExperienceActivity;
import meteor.test.and.grade.internet.connection.speee.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speee.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppExperience;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.results.apps.PerformanceLevel;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;
import meteor.test.and.grade.internet.connection.speee.tracking.PerformanceColors;
import meteor.test.and.grade.internet.connection.speee.tracking.ResourceIds;

public final class AppPerformanceFragment extends Fragment {
    public LinearLayout experienceLayout;
    public Button gradeButton;
    /**
     * Stays -1 until newInstance or onCreate sets it; it also feeds the grading intent extra and
     * the shared-element transition names.
     */
    int position = -1;
    public AppExperience app;
    /**
     * Not kept in the arguments bundle, so after recreation this is null and onCreateView loads
     * the most recent stored result instead.
     */
    private SpeedResult speedTest;
    FrameLayout gridContainer;
    /**
     * Kept as fields rather than locals because the posted runnable and the layout listener read
     * them after onCreateView has returned.
     */
    int rowCount;
    int columnCount;

    public static AppPerformanceFragment newInstance(SpeedResult speedTest, AppExperience app, int position) {
        AppPerformanceFragment fragment = new AppPerformanceFragment();
        Bundle args = new Bundle();
        // The "object" key is read back in onCreate; it must be a valid index into the list
        // AppRepository.getAppsByRank returns.
        args.putInt("object", position);
        fragment.setArguments(args);
        fragment.speedTest = speedTest;
        fragment.app = app;
        fragment.position = position;
        return fragment;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A fragment the system recreates keeps only its arguments, so its app is looked up by
        // position as the activity's adapter does.
        if (app == null && getArguments() != null) {
            position = getArguments().getInt("object");
            app = AppRepository.getAppsByRank(getContext()).get(position).app;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View inflate = inflater.inflate(R.layout.fragment_app_performance, container, false);
        if (speedTest == null) {
            speedTest = SpeedDatabase.getInstance().getLastSpeed();
        }
        try {
            experienceLayout = (LinearLayout) inflate.findViewById(R.id.layoutGradeExperience);
            gradeButton = (Button) inflate.findViewById(R.id.btGradeExperience);
            gridContainer = (FrameLayout) inflate.findViewById(R.id.gridViewContainer);
            final TextView expectedPerformanceTitle = (TextView)
                    inflate.findViewById(R.id.tvExpected_performance_title);
            final TextView nameView = (TextView) inflate.findViewById(R.id.tvName);
            final TextView expectedPerformance = (TextView) inflate.findViewById(R.id
                    .tvExpected_performance_value);

            // Only score 0 switches to color4; every other score keeps color1 for all three
            // labels.
            int colorResId = R.color.circular_text_view_color1;

            nameView.setText(app.name);

            final PerformanceLevel performance = app.rate(speedTest);
            // Score 0 reads awesome, 1 very good, 2 good, and any other value, including
            // negatives, reads poor.
            switch (performance.score) {
                case 0:
                    expectedPerformance.setText(getContext().getResources().getString(R.string.result_awesome));
                    colorResId = R.color.circular_text_view_color4;
                    break;
                case 1:
                    expectedPerformance.setText(getContext().getResources().getString(R.string.result_very_good));
                    break;
                case 2:
                    expectedPerformance.setText(getContext().getResources().getString(R.string.result_good));
                    break;
                case 3:
                    expectedPerformance.setText(getContext().getResources().getString(R.string.result_poor));
                    break;
                default:
                    expectedPerformance.setText(getContext().getResources().getString(R.string.result_poor));
                    break;
            }
            expectedPerformance.setTextColor(getResources().getColor(colorResId));
            nameView.setTextColor(getResources().getColor(colorResId));
            expectedPerformanceTitle.setTextColor(getResources().getColor(colorResId));

            int id = app.getIconResId(getContext());
            ImageView image = (ImageView) inflate.findViewById(R.id.ivAppLogo);
            image.setImageResource(id);

            // The background must be a GradientDrawable for this cast; SRC_ATOP keeps its shape
            // and paints it in the rating's color from PerformanceColors.
            final View overview = inflate.findViewById(R.id.vPerformance_overview_bg);
            final Drawable overviewBackground = overview.getBackground();
            ((GradientDrawable) overviewBackground).setColorFilter(PerformanceColors.INSTANCE.colorFor(
                    performance), PorterDuff.Mode.SRC_ATOP);

            if (inflate != null && app != null && speedTest != null) {
                final Map<AppExperience.AppActivity, PerformanceLevel> activityLevels;
                if (speedTest == null) {
                    activityLevels = null;
                } else {
                    // Each activity is rated separately against its own requirements. Cells later
                    // follow this HashMap's iteration order, not the order of app.activities.
                    activityLevels = new HashMap<>();
                    for (AppExperience.AppActivity activity : app.activities) {
                        activityLevels.put(activity, AppExperience.rateAgainst(activity.requirements, speedTest));
                    }
                }
                final GridLayout grid = (GridLayout) inflate.findViewById(R.id.glActivity_performance);
                grid.removeAllViews();
                grid.destroyDrawingCache();
                // Calculate columnCount and rowCount
                columnCount = activityLevels.keySet().size() > 1 ? 2 : 1;
                rowCount = (activityLevels.keySet().size() + 1) / 2;

                // Exactly two activities are stacked in one column of two rows rather than placed
                // side by side.
                if (activityLevels.keySet().size() == 2) {
                    columnCount = 1;
                    rowCount = 2;
                }

                grid.setColumnCount(columnCount);
                grid.setRowCount(rowCount);

                // Cell creation is posted to the UI thread's queue so it runs after this method
                // returns, and grid.getWidth() is then used to size each cell.
                grid.post(new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

                        for (AppExperience.AppActivity activity : activityLevels.keySet()) {
                            LinearLayout itemLayout = (LinearLayout) layoutInflater.inflate(
                                    R.layout.app_performance_single_activity, null);
                            CircularTextView performanceView = (CircularTextView) itemLayout
                                    .findViewById(R.id.ctvPerformance);
                            final TextView tv = (TextView) itemLayout.findViewById(R.id
                                    .tvActivity_name);

                            performanceView.setPerformance(activityLevels.get(activity));
                            performanceView.setStyle(true);

                            // Looks up a string resource named after the lowercased activity key;
                            // when no such resource exists the id is not positive and the raw key
                            // is shown.
                            int id = ResourceIds.getResourceId(activity.key.toLowerCase(), String
                                    .class, getContext());
                            if (id > 0) {
                                tv.setText(id);
                            } else {
                                tv.setText(activity.key);
                            }

                            grid.addView(itemLayout);

                            GridLayout.LayoutParams params = (GridLayout.LayoutParams) itemLayout
                                    .getLayoutParams();
                            // Splits the grid width evenly, e.g. a 720px grid with 2 columns gives
                            // each cell 360px.
                            params.width = grid.getWidth() / columnCount;
                            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                            // dpToPx converts the 8dp top and bottom margins to pixels for this
                            // device's density.
                            params.bottomMargin = AppUtils.dpToPx(getContext(), 8);
                            params.topMargin = AppUtils.dpToPx(getContext(), 8);

                            itemLayout.setLayoutParams(params);
                            itemLayout.invalidate();

                            final LinearLayout layout = itemLayout;
                            final GridLayout.LayoutParams lp = params;

                            // A container height of 0 means it has not been laid out yet; then no
                            // shrink listener is added and cells keep their wrapped height.
                            int height = gridContainer.getHeight();

                            if (height > 0) {
                                final int finalHeight = height;
                                // Shrinks the item when all rows together do not fit into the container
                                gridContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                // The listener removes itself first, so each cell is
                                                // checked at most once.
                                                gridContainer.getViewTreeObserver()
                                                        .removeOnGlobalLayoutListener(this);
                                                // Total needed height is rows times cell height plus
                                                // both margins per row. Example: a 250px cell, 3
                                                // rows and 8dp = 24px gives 750 + 144 = 894 > 600px
                                                // container, so the cell becomes 600/3 = 200px with
                                                // no margins.
                                                if ((layout.getHeight() * rowCount)
                                                        + (AppUtils.dpToPx(getContext(), 8)) * 2 * rowCount > finalHeight) {
                                                    lp.height = finalHeight / rowCount;
                                                    lp.bottomMargin = 0;
                                                    lp.topMargin = 0;
                                                    layout.setLayoutParams(lp);
                                                    layout.invalidate();
                                                }
                                            }
                                        });
                            }
                        }
                    }
                });
                // Opens the grading screen and passes this fragment's position as "extra_item_nr".
                gradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(getContext(), GradeAppExperienceActivity.class);
                        intent.putExtra("extra_item_nr", position);

                        startActivity(intent, null);
                    }
                });
            }
        } catch (NullPointerException x) {
            // A null view or value anywhere above ends filling early; the error is logged and the
            // partly filled view is still returned.
            ErrorLogger.log("NPE in onCreateView", x);
        }

        // Transition names need API 21. Including the position, e.g. "Icon_3" and "Name_3", keeps
        // them distinct for each page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ImageView iv = (ImageView) inflate.findViewById(R.id.ivAppLogo);
            iv.setTransitionName("Icon_" + position);
            TextView tv= (TextView) inflate.findViewById(R.id.tvName);
            tv.setTransitionName("Name_" + position);

        }
        ((FragmentListener) getContext()).onFragmentChanged(this);
        return inflate;
    }
}
