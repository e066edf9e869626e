/*
 * Shows a swipeable pager of ranked apps and, for the selected one, three circles that grade the
 * last stored speed result (download, upload, ping) against that app's thresholds. onCreate sets
 * up the toolbar, circles and pager, loads the ranked list only after the adapter is attached,
 * then draws the initial item; each later page selection redraws through showPerformance. A shared
 * badge controller drives the dialogs: the ready listener set in onCreate uses preference flags
 * and the stored row count to set showGradeDialog, and onRefresh, reached once onResume registers
 * this activity, swaps in a listener that shows either a general info dialog or a grade-experience
 * offer. Fragments register through onFragmentChanged so dialog buttons can toggle their
 * experience layouts and find the selected app's grade button.
 */
package meteor.test.and.grade.internet.connection.speee.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speee.callback.RefreshListener;
import meteor.test.and.grade.internet.connection.speee.callback.TapListener;
import meteor.test.and.grade.internet.connection.speee.customviews.Circle;
import meteor.test.and.grade.internet.connection.speee.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speee.results.AppInfo;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppExperience;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.results.apps.GradeMetrics;
import meteor.test.and.grade.internet.connection.speee.results.apps.GradeThresholds;
import meteor.test.and.grade.internet.connection.speee.results.apps.PerformanceLevel;
import meteor.test.and.grade.internet.connection.speee.history.AppPerformanceFragment;
import meteor.test.and.grade.internet.connection.speee.monster.DontShowAgainCheckboxHolder;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterBadgeController;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speee.monster.TitleMessagePair;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;
import meteor.test.and.grade.internet.connection.speee.tracking.LayoutUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.PerformanceColors;

public class AppPerformanceActivity extends BaseActivity implements FragmentListener, RefreshListener {


    ViewPager pager;

    /**
     * Filled only by onFragmentChanged, which skips duplicates; nothing in this class removes
     * entries, and the dialog handlers iterate it to reach every known page.
     */
    List<AppPerformanceFragment> fragments = new ArrayList<>();

    private PagerAdapter pagerAdapter;
    /**
     * Both fields hold the object returned by MonsterDialog.getInstance(); monsterDialog is also
     * read by the ready listener to see whether the info dialog is on screen.
     */
    MonsterDialog monsterDialog, gradeDialog;
    /**
     * Written by the ready listener and the dialog buttons, read by onRefresh to choose between
     * the grade-experience offer and the general info dialog.
     */
    boolean showGradeDialog = false;
    private Handler handler = new Handler();
    private SpeedResult result;
    /**
     * -1 marks a circle that has not been coloured yet: the first showPerformance call sets the
     * colour directly and stores it, and every later call sees a non -1 value and animates
     * instead.
     */
    private int downloadColor = -1, uploadColor = -1, pingColor = -1;
    /**
     * Null until onCreate loads it after the adapter is attached, so getCount reports 0 until
     * then.
     */
    private List<AppInfo> gradedApps;

    private CircularTextView pingText;
    private Circle downloadCircle;
    private Circle uploadCircle;
    private Circle pingCircle;
    private CircularTextView downloadText;
    private CircularTextView uploadText;

    /**
     * Set only in onPageSelected, so it stays empty while the user remains on the initial page;
     * the grade dialog uses it to find the matching fragment's grade button.
     */
    String selectedPackage = "";
    /**
     * Posted with a 2000 ms delay by the ready listener and removed again in onStop, so a pending
     * badge never appears after the activity stops.
     */
    private Runnable showBadgeRunnable = new Runnable() {
        @Override
        public final void run() {
            MonsterBadgeController.getInstance().showBadge();
        }
    };
    private MonsterBadgeController monsterManager;
    private ViewGroup rootView;
    private Toolbar toolbar;

    /**
     * Reads the "extra_item_nr" extra, defaulting to 0 when there is no intent or no extra;
     * onBackPressed compares the current page with this same value.
     */
    private int getInitialItem() {
        Intent intent = getIntent();
        if (intent == null) {
            return 0;
        }
        return intent.getIntExtra("extra_item_nr", 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that views inflated afterwards pick it up.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Android only accepts requestFeature before setContentView, so this block has to stay
            // ahead of setContentView.
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            // The enter transition is held back until the pager has been laid out; the global
            // layout listener further down releases it.
            ActivityCompat.postponeEnterTransition(this);
        }

        setContentView(R.layout.activity_app_performance);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just been called, so getSupportActionBar returns the toolbar's
        // action bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.app_performance_title);


        downloadText = (CircularTextView) findViewById(R.id.ctvDownload);
        downloadCircle = (Circle) findViewById(R.id.cDownload);
        uploadText = (CircularTextView) findViewById(R.id.ctvUpload);
        uploadCircle = (Circle) findViewById(R.id.cUpload);
        pingText = (CircularTextView) findViewById(R.id.ctvPing);
        pingCircle = (Circle) findViewById(R.id.cPing);
        downloadCircle.setLabel(Application.getAppContext().getResources().getString(R.string.download));
        uploadCircle.setLabel(Application.getAppContext().getResources().getString(R.string.upload));
        pingCircle.setLabel(Application.getAppContext().getResources().getString(R.string.ping));

        SpeedDatabase.getInstance();
        // The result may be null when nothing is stored; showPerformance and the adapter pass that
        // null on, and the circles then keep their reset values.
        result = SpeedDatabase.getLastSpeed();

        this.pager = (ViewPager) findViewById(R.id.pager);
        this.pagerAdapter = new PerformancePagerAdapter(getSupportFragmentManager());
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    if (gradedApps != null && !gradedApps.isEmpty()) {
                        selectedPackage = gradedApps.get(position).app.packageName;
                        AnalyticsTracker.INSTANCE.sendEvent("AppPerformanceActivity", "Scrolled to view performance", gradedApps.get(position).app.packageName, position);
                        showPerformance(position);
                    }
                } catch (IndexOutOfBoundsException e) {
                    ErrorLogger.log(e);
                }
            }
        });
        // With clipping off, pages may draw into the side padding, so neighbouring cards show at
        // the edges.
        this.pager.setClipToPadding(false);
        int horizontalPadding = (int) getResources().getDimension(R.dimen.app_performance_card_preview_width);


        LayoutUtils.setPaddingCompat(pager, horizontalPadding, 0, horizontalPadding, 0);

        // A negative margin of twice the padding pulls adjacent pages inward; for example, a
        // padding of 40 px gives a margin of -80 px.
        this.pager.setPageMargin(-2 * horizontalPadding);
        // The list is loaded after the adapter is set. getCount() reports 0 while gradedApps is
        // still null, so the earlier setAdapter call sees an empty pager.
        gradedApps = AppRepository.getAppsByRank(this);
        // The offscreen limit equals the list size, so the pager keeps a fragment for every page
        // instead of destroying those far from the current one.
        pager.setOffscreenPageLimit(gradedApps.size());
        pagerAdapter.notifyDataSetChanged();
        int initialItem = getInitialItem();
        // ViewPager fires onPageSelected only when the item changes, so selecting index 0 on a
        // fresh pager triggers nothing and the first draw is done explicitly below.
        pager.setCurrentItem(initialItem);
        showPerformance(initialItem);
        rootView = (ViewGroup) findViewById(R.id.activity_app_performance);
        // Until the general info dialog has been acknowledged, the badge is just shown after 2 s.
        // Afterwards, with the info dialog on screen no grade offer is made; otherwise the grade
        // offer is armed when its flag is unset and at least 2 speed rows are stored. For example:
        // info flag set, grade flag unset, 3 rows gives showGradeDialog true and a badge after 2
        // s.
        MonsterBadgeController.getInstance().setReadyListener(new TapListener() {
            @Override
            public void onTap() {
                if (!Preferences.getInstance().getFlag("pref_monster_dialog_app_performance")) {
                    handler.postDelayed(showBadgeRunnable, 2000);
                } else {
                    if (monsterDialog != null && monsterDialog.isShown()) {
                        showGradeDialog = false;
                    } else {
                        if (!Preferences.getInstance().getFlag("pref_monster_dialog_grade_experience") && SpeedDatabase.getInstance().countRows() >= 2) {
                            showGradeDialog = true;
                            handler.postDelayed(showBadgeRunnable, 2000);
                        } else {
                            showGradeDialog = false;
                        }
                    }
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    // The listener removes itself on its first call, so the postponed transition
                    // is started once, at the first layout pass.
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startPostponedEnterTransition();
                    }
                }
            });
        }
    }


    /**
     * Scales come from the app's thresholds: download and upload maxima are the AWESOME minimums
     * divided by 1000, so a minDownload of 25000 gives 25.0. The ping range is POOR maxLatency
     * minus AWESOME maxLatency; 300 and 50 give a max of 250, with 50 passed as the awesome bound.
     */
    private void showPerformance(int position) {
        AppExperience appExperience = gradedApps.get(position).app;
        GradeThresholds thresholds = appExperience.requirements;
        float bestDownload = thresholds.getRequirement(PerformanceLevel.AWESOME).minDownload / 1000.0F;
        float bestUpload = thresholds.getRequirement(PerformanceLevel.AWESOME).minUpload / 1000.0F;
        float worstPing = thresholds.getRequirement(PerformanceLevel.POOR).maxLatency;
        float bestPing = thresholds.getRequirement(PerformanceLevel.AWESOME).maxLatency;

        final float maxPingValue = worstPing - bestPing;
        pingCircle.setMaxValue(maxPingValue);
        pingCircle.setMaxAwesomePingValue(bestPing);

        // Every circle is reset first, download and upload to 0 and ping to 10000, so a page with
        // no stored result does not show the previous page's values.
        downloadCircle.setValue(0);
        uploadCircle.setValue(0);
        pingCircle.setValue(10000.0F);

        GradeThresholds gradeThresholds = appExperience.requirements;

        // A null result yields null levels, which are still passed to colorFor and setPerformance.
        PerformanceLevel downloadPerformance = result == null ? null :
                gradeThresholds.rate(result.downloadSpeed, GradeMetrics.MetricKind.DOWNLOAD);
        int downloadColorTemp = PerformanceColors.INSTANCE.colorFor(downloadPerformance);

        PerformanceLevel uploadPerformance = result == null ? null :
                gradeThresholds.rate(result.uploadSpeed, GradeMetrics.MetricKind.UPLOAD);
        int uploadColorTemp = PerformanceColors.INSTANCE.colorFor(uploadPerformance);

        // A negative minLatency is graded POOR outright instead of being passed to rate.
        PerformanceLevel pingPerformance = result == null ? null : result.minLatency < 0 ? PerformanceLevel.POOR :
                gradeThresholds.rate(result.minLatency, GradeMetrics.MetricKind.LATENCY);
        int pingColorTemp = PerformanceColors.INSTANCE.colorFor(pingPerformance);


        // With no stored result, the circles keep the reset values above.
        if (result != null) {
            AppUtils.setSpeedOnCircle(Application.getAppContext(), downloadCircle, bestDownload, result.downloadSpeed);
        }
        // The same first-draw-versus-animate pattern is repeated for upload and ping below, each
        // with its own sentinel field and a 300 ms colour animation.
        if (downloadColor == -1) {
            downloadColor = downloadColorTemp;
            downloadCircle.setColor(downloadColorTemp);
        } else {
            downloadCircle.setColorChangeAnimationTime(300);
            downloadCircle.animateColor(downloadColorTemp);
        }
        downloadText.setPerformance(downloadPerformance);


        if (result != null) {
            AppUtils.setSpeedOnCircle(Application.getAppContext(), uploadCircle, bestUpload, result.uploadSpeed);
        }
        if (uploadColor == -1) {
            uploadColor = uploadColorTemp;
            uploadCircle.setColor(uploadColorTemp);
        } else {
            uploadCircle.setColorChangeAnimationTime(300);
            uploadCircle.animateColor(uploadColorTemp);
        }
        uploadText.setPerformance(uploadPerformance);


        if (result != null) {
            // The ping circle receives the raw latency, unlike download and upload, which are
            // scaled through AppUtils.setSpeedOnCircle against the best value.
            pingCircle.setPingValue(result.minLatency);
        }
        if (pingColor == -1) {
            pingColor = pingColorTemp;
            pingCircle.setColor(pingColorTemp);
        } else {
            pingCircle.setColorChangeAnimationTime(300);
            pingCircle.animateColor(pingColorTemp);
        }
        pingText.setPerformance(pingPerformance);

    }

    /**
     * Stopping cancels a pending delayed badge and dismisses a badge already showing, so neither
     * outlives the visible activity.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacks(showBadgeRunnable);
        }
        if (monsterManager != null && monsterManager.isBadgeVisible()) {
            monsterManager.dismiss();
        }
    }

    /**
     * finishAfterTransition runs only when the current page is the one the activity opened on, as
     * given by getInitialItem.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getInitialItem() == pager.getCurrentItem()) {
            ActivityCompat.finishAfterTransition(this);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar home button is routed through onBackPressed so it follows the same
            // initial-page check; onSupportNavigateUp instead finishes directly.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Nothing is shown here directly: the controller's ready listener is replaced, so the onCreate
     * decision logic no longer runs and the chosen dialog appears when the controller next invokes
     * the listener. The branch depends on showGradeDialog as last set.
     */
    @Override
    public final void onRefresh() {
        if (showGradeDialog) {
            AnalyticsTracker.INSTANCE.sendEvent("AppPerformanceActivity", "Clicked monster", "show grade experience dialog", -1);

            MonsterBadgeController.getInstance().setReadyListener(new TapListener() {
                @Override
                public void onTap() {
                    gradeDialog = MonsterDialog.getInstance();
                    // The "don't show again" checkbox comes from a freshly inflated extension view
                    // that is handed to the dialog at the end of this listener.
                    View extensionView = new DontShowAgainCheckboxHolder().inflatedView;
                    final CheckBox cbDontShow = (CheckBox) extensionView.findViewById(R.id.cbDontShowAgain);
                    // Joining turns the experience preference on, shows every registered
                    // fragment's experience layout, refreshes the pager, and then installs a
                    // further ready listener that explains grading.
                    gradeDialog.setPrimaryButton(getString(R.string.meteor_grading_programme_dialog_join), new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            Preferences.getInstance().setMeteoricExperienceOn(true);
                            gradeDialog.hide();
                            showGradeDialog = false;
                            if (!fragments.isEmpty()) {
                                for (AppPerformanceFragment appPerformanceFragment : fragments) {
                                    boolean meteoricExperienceOn = Preferences.getInstance().isMeteoricExperienceOn();
                                    if (appPerformanceFragment.experienceLayout != null) {
                                        appPerformanceFragment.experienceLayout.setVisibility(meteoricExperienceOn ? View.VISIBLE : View.GONE);
                                        appPerformanceFragment.experienceLayout.getRootView().invalidate();
                                    }
                                }
                                // The adapter refresh and cache drop run only when at least one
                                // fragment is registered, after the visibility loop.
                                pager.getAdapter().notifyDataSetChanged();
                                pager.destroyDrawingCache();
                            }
                            AnalyticsTracker.INSTANCE.sendEvent("AppPerformanceActivity", "Clicked monster", "show grade experience dialog", -1);
                            MonsterBadgeController.getInstance().setReadyListener(new TapListener() {
                                @Override
                                public void onTap() {
                                    gradeDialog = MonsterDialog.getInstance();
                                    gradeDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View view) {
                                            // Setting this flag makes the onCreate ready logic
                                            // stop arming the grade offer.
                                            Preferences.getInstance().setFlag("pref_monster_dialog_grade_experience");
                                            gradeDialog.hide();
                                        }
                                    });
                                    // The explanation is anchored to the grade button of the
                                    // fragment whose package matches selectedPackage; with no
                                    // match it falls back to a plain message, and with no
                                    // registered fragments nothing is shown.
                                    if (!fragments.isEmpty()) {
                                        Button gradeButton = null;
                                        for (AppPerformanceFragment appPerformanceFragment : fragments) {
                                            if (selectedPackage != null && selectedPackage.equals(appPerformanceFragment.app.packageName)) {
                                                gradeButton = appPerformanceFragment.gradeButton;
                                                break;
                                            }
                                        }
                                        if (gradeButton != null) {
                                            gradeButton.setTag(new TitleMessagePair(getString(R.string.grade_experience_grade_this_app), getString(R.string.grade_experience_dialog_explanation)));
                                            gradeDialog.showForView(gradeButton);
                                            // The early return keeps the plain-message fallback
                                            // from also running after the anchored dialog is
                                            // shown.
                                            return;
                                        }
                                        gradeDialog.showMessage(getString(R.string.grade_experience_grade_this_app), getString(R.string.grade_experience_dialog_explanation));
                                    }
                                }
                            });
                        }
                    });
                    gradeDialog.setSecondaryButton(getString(R.string.meteor_grading_programme_dialog_not_interested), new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // A checked box stores the flag, so the ready listener stops offering
                            // the grade dialog. Either way the experience preference is switched
                            // off first, so the layouts below are hidden from the new value.
                            Preferences.getInstance().setMeteoricExperienceOn(false);
                            // With the box unchecked, showGradeDialog stays as it is, and the
                            // fragments' experience layouts are refreshed from the preference that
                            // was just switched off.
                            if (cbDontShow.isChecked()) {
                                Preferences.getInstance().setFlag("pref_monster_dialog_grade_experience");
                                showGradeDialog = false;
                            } else if (!fragments.isEmpty()) {
                                boolean meteoricExperienceOn;
                                for (AppPerformanceFragment appPerformanceFragment : fragments) {
                                    meteoricExperienceOn = Preferences.getInstance().isMeteoricExperienceOn();
                                    if (appPerformanceFragment.experienceLayout != null) {
                                        appPerformanceFragment.experienceLayout.setVisibility(meteoricExperienceOn ? View.VISIBLE : View.GONE);
                                        appPerformanceFragment.experienceLayout.getRootView().invalidate();
                                    }
                                }
                                pager.getAdapter().notifyDataSetChanged();
                                pager.destroyDrawingCache();
                            }
                            gradeDialog.hide();
                        }
                    });
                    gradeDialog.showWithExtension(getString(R.string.grade_experience_dialog_title), getString(R.string.meteor_grading_programme_dialog_explanation), extensionView);
                }
            });
        } else {
            // The general info path: its "got it" button sets the app performance flag, which
            // moves the onCreate ready logic on to the grade checks.
            AnalyticsTracker.INSTANCE.sendEvent("AppPerformanceActivity", "Clicked monster", "show general info dialog", -1);

            MonsterBadgeController.getInstance().setReadyListener(new TapListener() {
                @Override
                public void onTap() {
                    monsterDialog = MonsterDialog.getInstance();
                    monsterDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Preferences.getInstance().setFlag("pref_monster_dialog_app_performance");
                            monsterDialog.hide();
                        }
                    });

                    monsterDialog.showMessage(getString(R.string.monster_dialog_appperformance_title), getString(R.string.monster_dialog_appperformance_message));
                }
            });
        }
    }


    /**
     * Finishes at once, without the page check or the transition used by onBackPressed.
     */
    @Override
    public final boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    /**
     * The shared controller is attached to this activity's root view on every resume, and
     * registering this activity as its refresh listener is what makes onRefresh reachable.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (rootView != null) {
            monsterManager = MonsterBadgeController.getInstance();
            monsterManager.attachTo(rootView);
            monsterManager.refreshListener = this;
        }
    }

    /**
     * Only AppPerformanceFragment instances are kept, each at most once.
     */
    @Override
    public final void onFragmentChanged(Fragment fragment) {
        if (fragment instanceof AppPerformanceFragment && !fragments.contains(fragment)) {
            fragments.add((AppPerformanceFragment) fragment);
        }
    }

    /**
     * A state adapter that builds each page from the stored result, the app at that rank and its
     * position; because of the offscreen limit set in onCreate, every page's fragment stays
     * created.
     */
    private final class PerformancePagerAdapter extends FragmentStatePagerAdapter {
        @Override
        public final Fragment getItem(int position) {
            return AppPerformanceFragment.newInstance(result, gradedApps.get(position).app, position);
        }

        public PerformancePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // Reports 0 while gradedApps is null, so the pager stays empty until onCreate loads
            // the list and calls notifyDataSetChanged.
            return gradedApps == null ? 0 : gradedApps.size();
        }
    }
}
