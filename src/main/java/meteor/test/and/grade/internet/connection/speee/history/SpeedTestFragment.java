/*
 * Runs a speed test and drives the on-screen show for it: circles, meteors and a progress bar for
 * ping, download and upload, then a results header and a horizontal list of apps rated against the
 * result. onCreateView wires the views, measures the card on its first layout and plays an intro
 * animation. startTest either shows a one-time data-usage dialog or clears the screen, then after
 * 800 ms starts the measurement and resets the views. State callbacks are forwarded to
 * onTestStateChanged on the UI thread, which advances the visuals phase by phase and starts or
 * stops the repeating speed poll. A completion callback runs onTestComplete, which stores the
 * result id that gates opening app details.
 */
package meteor.test.and.grade.internet.connection.speee.history;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.opensignal.datacollection.g_2;
import com.opensignal.datacollection.measurements.ac;
import com.opensignal.datacollection.measurements.ad;
import com.opensignal.datacollection.measurements.e.f;
import com.opensignal.datacollection.measurements.e.g;
import com.opensignal.datacollection.measurements.e.i;
import com.opensignal.datacollection.measurements.e.j;
import com.opensignal.datacollection.measurements.p;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.activities.AppChooserActivity;
import meteor.test.and.grade.internet.connection.speee.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speee.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speee.adapters.AppListAdapter;
import meteor.test.and.grade.internet.connection.speee.animation.PositionAnimator;
import meteor.test.and.grade.internet.connection.speee.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speee.callback.TapListener;
import meteor.test.and.grade.internet.connection.speee.callback.ResultListener;
import meteor.test.and.grade.internet.connection.speee.callback.RetryListener;
import meteor.test.and.grade.internet.connection.speee.customviews.Circle;
import meteor.test.and.grade.internet.connection.speee.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speee.customviews.Meteor;
import meteor.test.and.grade.internet.connection.speee.customviews.SmoothProgressBar;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speee.results.AppInfo;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppExperience;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.results.apps.GradeMetrics;
import meteor.test.and.grade.internet.connection.speee.results.apps.GradeThresholds;
import meteor.test.and.grade.internet.connection.speee.results.apps.PerformanceLevel;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterLegendDialog;
import meteor.test.and.grade.internet.connection.speee.monster.DontShowAgainCheckbox;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterBadgeController;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speee.monster.TitleMessagePair;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.DateFormatter;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;
import meteor.test.and.grade.internet.connection.speee.tracking.LayoutUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.PerformanceColors;

public final class SpeedTestFragment extends Fragment {

    /**
     * Id passed to onTestComplete's result callback. It is static, so it outlives this fragment
     * instance, and it starts at -1. App items open their detail screen only while it equals
     * SpeedDatabase's last id; otherwise a snackbar is shown.
     */
    static long lastResultId = -1;
    public Button startButton;
    private DisplayMetrics displayMetrics;
    private long testStartTime;
    /**
     * Bound to the looper of the thread that constructs the fragment. All delayed work here is
     * posted through it, and removeCallbacks on it stops progressRunnable and updateRunnable.
     */
    Handler handler = new Handler();
    CircularTextView pingLabel;
    CircularTextView downloadLabel;
    CircularTextView uploadLabel;
    Meteor pingMeteor;
    Meteor downloadMeteor;
    Meteor uploadMeteor;
    SmoothProgressBar progressBar;
    RelativeLayout closeCardLayout;
    AppListAdapter resultsAdapter;
    TextView connectionNameText;
    RelativeLayout headerLayout;
    MonsterDialog dialog;
    ValueAnimator pingAnimator;
    ObjectAnimator progressAnimator;
    /**
     * Card size, captured once in the first global-layout pass. Both stay 0 until then, so every
     * position computed from them before that pass is based on a zero-sized card.
     */
    int layoutWidth, layoutHeight;
    public RecyclerView resultsList;
    Button startAgainButton;
    RelativeLayout cardLayout;
    RelativeLayout resultHeaderLayout;
    Circle pingCircle, downloadCircle, uploadCircle;
    /**
     * Last integer value handled from pingAnimator. The update listener skips repeats, so each
     * step from 1 to 30 is processed once.
     */
    int lastProgressValue;
    /**
     * Latency limit of the POOR requirement, set in setupMaxValues; together with awesomePingValue
     * it sets the ping circle's scale.
     */
    private int poorPingValue;
    ResultListener hostCallback;
    /**
     * Replaced with a new instance on every runSpeedTest; onTestComplete passes it to
     * SpeedTestTask.
     */
    p speedTestExecutor;
    /**
     * Both are overwritten by every state callback. updateRunnable switches on testState, and
     * pingAnimator reads speedTestRunner.
     */
    g speedTestRunner;
    f.a_2 testState;
    private RetryListener retryListener;
    /**
     * True while the intro start button is shown. startTest slides the card up when it is true and
     * slides old results away otherwise. closeCard sets it back to true after 1000 ms.
     */
    boolean firstRun = true;
    private boolean isRtl;
    private View circleAnchorView;
    private Circle introPingCircle, introDownloadCircle, introUploadCircle;
    private Button addMoreButton;
    private float buttonRightMargin, marginBottom;
    private LinearLayout refreshLayout;
    private TextView headerText;
    private int awesomePingValue;
    /**
     * Set once the data-usage dialog has been shown, so this fragment instance shows it at most
     * once.
     */
    private boolean dataUsageDialogShown;
    /**
     * Full-scale values for the upload and download circles: the AWESOME minimum divided by 1000,
     * set in setupMaxValues.
     */
    private int awesomeUploadMax;
    private int awesomeDownloadMax;
    private GradeThresholds performanceEvaluator;
    private PerformanceLevel performanceLevel;
    /**
     * Starting color for circles, meteors and the bar at each reset. The update methods replace it
     * per reading with the rated color kept in currentColor.
     */
    int accentColor;
    private int currentColor;

    /**
     * Stores the page index in the arguments under the key "object".
     */
    public static SpeedTestFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("object", page);
        SpeedTestFragment fragment = new SpeedTestFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must implement FragmentListener; otherwise the cast throws ClassCastException.
        final View rootView = inflater.inflate(R.layout.fragment_speedtest, container, false);
        ((FragmentListener) getContext()).onFragmentChanged(this);

        // Must run before populateResults, which hands displayMetrics.widthPixels to the adapter.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        isRtl = LayoutUtils.isRtl(getContext());

        // Read by resetViews to offset the start-again and add-more buttons and to lift the
        // circles above the bottom edge.
        buttonRightMargin = getResources().getDimension(R.dimen.button_right_margin);
        marginBottom = getContext().getResources().getDimension(R.dimen.margin_bottom);

        startButton = (Button) rootView.findViewById(R.id.btStartTest);
        // The tag holds a title and message pair, the same kind of tag showAppsTip reads from
        // resultsList to fill the dialog.
        startButton.setTag(new TitleMessagePair(getString(R.string.monster_dialog_title_speedtest), getString(R.string.monster_dialog_message_speedtest)));

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startTest();
            }
        });

        circleAnchorView = rootView.findViewById(R.id.fakeViewToCalculatePositionToAnimateCircles);

        startAgainButton = (Button) rootView.findViewById(R.id.btStartTestAgain);
        // Hidden and inert until a test reaches JUST_COMPLETED or the card is closed.
        startAgainButton.setAlpha(0);
        startAgainButton.setEnabled(false);
        startAgainButton.setClickable(false);
        startAgainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startTest();
            }
        });

        resultsList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        headerText = (TextView) rootView.findViewById(R.id.tvHeader);
        connectionNameText = (TextView) rootView.findViewById(R.id.tvConnectionName);
        // Stays invisible until resetViews sets its alpha to 1 at test start.
        connectionNameText.setAlpha(0);
        addMoreButton = (Button) rootView.findViewById(R.id.btAddMore);
        addMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked add more text button",
                        "", -1);
                // Request code 0. The result comes back to onActivityResult, which rebuilds the
                // list.
                startActivityForResult(new Intent(getContext(), AppChooserActivity.class), 0);
            }
        });

        pingCircle = (Circle) rootView.findViewById(R.id.circlePing);
        downloadCircle = (Circle) rootView.findViewById(R.id.circleDownload);
        uploadCircle = (Circle) rootView.findViewById(R.id.circleUpload);

        pingLabel = (CircularTextView) rootView.findViewById(R.id.labelPing);
        downloadLabel = (CircularTextView) rootView.findViewById(R.id.labelDownload);
        uploadLabel = (CircularTextView) rootView.findViewById(R.id.labelUpload);

        introPingCircle = (Circle) rootView.findViewById(R.id.introCirclePing);
        introDownloadCircle = (Circle) rootView.findViewById(R.id.introCircleDownload);
        introUploadCircle = (Circle) rootView.findViewById(R.id.introCircleUpload);

        cardLayout = (RelativeLayout) rootView.findViewById(R.id.cardSpeedTest);

        closeCardLayout = (RelativeLayout) rootView.findViewById(R.id.rlButtonCloseCard);
        // Enabled by resetViews at test start and disabled again in closeCard.
        closeCardLayout.setEnabled(false);
        closeCardLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closeCard();
            }
        });

        resultHeaderLayout = (RelativeLayout) rootView.findViewById(R.id.layoutResultHeader);

        headerLayout = (RelativeLayout) rootView.findViewById(R.id.layoutHeader);
        refreshLayout = (LinearLayout) rootView.findViewById(R.id.layoutRefreshTest);

        pingMeteor = (Meteor) rootView.findViewById(R.id.pingMeteor);
        downloadMeteor = (Meteor) rootView.findViewById(R.id.downloadMeteor);
        uploadMeteor = (Meteor) rootView.findViewById(R.id.uploadMeteor);
        progressBar = (SmoothProgressBar) rootView.findViewById(R.id.pbSpeedTest);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Results scroll sideways, one app after another.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.scrollToPosition(0);

        resultsList.setLayoutManager(layoutManager);
        resultsList.setHasFixedSize(true);

        cardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the body runs only on the first layout. Otherwise every later
                // layout pass would park the card and lists off screen again.
                cardLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                layoutWidth = cardLayout.getWidth();
                layoutHeight = cardLayout.getHeight();

                // Parks the card one full height below its place, and the header and list one
                // width to the right, so later animations can slide them in.
                cardLayout.setY(layoutHeight);
                headerLayout.setX(layoutWidth);
                resultsList.setX(layoutWidth);
                int delay = 0;

                // Without the welcome flag the tabs stay locked 2000 ms longer: 3700 ms instead of
                // 1700 ms.
                if (!Preferences.getInstance().getFlag("pref_monster_dialog_welcome")) {
                    delay = 2000;
                }

                setTabsEnabled(false);

                startIntroAnimation();

                int animationDuration = 1700 + delay;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTabsEnabled(true);
                    }
                }, animationDuration);
            }
        });

        // Needs displayMetrics, which is filled above.
        populateResults();

        resultsList.setItemAnimator(new DefaultItemAnimator());
        // Both callbacks are optional. They stay null when the host lacks them, and every
        // use checks for null.
        if (getContext() instanceof ResultListener) {
            hostCallback = (ResultListener) getContext();
        }
        if (getContext() instanceof RetryListener) {
            retryListener = (RetryListener) getContext();
        }

        // Circles, meteors and the bar start in the POOR color until readings come in.
        accentColor = PerformanceColors.INSTANCE.poorColor;

        // Supplies both the rating thresholds for live readings and the circle scales in
        // setupMaxValues.
        performanceEvaluator = AppRepository.getRequirementSet(getContext());

        Preferences prefs = Preferences.getInstance();
        boolean swipeEnabled = prefs.isSwipeTabsEnabled();

        FragmentActivity hostActivity = getActivity();
        // Applies the saved swipe setting to the pager when hosted by MainActivity.
        if (hostActivity != null && hostActivity instanceof MainActivity) {
            ((MainActivity) hostActivity).updateSwipeEnabled(swipeEnabled);
        }

        return rootView;
    }

    /**
     * Rebuilds the adapter from scratch each time, which also resets both click listeners. Null
     * AppInfo entries and entries without an app are skipped. With fewer than 6 apps a plain
     * Object is appended, so 4 apps give 5 items, the last being that Object. With 6 or more apps
     * nothing is appended.
     */
    private void populateResults() {
        final List<Object> items = new ArrayList<>();
        for (AppInfo app : AppRepository.getAppsByRank(getContext())) {
            AppExperience experience = app != null ? app.app : null;
            if (experience != null) {
                items.add(experience);
            }
        }

        int itemsCount = items.size();
        if (itemsCount < 6) {
            items.add(new Object());
        }

        resultsAdapter = new AppListAdapter(items, getContext(), displayMetrics.widthPixels);
        resultsList.setAdapter(resultsAdapter);

        resultsAdapter.listener = new AppListAdapter.OnAppClickListener() {
            @Override
            public void onAppClick(View view, View titleView, int position) {

                long lastId = SpeedDatabase.getInstance().getLastId();
                // Details open only when the newest stored result is the one this process saved
                // last. A result stored elsewhere, or none yet (lastResultId still -1 and not
                // matching), shows the snackbar instead.
                if (lastResultId != lastId) {
                    Snackbar.make(resultsList, R.string.no_speed_test_results_in_history, Snackbar.LENGTH_LONG).show();
                } else {

                    Intent intent = new Intent(getContext(), AppPerformanceActivity.class);
                    intent.putExtra("extra_item_nr", position);

                    // Only logged for positions above 0 that hold an AppExperience. Position 0 and
                    // the placeholder Object are never logged.
                    if (position > 0 && position < items.size()) {
                        Object item = items.get(position);
                        if (item instanceof AppExperience) {
                            AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked to view performance",
                                    ((AppExperience) item).name, position);
                        }
                    }

                    // Transition names come from the position, so position 3 gives "Icon_3" and
                    // "Name_3"; the icon and title views are shared with the detail activity's
                    // entry animation. Older versions start the activity without options.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        view.setTransitionName("Icon_" + position);
                        titleView.setTransitionName("Name_" + position);
                        Pair<View, String> icon = Pair.create(view, view.getTransitionName());
                        Pair<View, String> name = Pair.create(titleView, titleView.getTransitionName());
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), icon, name);
                        startActivity(intent, options.toBundle());
                    } else {
                        startActivity(intent, null);
                    }
                }
            }
        };

        // Same chooser and request code as the add-more text button, so both return through
        // onActivityResult.
        resultsAdapter.addListener = new AppListAdapter.OnAddClickListener() {
            @Override
            public void onAddClick() {
                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked add more + button in list",
                        "", -1);
                startActivityForResult(new Intent(getContext(), AppChooserActivity.class), 0);
            }
        };

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked: any activity result rebuilds the list, and a result code of
        // 2 starts a test.
        populateResults();

        // Result code 2 starts a test immediately. Otherwise the refresh row is shown when the
        // code is 1 or the row is already visible, unless the adapter holds 1 item. While the
        // row shows, item clicks stay off until onTestComplete turns them back on.
        if (resultCode == 2) { // speedtest
            startTest();
        } else if (resultsAdapter.getItemCount() != 1 && (resultCode == 1 || refreshLayout.getVisibility() == View.VISIBLE)) { // refresh
            refreshLayout.setVisibility(View.VISIBLE);
            resultsAdapter.clickEnabled = false;
            resultsAdapter.notifyDataSetChanged();
        } else {
            resultsAdapter.clickEnabled = true;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Throws the three intro circles out by one screen width in different directions and animates
     * them back to the card center. It also centers the start button, using the card size measured
     * on first layout.
     */
    final void startIntroAnimation() {
        if (!AppUtils.isFragmentReady(this)) {
            return;
        }

        int screenWidth = AppUtils.getScreenWidth();
        // Positive translationY is downward. Ping starts top-right (+w, -w), download bottom-right
        // (+w, +w), upload bottom-left (-w, +w).
        setCirclePosition(introPingCircle, screenWidth, -screenWidth);
        setCirclePosition(introDownloadCircle, screenWidth, screenWidth);
        setCirclePosition(introUploadCircle, -screenWidth, screenWidth);

        // Integer centering. With a card 1080 wide and a button 400 wide, x = 540 - 200 = 340.
        startButton.setX((layoutWidth / 2) - (startButton.getWidth() / 2));
        startButton.setY((layoutHeight / 2) - (startButton.getHeight() / 2));

        // Ping and download begin together after 1000 ms; upload follows 200 ms later.
        animateCircleToCenter(introPingCircle, 1000);
        animateCircleToCenter(introDownloadCircle, 1000);
        animateCircleToCenter(introUploadCircle, 1200);
    }

    /**
     * Makes the circle visible and offsets it through translation only.
     */
    private static void setCirclePosition(final Circle circle, final float translationX, final float translationY) {
        circle.setAlpha(1);
        circle.setTranslationX(translationX);
        circle.setTranslationY(translationY);
    }

    private void animateCircleToCenter(Circle circle, int startDelay) {
        PositionAnimator animator = new PositionAnimator(getContext());
        // Older versions get the plain DecelerateInterpolator; newer ones load the platform's
        // decelerate_cubic resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            animator.interpolator = new DecelerateInterpolator();
        } else {
            animator.interpolator = AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic);
        }
        // Top-left corner that centers the circle in the card, with integer division. A 1080 by
        // 1600 card and a 200 px circle give (440, 700).
        int x = (layoutWidth / 2) - (circle.getWidth() / 2);
        int y = (layoutHeight / 2) - (circle.getHeight() / 2);
        animator.animateTo(circle, x, y, startDelay, 500);
    }

    @Override
    public void onResume() {
        // speedTestRunner is non-null only once a state callback has arrived. From then on, each
        // resume pushes the latest stored speed into the adapter.
        if (speedTestRunner != null) {
            resultsAdapter.setPerformance(SpeedDatabase.getInstance().getLastSpeed());
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Used only as the analytics label in runSpeedTest. Returns "" without a ConnectivityManager,
     * and "NONE" with no active network or when a NullPointerException occurs, such as
     * getContext() returning null after detach. Otherwise it returns NetworkInfo's type name, for
     * example "WIFI".
     */
    private String getConnectionType() {
        String name = "";
        try {
            ConnectivityManager connManager = (ConnectivityManager)
                    getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                return "";
            }
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return "NONE";
            }
            name = networkInfo.getTypeName();
        } catch (NullPointerException npe) {
            ErrorLogger.report(npe);
            return "NONE";
        }

        return name;
    }

    private void setActionBarTitle(String title) {
        // Throws ClassCastException when the host is not an AppCompatActivity. A missing action
        // bar is tolerated.
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(title);
        }
    }

    /**
     * Prefix put before the display name of a result. Only Wi-Fi gets the connection_wifi text
     * plus ": "; every other type gets "". getString throws IllegalStateException when the
     * fragment is detached, which is logged and turned into "".
     */
    private String getConnectionLabel(int connectionType) {
        if (connectionType != ConnectivityManager.TYPE_WIFI) {
            return "";
        }
        try {
            return getString(R.string.connection_wifi) + ": ";
        } catch (IllegalStateException e) {
            ErrorLogger.log(e);
            return "";
        }
    }

    /**
     * Uses the view's ViewPropertyAnimator. A later alpha animation on the same view takes over
     * from the earlier one, and the start delay is set on every call, so none is carried over.
     */
    private static void fadeView(View view, float targetAlpha, int duration, int startDelay) {
        view.animate()
                .alpha(targetAlpha)
                .setDuration(duration)
                .setStartDelay(startDelay)
                .start();
    }

    /**
     * Clears any pending copy first, so calls from the download and upload phases leave exactly
     * one run pending, 50 ms later.
     */
    final void startProgressAnimation() {
        if (!AppUtils.isFragmentReady(this)) {
            return;
        }

        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 50);
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // With a single end value, ObjectAnimator starts from the bar's current progress.
            // Callers reset progress to 0 first, so the bar fills from 0 to 1000 over 10 s at a
            // constant rate.
            progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 1000);
            progressAnimator.setDuration(10000);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.start();
        }
    };

    // region update UI threads

    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            switch (testState) {
                case DL_RUNNING:
                    updateDownloadProgress();
                    break;
                case UL_RUNNING:
                    updateUploadProgress();
                    break;
                default:
                    break;
            }

            handler.postDelayed(updateRunnable, 1034);
        }
    };

    /**
     * Reads the download value into speedInKbps and draws it on the download circle against
     * awesomeDownloadMax. Then it rates it and tints the circle, label, meteor and bar with the
     * rating color. Called by updateRunnable while the download runs, and once more at
     * UL_PREPARING to show the final value.
     */
    final void updateDownloadProgress() {
        if (!AppUtils.isFragmentReady(this)) {
            return;
        }

        if (!speedTestRunner.g()) {
            speedTestRunner.h();
            new StringBuilder("speed: ").append(speedTestRunner.b());
        }

        try {
            long speedInKbps = speedTestRunner.b();

            // Negative readings are shown as 0.
            if (speedInKbps < 0) {
                speedInKbps = 0;
            }

            AppUtils.setSpeedOnCircle(Application.getAppContext(), downloadCircle, awesomeDownloadMax, speedInKbps);

            performanceLevel = performanceEvaluator.rate(speedInKbps, GradeMetrics.MetricKind.DOWNLOAD);
            currentColor = PerformanceColors.INSTANCE.colorFor(performanceLevel);

            downloadCircle.animateColorWithDuration(currentColor, 100);
            downloadLabel.setPerformance(performanceEvaluator.rate(speedInKbps, GradeMetrics.MetricKind.DOWNLOAD));
            downloadMeteor.animateColor(currentColor);

            progressBar.setColorChangeAnimationDuration(900);
            progressBar.animateColor(currentColor);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Upload counterpart of updateDownloadProgress, scaled by awesomeUploadMax. It catches only
     * missing resources and null pointers. It is called by updateRunnable during UL_RUNNING and
     * once more at JUST_COMPLETED.
     */
    final void updateUploadProgress() {
        if (!AppUtils.isFragmentReady(this)) {
            return;
        }

        if (!speedTestRunner.i()) {
            speedTestRunner.j();
        }

        long speedInKbps;
        try {
            speedInKbps = speedTestRunner.c();

            if (speedInKbps < 0) {
                speedInKbps = 0;
            }

            AppUtils.setSpeedOnCircle(Application.getAppContext(), uploadCircle, awesomeUploadMax, speedInKbps);

            performanceLevel = performanceEvaluator.rate(speedInKbps, GradeMetrics.MetricKind.UPLOAD);
            currentColor = PerformanceColors.INSTANCE.colorFor(performanceLevel);
            uploadCircle.animateColorWithDuration(currentColor, 100);

            uploadLabel.setPerformance(performanceEvaluator.rate(speedInKbps, GradeMetrics.MetricKind.UPLOAD));
            uploadMeteor.animateColor(currentColor);

            progressBar.setColorChangeAnimationDuration(900);
            progressBar.animateColor(currentColor);
        } catch (Resources.NotFoundException nfe) {
            ErrorLogger.log(nfe);
            return;
        } catch (NullPointerException npe) {
            ErrorLogger.log(npe);
            return;
        }
    }

    /**
     * Shows one latency value on the ping circle and tints the ping views and the bar with its
     * rating. The value can be -1, from an estimate with no data or a negative reading, and is
     * passed through unchanged. The 30 ms color times keep up with pingAnimator's roughly 97 ms
     * steps.
     */
    private void updatePingProgress(int latency) {
        if (!AppUtils.isFragmentReady(this)) {
            return;
        }

        try {
            pingCircle.animateValue(latency);
            pingCircle.setColorChangeAnimationTime(30);
            performanceLevel = performanceEvaluator.rate(latency, GradeMetrics.MetricKind.LATENCY);
            currentColor = PerformanceColors.INSTANCE.colorFor(performanceLevel);
            pingCircle.animateColor(currentColor);
            pingLabel.setPerformance(performanceEvaluator.rate(latency, GradeMetrics.MetricKind.LATENCY));
            pingMeteor.setColorAnimationTime(30);
            pingMeteor.animateColor(currentColor);

            progressBar.setColorChangeAnimationDuration(30);
            // During the ping phase the bar is indeterminate, so the tint goes on the
            // indeterminate drawable instead of through setColor.
            progressBar.getIndeterminateDrawable().setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);

        } catch (Resources.NotFoundException nfe) {
            ErrorLogger.log(nfe);
            return;
        } catch (NullPointerException npe) {
            ErrorLogger.log(npe);
            return;
        }
    }
    // endregion

    public void startTest() {

        // The data-usage dialog replaces the test when all of these hold: it has not been shown by
        // this instance, the user has not opted out, at least 5 tests ran in the last hour, and a
        // connection exists. The method then returns without testing, so the next tap starts the
        // test because dataUsageDialogShown is now true.
        if (!dataUsageDialogShown && !Preferences.getInstance().getFlag("pref_monster_dialog_data_usage")
                && SpeedDatabase.getInstance().getSpeedsSince(DateFormatter.TimeRange.HOUR).size() >= 5
                && AppUtils.isConnected(getContext())) {

            dataUsageDialogShown = true;
            dialog = MonsterDialog.getInstance();

            final DontShowAgainCheckbox checkbox = new DontShowAgainCheckbox();
            // Both buttons below read this checkbox and store the opt-out flag only when it is
            // ticked.
            final CheckBox box = (CheckBox) checkbox.inflatedView.findViewById(R.id.cbDontShowAgain);

            View.OnClickListener secondaryOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Monster dialog data usage",
                            "Check usage", -1);
                    if (box.isChecked()) {
                        Preferences.getInstance().setFlag("pref_monster_dialog_data_usage");
                    }

                    // The dialog is hidden before the data-usage settings screen opens.
                    dialog.hide();
                    AppUtils.openDataUsageSettings(getContext());
                }
            };
            View.OnClickListener primaryOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Monster dialog data usage",
                            "Got it", -1);
                    if (box.isChecked()) {
                        Preferences.getInstance().setFlag("pref_monster_dialog_data_usage");
                    }

                    dialog.hide();
                }
            };


            dialog.setPrimaryButton(getResources().getString(R.string.got_it), primaryOnClickListener);
            dialog.setSecondaryButton(getString(R.string.data_usage_button_secondary), secondaryOnClickListener);

            dialog.showWithExtension(getString(R.string.data_usage_title),
                    getString(R.string.data_usage_explanation),
                    checkbox.inflatedView);
            return;
        }

        final MonsterBadgeController badgeController = MonsterBadgeController.getInstance();
        // getInstance may return null here; the badge leaves 300 ms after the tap.
        if (badgeController != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    badgeController.slideAway();
                }
            }, 300);
        }

        // Locks the tabs, pager and drawer and keeps the screen on for the whole test.
        // JUST_COMPLETED releases both; closeCard re-enables the tabs.
        setTabsEnabled(false);
        setKeepScreenOn(true);

        startAgainButton.setEnabled(false);
        startAgainButton.setClickable(false);

        // First run: hide the intro button and circles and slide the card from one card height
        // below up to its place over 800 ms.
        if (firstRun) {
            firstRun = false;
            startButton.setVisibility(View.GONE);

            introPingCircle.setAlpha(0);
            introDownloadCircle.setAlpha(0);
            introUploadCircle.setAlpha(0);

            cardLayout.setVisibility(View.VISIBLE);
            cardLayout.animate()
                    .translationY(0)
                    .setDuration(800)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    })
                    .start();
        } else {
            // Later runs: send the old circles, list and refresh row off to the right, move the
            // header texts and buttons aside while fading them, and dim the list to 0.2.
            PositionAnimator animator = new PositionAnimator(getContext());
            AccelerateDecelerateInterpolator accelerateInterp = new AccelerateDecelerateInterpolator();
            DecelerateInterpolator decelerateInterp = new DecelerateInterpolator();

            // This is the card's measured width, not the display width.
            int screenWidth = layoutWidth;

            animator.animateToWith(pingCircle, screenWidth, pingCircle.getY(), 20, 100, null, accelerateInterp);
            animator.animateToWith(uploadCircle, screenWidth + uploadCircle.getX(), uploadCircle.getY(), 120, 200, null, accelerateInterp);
            animator.animateToWith(downloadCircle, screenWidth - 10, downloadCircle.getY(), 220, 300, null, decelerateInterp);

            animator.animateToWith(resultsList, screenWidth + resultsList.getX(), resultsList.getY(), 20, 500, null, accelerateInterp);
            animator.animateToWith(refreshLayout, screenWidth + refreshLayout.getX(), refreshLayout.getY(), 20, 500, null, accelerateInterp);

            animator.animateToWith(headerText, 150, headerText.getY(), 20, 360, null, decelerateInterp);
            animator.animateToWith(addMoreButton, layoutWidth - (addMoreButton.getWidth() / 2), addMoreButton.getY(), 20, 360, null, decelerateInterp);
            animator.animateToWith(connectionNameText, 150, connectionNameText.getY(), 20, 360, null, decelerateInterp);
            animator.animateToWith(startAgainButton, layoutWidth - (startAgainButton.getWidth() / 2), startAgainButton.getY(), 20, 360, null, decelerateInterp);

            fadeView(headerText, 0, 360, 20);
            fadeView(addMoreButton, 0, 360, 20);
            fadeView(headerLayout, 0, 360, 20);
            fadeView(connectionNameText, 0, 360, 20);
            fadeView(startAgainButton, 0, 360, 20);

            fadeView(resultsList, 0.2f, 500, 20);
        }

        // Delay equal to the 800 ms card slide. The four steps run back to back in one UI task:
        // start the measurement, size the circle scales, reset every view, then reveal the ping
        // set and start pingAnimator.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runSpeedTest();
                setupMaxValues();
                resetViews();
                startPingAnimation();
            }
        }, 800);
    }

    /**
     * Lowers the circle into the result row, keeping its x, over 600 ms. The target is the header
     * height plus half the anchor height, minus the anchor's y and a quarter of the circle height,
     * but never above the header's bottom. For example header 200, anchor 100 tall at y 300,
     * circle 160: 200 + 50 - 300 - 40 = -90, raised to 200.
     */
    final void moveCircleToResult(Circle circle, int startDelay) {
        PositionAnimator animator = new PositionAnimator(getContext());
        float targetY = resultHeaderLayout.getHeight() + circleAnchorView.getHeight() / 2.0F
                - circleAnchorView.getY() - circle.getHeight() / 4.0F;
        float y = targetY < resultHeaderLayout.getHeight() ? resultHeaderLayout.getHeight() : targetY;
        animator.animateTo(circle, circle.getX(), y, startDelay, 600);
    }

    /**
     * Hides the circle at value 0, centered across the card and sitting above its label at the
     * bottom. With a 1200 card, 200 circle, 60 label and margin 40, y = 1200 - 200 - 60 - 60 =
     * 880. The label is hidden, centered and set to POOR.
     */
    private void resetCircle(Circle circle, CircularTextView label) {
        circle.setValue(0.0F);
        circle.setAlpha(0.0F);
        circle.setX(layoutWidth / 2 - circle.getWidth() / 2);
        circle.setY(layoutHeight - circle.getHeight() - label.getHeight() - marginBottom * 1.5F);
        circle.setColor(accentColor);
        label.setAlpha(0.0F);
        label.setX(layoutWidth / 2 - label.getWidth() / 2);
        label.setPerformance(PerformanceLevel.POOR);
    }

    /**
     * Stopping before starting restarts the meteor's animation from the beginning. Value 1 equals
     * the maximum of 1 set in setupMaxValues.
     */
    private void resetMeteor(Meteor meteor) {
        meteor.setAlpha(0.0F);
        meteor.setColor(accentColor);
        meteor.setGradientColor(accentColor);
        meteor.setValue(1);
        meteor.stopAnimation();
        meteor.startAnimation();
    }

    /**
     * Returns every view to its pre-test state. Called from startTest's delayed step and from
     * closeCard; returns early when the fragment is not ready.
     */
    final void resetViews() {
        if (!AppUtils.isFragmentReady(this)) {
            return;
        }
        setActionBarTitle(getString(R.string.app_name));
        resetCircle(pingCircle, pingLabel);
        resetCircle(downloadCircle, downloadLabel);
        resetCircle(uploadCircle, uploadLabel);
        resetMeteor(pingMeteor);
        // Parks each meteor where its phase animation starts: ping at the right edge a third of
        // the way down, download above the top at -300, upload flush with the bottom edge.
        pingMeteor.setX(layoutWidth);
        pingMeteor.setY(layoutHeight / 3);
        resetMeteor(downloadMeteor);
        downloadMeteor.setY(-300.0F);
        resetMeteor(uploadMeteor);
        uploadMeteor.setY(layoutHeight - uploadMeteor.getHeight());
        progressBar.setProgress(0);
        progressBar.setAlpha(0.0F);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setColor(accentColor);
        resultHeaderLayout.setAlpha(0.0F);
        int margin = AppUtils.dpToPx(getContext(), 20);
        // In RTL the text is right-aligned inside the result header with a 20 dp margin. Header
        // 1000 px, text 300 px and margin 50 px give x = 650; LTR uses x = 50.
        int connectionNameX = isRtl ? resultHeaderLayout.getWidth() - connectionNameText.getWidth() - margin : margin;
        connectionNameText.setX(connectionNameX);
        connectionNameText.setAlpha(1.0F);
        float buttonOffset;
        // Left-to-right shifts the buttons left by button_right_margin, and right-to-left shifts
        // them right by the same amount.
        if (isRtl) {
            buttonOffset = buttonRightMargin;
        } else {
            buttonOffset = -buttonRightMargin;
        }
        startAgainButton.setTranslationX(buttonOffset);
        startAgainButton.setAlpha(1.0F);
        startAgainButton.setEnabled(false);
        startAgainButton.setClickable(false);
        closeCardLayout.setAlpha(1.0F);
        closeCardLayout.setEnabled(true);
        // The header and list wait off to the right, hidden, until JUST_COMPLETED brings them in;
        // the refresh row is hidden and its offset cleared.
        headerLayout.setAlpha(0.0F);
        headerLayout.setX(layoutWidth);
        resultsList.setAlpha(0.0F);
        resultsList.setX(layoutWidth);
        refreshLayout.setVisibility(View.GONE);
        refreshLayout.setTranslationX(0.0F);
        int headerX = isRtl ? resultHeaderLayout.getWidth() - headerText.getWidth() - margin : margin;
        headerText.setX(headerX);
        headerText.setAlpha(1.0F);
        addMoreButton.setTranslationX(buttonOffset);
        addMoreButton.setAlpha(1.0F);
    }

    /**
     * Shows nothing by itself. It registers a tap listener on the badge, and the dialog anchored
     * to the start button opens only when that listener fires. With hideSkipButton false a skip
     * button is added, which sets the flag and turns off all tips.
     */
    public void showRunSpeedtestTip(final boolean hideSkipButton) {
        if (!AppUtils.isFragmentReady(this)) {
            return;
        }
        MonsterBadgeController.getInstance().setReadyListener(new TapListener() {
            @Override
            public void onTap() {
                dialog = MonsterDialog.getInstance();
                dialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.hide();
                        Preferences.getInstance().setFlag("pref_monster_dialog_run_speedtest");
                    }
                });
                if (!hideSkipButton) {
                    dialog.setSecondaryButton(getString(R.string.skip), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Preferences.getInstance().setFlag("pref_monster_dialog_run_speedtest");
                            Preferences.getInstance().disableTips();
                            AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                                    "Monster auto tips turned off", "Start test dialog", -1);
                            dialog.hide();
                        }
                    });
                }
                dialog.showForView(startButton);
            }
        });
    }

    /**
     * Like showRunSpeedtestTip, the dialog opens on a badge tap. It anchors to the results list
     * only while the list is fully opaque, and adds the legend as an extension. Any failed check
     * returns quietly, leaving the apps flag unset so the tip can be offered again.
     */
    public void showAppsTip() {
        if (!AppUtils.isFragmentReady(this)) {
            return;
        }
        MonsterBadgeController.getInstance().setReadyListener(new TapListener() {
            @Override
            public void onTap() {
                dialog = MonsterDialog.getInstance();
                dialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.hide();
                        Preferences.getInstance().setFlag("pref_monster_dialog_apps");
                        // Acknowledging the apps tip also turns tips off if they were still on.
                        if (Preferences.getInstance().shouldShowTips()) {
                            Preferences.getInstance().disableTips();
                        }
                    }
                });
                if (resultsList != null && resultsList.getAlpha() == 1.0F) {
                    resultsList.setTag(new TitleMessagePair(getString(R.string.monster_dialog_app_performance_title),
                            getString(R.string.monster_dialog_app_performance_message)));
                    MonsterDialog monsterDialog = dialog;
                    View target = resultsList;
                    View[] extensions = {new MonsterLegendDialog().legendView};
                    if (!monsterDialog.host.ready) {
                        return;
                    }
                    if (target != null) {
                        if (Preferences.getInstance().isMonsterEnabled()) {
                            if (monsterDialog.arrowView == null) {
                                return;
                            }
                            // Clears old extensions before adding the legend, so repeated taps do
                            // not stack legends.
                            monsterDialog.clearExtensions();
                            monsterDialog.extensionLayout = (LinearLayout) monsterDialog.dialogView.findViewById(R.id.layoutExtension);
                            // Runs once, for index 0, adding the single legend view when it
                            // exists.
                            for (int index = 0; index <= 0; index++) {
                                if (extensions[0] != null) {
                                    monsterDialog.extensionViews.add(extensions[0]);
                                    monsterDialog.extensionLayout.addView(extensions[0]);
                                }
                            }
                            Object tag = target.getTag();
                            // The tag set just above normally passes; the instanceof check also
                            // rejects null.
                            if (tag == null || !(tag instanceof TitleMessagePair)) {
                                return;
                            }
                            monsterDialog.arrowView.setVisibility(View.VISIBLE);
                            monsterDialog.anchorView = target;
                            TitleMessagePair pair = (TitleMessagePair) tag;
                            monsterDialog.title = pair.title;
                            monsterDialog.message = pair.message;
                            monsterDialog.layoutAndShow();
                        }
                    }
                }
            }
        });
    }

    /**
     * FLAG_KEEP_SCREEN_ON is set on the host window. A detached fragment or a missing window does
     * nothing.
     */
    private void setKeepScreenOn(boolean keepOn) {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                if (keepOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public void showMonsterTip() {
        if (!AppUtils.isFragmentReady(this)) {
            // Retry once the fragment is ready
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTipForCurrentState();
                }
            }, 1000);
            return;
        }
        showTipForCurrentState();
    }

    /**
     * Picks a tip by what is on screen. With the start button visible or the list fully opaque, an
     * unseen tip is shown as a dialog when tips are on, otherwise as a badge. A tip already
     * acknowledged shows nothing. In any other state, such as mid-test, it only resets the
     * dialog's primary button to a plain hide.
     */
    final void showTipForCurrentState() {
        if (startButton.getVisibility() == View.VISIBLE) {
            if (!Preferences.getInstance().getFlag("pref_monster_dialog_run_speedtest")) {
                if (Preferences.getInstance().shouldShowTips()) {
                    showRunSpeedtestTip(false);
                    return;
                }
                MonsterBadgeController.getInstance().showBadge();
                return;
            }
        } else if (resultsList != null && resultsList.getAlpha() == 1.0F) {
            if (!Preferences.getInstance().getFlag("pref_monster_dialog_apps")) {
                if (Preferences.getInstance().shouldShowTips()) {
                    showAppsTip();
                    return;
                }
                MonsterBadgeController.getInstance().showBadge();
                return;
            }
        } else {
            MonsterDialog.getInstance().setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MonsterDialog.getInstance().hide();
                }
            });
        }
    }

    /**
     * Quick 100 ms fade to 0 with no delay.
     */
    private static void fadeOutView(View view) {
        fadeView(view, 0.0F, 100, 0);
    }

    /**
     * Locks or unlocks navigation in MainActivity: tab clicks and text color, pager swiping,
     * drawer icon and drawer lock. Any other host is left alone.
     */
    private void setTabsEnabled(boolean enabled) {
        FragmentActivity hostActivity = getActivity();
        if (hostActivity != null && hostActivity instanceof MainActivity) {
            MainActivity activity = (MainActivity) hostActivity;
            if (activity.tabLayout != null) {
                TabLayout tabLayout = activity.tabLayout;
                int index = 0;
                // The tab views live in the TabLayout's first child, which is cast to
                // LinearLayout.
                LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
                if (tabStrip != null) {
                    tabStrip.setEnabled(enabled);
                    for (; index < tabStrip.getChildCount(); index++) {
                        View tab = tabStrip.getChildAt(index);
                        if (tab != null) {
                            tab.setClickable(enabled);
                            if (enabled) {
                                // Enabled tabs use gray and white text; during a test, unselected
                                // tabs take the disabled color.
                                activity.tabLayout.setTabTextColors(ContextCompat.getColor(activity, R.color.gray),
                                        ContextCompat.getColor(activity, R.color.white));
                            } else {
                                activity.tabLayout.setTabTextColors(ContextCompat.getColor(activity,
                                        R.color.disabled_component_during_speedtest),
                                        ContextCompat.getColor(activity, R.color.white));
                            }
                        }
                    }
                }
            }
            // When the user has turned swiping off, it stays off; otherwise it follows enabled.
            if (Preferences.getInstance().isSwipeTabsEnabled()) {
                activity.updateSwipeEnabled(enabled);
            }
        }
        FragmentActivity menuHost = getActivity();
        if (menuHost != null && menuHost instanceof MainActivity) {
            MainActivity activity = (MainActivity) menuHost;
            // True exactly when drawerEnabled differs from enabled, so the icon is swapped only on
            // a real change: white when enabled.
            if (activity.drawerLayout != null && (!activity.drawerEnabled || !enabled) && (activity.drawerEnabled || enabled)) {
                activity.drawerEnabled = enabled;
                activity.drawerToggle.setHomeAsUpIndicator(activity.drawerEnabled ? R.drawable.ic_menu_white_36dp
                        : R.drawable.ic_menu_light_blue_36dp);
            }
            // The drawer lock follows enabled only when the swipe-menu preference is on.
            if (Preferences.getInstance().isSwipeMenuEnabled()) {
                activity.setDrawerUnlocked(enabled);
            }
        }
    }

    /**
     * Abandons the current result card. It stops the bar, polling and progress animation, resets
     * the views, and slides the card down by its height over 400 ms. It then replays the intro,
     * and after 1000 ms restores the start button, tabs and badge.
     */
    private void closeCard() {
        f.c();
        fadeOutView(uploadMeteor);
        progressBar.setAlpha(0.0F);
        // Without this, updateRunnable would keep reposting itself every 1034 ms.
        handler.removeCallbacks(updateRunnable);
        if (progressAnimator != null && progressAnimator.isRunning()) {
            // end() jumps the animator to its final value, whereas the state handlers use
            // cancel().
            progressAnimator.end();
        }
        resetViews();
        startAgainButton.setEnabled(true);
        startAgainButton.setClickable(true);
        cardLayout.animate().translationY(layoutHeight).setDuration(400).start();
        startIntroAnimation();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Setting firstRun back to true makes the next startTest take the slide-in path
                // again.
                firstRun = true;
                startButton.setVisibility(View.VISIBLE);
                setTabsEnabled(true);
                MonsterBadgeController badgeController = MonsterBadgeController.getInstance();
                if (badgeController != null) {
                    badgeController.reveal();
                }
            }
        }, 1000);
        closeCardLayout.setAlpha(0.0F);
        closeCardLayout.setEnabled(false);
        setActionBarTitle(getString(R.string.app_name));
    }

    /**
     * Runs on the UI thread, posted by the callback registered in runSpeedTest. It stores the
     * runner and state that updateRunnable and pingAnimator read, then moves the visuals to the
     * reported phase. Where currentState.c() is true, the phase's meteor fades out and the phase's
     * normal transition is skipped.
     */
    private void onTestStateChanged(g runner, f.a_2 currentState) {
        speedTestRunner = runner;
        testState = currentState;

        switch (currentState) {
            case NOT_STARTED:
                return;
            case PRE_TEST_RUNNING:
                return;
            case PING_RUNNING:
                if (currentState.c()) {
                    fadeOutView(pingMeteor);
                }
                return;
            case DL_PREPARING:
                // Pushes the last ping reading before moving on to download.
                updatePingProgress(speedTestRunner.d());

                if (currentState.c()) {
                    fadeOutView(downloadMeteor);
                    return;
                }

                if (!currentState.c()) {
                    if (!AppUtils.isFragmentReady(this)) {
                        return;
                    }

                    // Hands animation from the ping meteor to the download meteor and stops the
                    // ping and progress animators.
                    pingMeteor.stopAnimation();
                    downloadMeteor.startAnimation();

                    if (pingAnimator != null && pingAnimator.isRunning()) {
                        pingAnimator.cancel();
                    }
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        progressAnimator.cancel();
                    }

                    // Slides the ping circle and label to four fifths of the card width. A card
                    // 1000 wide and a circle 200 wide give x = 1000 - 200 - 100 = 700.
                    pingCircle.animate().x(layoutWidth - (layoutWidth / 5) - (pingCircle.getWidth() / 2)).setDuration(500).start();
                    pingLabel.animate().x(layoutWidth - (layoutWidth / 5) - (pingLabel.getWidth() / 2)).setDuration(500).start();

                    setActionBarTitle(getString(R.string.testing_download));

                    // Starts the repeating speed poll, which then runs until JUST_COMPLETED or
                    // closeCard.
                    handler.post(updateRunnable);

                    fadeOutView(pingMeteor);

                    fadeView(downloadMeteor, 1, 300, 0);
                    downloadMeteor.animate().translationY(-50).setDuration(900).setInterpolator(new DecelerateInterpolator()).start();

                    fadeView(downloadCircle, 1, 300, 0);
                    fadeView(downloadLabel, 1, 300, 0);

                    // Switches the bar from the indeterminate ping look to a determinate fill from
                    // 0.
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);
                    progressBar.setColor(accentColor);

                    startProgressAnimation();
                }
                return;
            case DL_STARTED:
                updatePingProgress(speedTestRunner.d());
                return;
            case DL_RUNNING:
                if (currentState.c()) {
                    fadeOutView(downloadMeteor);
                }
                return;
            case UL_PREPARING:
                // Shows the final download reading. When c() is true, the upload_failed toast is
                // shown too.
                updateDownloadProgress();

                if (currentState.c()) {
                    Toast.makeText(getContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    fadeOutView(uploadMeteor);
                }
                return;
            case UL_STARTED:
                if (currentState.c()) {
                    fadeOutView(uploadMeteor);
                } else {

                    if (!AppUtils.isFragmentReady(this)) {
                        return;
                    }

                    downloadMeteor.stopAnimation();
                    uploadMeteor.startAnimation();

                    setActionBarTitle(getString(R.string.testing_upload));

                    fadeOutView(downloadMeteor);

                    fadeView(uploadMeteor, 1, 300, 0);
                    uploadMeteor.animate().translationY(0).setDuration(900).setInterpolator(new DecelerateInterpolator()).start();

                    // The download circle moves to one fifth of the width: 1000 / 5 - 100 = 100
                    // for a 200 px circle, opposite the ping circle.
                    downloadCircle.animate().x((layoutWidth / 5) - (downloadCircle.getWidth() / 2)).setDuration(500).start();
                    downloadLabel.animate().x((layoutWidth / 5) - (downloadLabel.getWidth() / 2)).setDuration(500).start();

                    fadeView(uploadCircle, 1, 300, 0);
                    fadeView(uploadLabel, 1, 300, 0);

                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        progressAnimator.cancel();
                    }

                    progressBar.setColor(accentColor);
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);

                    startProgressAnimation();
                }
                return;
            case UL_RUNNING:
                // No action here; updateRunnable polls the upload speed during this phase.
                return;
            case JUST_COMPLETED:
                // Takes the final upload reading, then stops polling.
                updateUploadProgress();
                handler.removeCallbacks(updateRunnable);

                // Not ready: only navigation and the screen timeout are restored; the results
                // layout is skipped.
                if (!AppUtils.isFragmentReady(this)) {
                    setTabsEnabled(true);
                    setKeepScreenOn(false);
                    return;
                }
                setActionBarTitle(getString(R.string.speed_test_results));

                fadeOutView(uploadMeteor);
                progressBar.setAlpha(0f);

                startAgainButton.setEnabled(true);
                startAgainButton.setClickable(true);

                if (progressAnimator != null && progressAnimator.isRunning()) {
                    progressAnimator.end();
                }

                pingMeteor.stopAnimation();
                downloadMeteor.stopAnimation();
                uploadMeteor.stopAnimation();
                progressBar.setVisibility(View.GONE);

                // Circles drop into the result row one after another: ping first, then upload
                // after 200 ms, then download after 400 ms.
                moveCircleToResult(pingCircle, 0);
                moveCircleToResult(uploadCircle, 200);
                moveCircleToResult(downloadCircle, 400);

                resultHeaderLayout.animate().alpha(1).setDuration(600).setStartDelay(300).start();

                // The header jumps from its parked x to 0 and then fades in.
                headerLayout.setX(0);

                headerLayout.animate().alpha(1).setDuration(600).setStartDelay(300).start();

                // Animating translationX to 0 brings the list from its off-screen offset back to
                // its layout position, after the circles have started moving.
                resultsList.animate().alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .translationX(0).setDuration(750).setStartDelay(700).start();

                fadeView(pingLabel, 0, 50, 0);
                fadeView(downloadLabel, 0, 50, 0);
                fadeView(uploadLabel, 0, 50, 0);

                setTabsEnabled(true);

                final MonsterBadgeController badgeController = MonsterBadgeController.getInstance();
                if (badgeController != null) {
                    badgeController.reveal();
                }

                setKeepScreenOn(false);
                return;
            default:
                break;
        }
    }

    /**
     * Skipped while the fragment is not ready, so lastResultId keeps its old value. SpeedTestTask
     * receives the current executor. Its callback stores the id, re-enables item clicks and pushes
     * the result into the adapter. When the host is a ResultListener, it forwards the result and,
     * for a non-null result, shows the connection prefix plus display name.
     */
    private void onTestComplete() {
        if (AppUtils.isFragmentReady(this)) {
            new SpeedTestTask(speedTestExecutor,
                    new SpeedTestTask.ResultCallback() {
                        @Override
                        public void onSpeedResult(long id, SpeedResult result) {
                            lastResultId = id;

                            resultsAdapter.clickEnabled = true;
                            resultsAdapter.setPerformance(result);
                            uploadMeteor.stopAnimation();

                            if (hostCallback != null) {
                                hostCallback.onResult(result);
                                if (result != null) {
                                    String connectionLabel = getConnectionLabel(result.connectionType);
                                    connectionNameText.setText(connectionLabel + result.getDisplayName());
                                }
                            }
                        }
                    }
            ).execute();
        }
    }

    private void runSpeedTest() {
        // g_2.a is filled with the application context when still null, before the measurement is
        // created.
        if (g_2.a == null) {
            g_2.a = Application.getAppContext();
        }
        AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Run Speedtest",
                getConnectionType(), -1);
        ac task = new ac("manual", ad.a_2.SPEED, null, true);
        // The start time is kept in testStartTime and handed to the task.
        testStartTime = System.currentTimeMillis();
        task.a(testStartTime);
        // Both callbacks are forwarded through runOnUiThread and dropped without a host activity.
        task.a(new j() {
            @Override
            public void a(final g runner, final f.a_2 currentState) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onTestStateChanged(runner, currentState);
                        }
                    });
                }
            }
        });

        // Each run creates a new executor and overwrites the field, so onTestComplete always uses
        // the latest one.
        speedTestExecutor = new p();
        speedTestExecutor.a(new i() {
            @Override
            public void a() {
                Activity hostActivity = getActivity();
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onTestComplete();
                        }
                    });
                }
            }
        });
        // Both listeners are attached before the task is handed to the executor.
        speedTestExecutor.a(task);

        if (retryListener != null) {
            // Called on every run, including the first.
            retryListener.onRetry();
        }
    }

    /**
     * Sizes every gauge from the rating thresholds; must run before readings arrive. The ping
     * circle's maximum is the POOR latency minus the AWESOME latency, so 300 and 50 give 250, with
     * 50 as the offset. The speed maxima are the AWESOME minimums divided by 1000 with truncation,
     * so 20000 gives 20 and 1500 gives 1. The meteors use a fixed maximum of 1.
     */
    private void setupMaxValues() {
        if (AppUtils.isFragmentReady(this)) {
            pingMeteor.setMaxValue(1);
            poorPingValue = (int) performanceEvaluator.getRequirement(PerformanceLevel.POOR).maxLatency;
            awesomePingValue = (int) performanceEvaluator.getRequirement(PerformanceLevel.AWESOME).maxLatency;
            pingCircle.setMaxValue(poorPingValue - awesomePingValue);
            pingCircle.setMaxAwesomePingValue(awesomePingValue);
            awesomeDownloadMax = (int) (performanceEvaluator.getRequirement(PerformanceLevel.AWESOME).minDownload / 1000L);
            downloadMeteor.setMaxValue(1);
            downloadCircle.setMaxValue(awesomeDownloadMax);
            awesomeUploadMax = (int) (performanceEvaluator.getRequirement(PerformanceLevel.AWESOME).minUpload / 1000L);
            uploadMeteor.setMaxValue(1);
            uploadCircle.setMaxValue(awesomeUploadMax);
        }
    }

    /**
     * Reveals the ping circle and label, slides the ping meteor in by 30 dp and turns the bar
     * indeterminate. It then starts pingAnimator, which refreshes the ping value about every 97 ms
     * for 2.8 s.
     */
    private void startPingAnimation() {
        if (AppUtils.isFragmentReady(this)) {
            setActionBarTitle(getString(R.string.testing_ping));
            pingCircle.setAlpha(1.0F);
            pingLabel.setAlpha(1.0F);
            pingMeteor.startAnimation();
            fadeView(pingMeteor, 1.0F, 300, 0);
            pingMeteor.animate().translationX(AppUtils.dpToPx(getContext(), 30))
                    .setDuration(900).setInterpolator(new DecelerateInterpolator()).start();
            progressBar.setAlpha(1.0F);
            progressBar.setColor(accentColor);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);
            progressBar.setProgress(2000);
            if (AppUtils.isFragmentReady(this)) {
                // Steps from 1 to 30 over 2800 ms, linear, so about one new integer every 96.6 ms.
                // The listener acts only on a change of value.
                pingAnimator = ValueAnimator.ofInt(1, 30);
                final AppUtils.PingEstimator estimator = new AppUtils.PingEstimator();
                pingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    int animatedValue = -1;
                    int latency = -1;
                    long estimatedLatency = -1L;

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        animatedValue = (Integer) animator.getAnimatedValue();
                        if (animatedValue != lastProgressValue) {
                            lastProgressValue = animatedValue;
                            // Nothing is shown until the first state callback has set
                            // speedTestRunner.
                            if (speedTestRunner != null) {
                                // Show an estimated value around the last measured latency while the ping runs
                                if (speedTestRunner.f() && animatedValue != 30) {
                                    estimatedLatency = estimator.lastValue > 0L && estimator.range != 0L
                                            ? Math.max(1L, estimator.lowerBound + AppUtils.getRandom().nextInt((int) estimator.range))
                                            : -1L;
                                    updatePingProgress((int) estimatedLatency);
                                    return;
                                }
                                speedTestRunner.e();
                                latency = speedTestRunner.d();
                                // A non-negative latency re-centers the estimate window. If both
                                // deviations were 0.2, latency 50 would give upper 60, lower 40
                                // and range 20, so estimates would fall between 40 and 59.
                                if (latency >= 0) {
                                    estimator.lastValue = latency;
                                    estimator.upperBound = Math.round((AppUtils.PingEstimator.upperDeviation + 1.0F) * latency);
                                    estimator.lowerBound = Math.round(latency * (1.0F - AppUtils.PingEstimator.lowerDeviation));
                                    estimator.range = estimator.upperBound - estimator.lowerBound;
                                }
                                // The reading is displayed even when negative; only the estimator
                                // update is skipped.
                                updatePingProgress(latency);
                            }
                        }
                    }
                });
                pingAnimator.setDuration(2800);
                pingAnimator.setInterpolator(new LinearInterpolator());
                pingAnimator.start();
            }
        }
    }
}
