/*
 * Hosts the app's main screen: a pager with speed test, map and history pages under tabs, a
 * navigation drawer, and a floating monster badge with its dialogs. The activity is also the
 * callback target for those fragments and for the badge. Fragments report themselves through
 * onFragmentChanged. After that, this activity passes new test results, deletions and returns from
 * the detail screen on to the history list and the map. Location comes from a GoogleApiClient that
 * is connected in onStart and disconnected in onStop, and fine-location permission is requested
 * from onResume while its state is unknown. The shared integers currentTab and monsterState,
 * together with preference flags, decide which monster tip or dialog appears, and a main-thread
 * Handler delays those dialogs.
 */
package meteor.test.and.grade.internet.connection.speee.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.Marker;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.adapters.HistoryAdapter;
import meteor.test.and.grade.internet.connection.speee.adapters.SpeedTestPagerAdapter;
import meteor.test.and.grade.internet.connection.speee.callback.CancelListener;
import meteor.test.and.grade.internet.connection.speee.callback.CloseListener;
import meteor.test.and.grade.internet.connection.speee.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speee.callback.ItemListener;
import meteor.test.and.grade.internet.connection.speee.callback.RefreshListener;
import meteor.test.and.grade.internet.connection.speee.callback.ResultListener;
import meteor.test.and.grade.internet.connection.speee.callback.RetryListener;
import meteor.test.and.grade.internet.connection.speee.callback.SelectListener;
import meteor.test.and.grade.internet.connection.speee.callback.TapListener;
import meteor.test.and.grade.internet.connection.speee.callback.ToggleListener;
import meteor.test.and.grade.internet.connection.speee.customviews.CustomViewPager;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speee.results.ConnectionInfo;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.history.GeneralInfoClickListener;
import meteor.test.and.grade.internet.connection.speee.history.HistoryFragment;
import meteor.test.and.grade.internet.connection.speee.history.MapFragment;
import meteor.test.and.grade.internet.connection.speee.history.SpeedTestFragment;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterBadgeController;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterDialogFadeListener;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterRateView;
import meteor.test.and.grade.internet.connection.speee.monster.RateNotNowListener;
import meteor.test.and.grade.internet.connection.speee.monster.RateViewFadeListener;
import meteor.test.and.grade.internet.connection.speee.monster.RateYesListener;
import meteor.test.and.grade.internet.connection.speee.rating.MapController;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.receiver.ConnectivityReceiver;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.DateFormatter;
import meteor.test.and.grade.internet.connection.speee.tracking.PerformanceColors;

/**
 * Every listener interface is implemented by the activity itself, so the fragments, the badge
 * controller and the Google API client hand their events straight to this instance.
 */
public class MainActivity extends BaseActivity
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        FragmentListener,
        RefreshListener,
        CancelListener,
        ToggleListener,
        CloseListener,
        ResultListener,
        SelectListener,
        ItemListener,
        RetryListener {

    /**
     * Static, so it reflects whichever instance last passed onResume or onPause; refreshRunnable
     * reads it to skip the tip when no instance is in the foreground.
     */
    private static boolean isResumed;
    /**
     * Static too, so a GRANTED or DENIED result outlives this activity; only UNKNOWN makes
     * onResume ask, and an interrupted request leaves it UNKNOWN so the next resume asks again.
     */
    private static int locationPermissionState = LocationPermissionState.UNKNOWN;
    public TabLayout tabLayout;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private SpeedTestPagerAdapter pagerAdapter;
    private NavigationView navigationView;
    private CustomViewPager viewPager;
    private GoogleApiClient apiClient;
    /**
     * Read only by the toolbar navigation click; when false the menu button does nothing, though
     * edge swipes still follow the drawer lock mode.
     */
    public boolean drawerEnabled = true;
    /**
     * Null until onConnected runs with permission granted; updateLocation leaves the earlier value
     * in place when permission is missing.
     */
    public Location lastLocation;

    /**
     * Position of the selected tab, kept current by the tab listener; the monster logic uses 0, 1
     * and 2 to choose speed test, map or history behavior.
     */
    int currentTab = 0;

    /**
     * Created in onCreate but listening for connectivity broadcasts only between onResume and
     * onPause.
     */
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Reads the fused provider's cached last fix, which can be null when none is known; on Android
     * M and later it returns early without fine-location permission, since the call needs that
     * permission at runtime.
     */
    public void updateLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
    }

    /**
     * Unlocked lets the drawer open by edge swipe; LOCKED_CLOSED keeps swipes from opening it.
     * Applied from the swipe-menu preference on create, after settings return and after every
     * drawer close.
     */
    public void setDrawerUnlocked(boolean unlocked) {
        if (unlocked) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Does nothing while viewPager is still null.
     */
    public void updateSwipeEnabled(boolean enabled) {
        if (viewPager != null) {
            // The two-sided test is an exclusive-or: setSwipeEnabled runs only when the requested
            // value differs from the current one, e.g. swipeEnabled true and enabled false.
            if (viewPager.swipeEnabled && !enabled || !viewPager.swipeEnabled && enabled)
                viewPager.setSwipeEnabled(enabled);
        }
    }

    /**
     * Constructed along with the activity, so it posts to the main thread; every delayed dialog,
     * the delayed test start and refreshRunnable go through it.
     */
    Handler handler = new Handler();

    /**
     * Set true by onClose the first time and not cleared in the shown code, so the primary-button
     * style reset happens once per activity instance.
     */
    private boolean rateButtonEnabled = false;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3000 is the request code used when the drawer opens SettingsActivity, so swipe-tab and
        // swipe-menu preferences changed there take effect on return.
        if (requestCode == 3000) {
            updateSwipeEnabled(Preferences.getInstance().isSwipeTabsEnabled());
            setDrawerUnlocked(Preferences.getInstance().isSwipeMenuEnabled());
        }
        // 4000 is the code onSelect uses for TestDetailsActivity; on return the history list is
        // reloaded and the map filter and stats are rebuilt, whatever the resultCode.
        if (requestCode == 4000) {
            if (historyFragment != null)
                historyFragment.reload();
            if (mapFragment != null) {
                mapFragment.updateMapFilter();
                MapFragment.bindStats(mapFragment.rootView);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the drawer's navigation view is visible, back closes the drawer instead of leaving
        // the activity.
        if (navigationView.isShown()) {
            drawerLayout.closeDrawers();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView; otherwise the
        // views inflate with the manifest theme and the color attributes below resolve from it.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PerformanceColors colors = PerformanceColors.INSTANCE;
        // Resolves eight speed colors from the current theme into the shared PerformanceColors
        // singleton. Indexes 0 to 7 follow this array's order, and each getColor default is used
        // only when the theme lacks that attribute.
        TypedArray speedColors = getTheme().obtainStyledAttributes(new int[]{R.attr.speed_awesome, R.attr.speed_very_good, R.attr.speed_ok, R.attr.speed_poor, R.attr.speed_awesome_text, R.attr.speed_very_good_text, R.attr.speed_ok_text, R.attr.speed_poor_text,});
        colors.awesomeColor = speedColors.getColor(0, Color.YELLOW);
        colors.veryGoodColor = speedColors.getColor(1, Color.RED);
        colors.okColor = speedColors.getColor(2, Color.MAGENTA);
        colors.poorColor = speedColors.getColor(3, Color.GRAY);
        colors.awesomeTextColor = speedColors.getColor(4, Color.WHITE);
        colors.veryGoodTextColor = speedColors.getColor(5, Color.WHITE);
        colors.okTextColor = speedColors.getColor(6, Color.WHITE);
        colors.poorTextColor = speedColors.getColor(7, Color.GRAY);
        // TypedArray instances are pooled and must be recycled once read.
        speedColors.recycle();
        pagerAdapter = new SpeedTestPagerAdapter(getSupportFragmentManager());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        // With a limit of 2, up to two pages on each side of the current one stay alive, which
        // keeps all three positions 0 to 2 while switching tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reports the visible page to analytics; a position outside 0 to 2 leaves the
                // screen name unchanged.
                switch (position) {
                    case 0:
                        AnalyticsTracker.INSTANCE.setScreenName("SpeedtestFragment");
                        break;
                    case 1:
                        AnalyticsTracker.INSTANCE.setScreenName("MapFragment");
                        break;
                    case 2:
                        AnalyticsTracker.INSTANCE.setScreenName("HistoryFragment");
                        break;
                }
            }
        });

        // Set once here because onPageSelected does not fire for the page shown at start.
        AnalyticsTracker.INSTANCE.setScreenName("SpeedtestFragment");
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        // A null tint list keeps the menu icons in their own colors instead of the default tint.
        navigationView.setItemIconTintList(null);
        // Final alias so the anonymous listeners below can refer to the activity.
        final MainActivity activity = this;
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.nav_run_speedtest:
                                com.opensignal.datacollection.measurements.e.f.c();

                                // Moves to the speed test tab, then starts the test 100 ms later
                                // through the handler; if that fragment has not yet reported
                                // through onFragmentChanged, the start is skipped.
                                TabLayout.Tab tab = tabLayout.getTabAt(0);
                                if (tab != null)
                                    tab.select();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (speedtestFragment != null)
                                            speedtestFragment.startTest();
                                    }
                                }, 100);

                                break;
                            case R.id.nav_settings:
                                // Request code 3000 is matched in onActivityResult to reapply the
                                // swipe and drawer preferences.
                                activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 3000, ActivityOptions.makeCustomAnimation(activity, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left).toBundle());
                                break;
                            case R.id.nav_message_monster:
                                activity.startActivity(new Intent(activity, MessageMonsterActivity.class), ActivityOptions.makeCustomAnimation(activity, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left).toBundle());
                                break;
                            case R.id.nav_invite_friend:
                                long current = System.currentTimeMillis();
                                // Whole days since first launch, by integer division: 3 days and 5
                                // hours gives 3. A missing preference defaults to 0, which
                                // measures from the epoch.
                                int days = (int) ((current - Preferences.getInstance().getPrefs().getLong("pref_first_start_time", 0)) / DateFormatter.TimeRange.DAY.millis);
                                AnalyticsTracker.INSTANCE.sendEvent("MainActivity", "Invite friend", "Time from first launch", days);
                                String subject = activity.getString(R.string.invite_friend_subject);
                                String message = activity.getString(R.string.invite_friend_message);
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_share_dialog_title)));
                                break;
                        }
                        // Runs for every item, including ids not handled above: marks it checked,
                        // uses its title as the activity title and closes the drawer.
                        menuItem.setChecked(true);
                        activity.setTitle(menuItem.getTitle());
                        drawerLayout.closeDrawers();
                        return true;
                    }
                }
        );

        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The toolbar click unlocks the drawer to open it, so closing reapplies the
                // preference; without this, a disabled swipe menu would stay swipeable after one
                // toolbar open.
                setDrawerUnlocked(Preferences.getInstance().isSwipeMenuEnabled());
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Any drawer movement cancels a badge drag unless a monster dialog is showing;
                // monsterManager stays null until onResume attaches the badge.
                if (!MonsterDialog.getInstance().isShown()) {
                    if (monsterManager != null) {
                        monsterManager.cancelDrag();
                    }
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        setDrawerUnlocked(Preferences.getInstance().isSwipeMenuEnabled());
        // hide the default drawer indicator
        drawerToggle.setDrawerIndicatorEnabled(false);
        // With the default indicator turned off, this icon shows instead, and its clicks go to the
        // listener below rather than to the toggle.
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_white_36dp);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlocks after opening so the drawer can be swiped shut; onDrawerClosed then
                // restores the preferred lock.
                if (drawerEnabled) {
                    drawerLayout.openDrawer(GravityCompat.START);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Hides the badge first; the checks below show it again only when the new tab's
                // dialog, or the final pro dialog, is still unseen.
                MonsterBadgeController.getInstance().hideBadge();

                currentTab = tab.getPosition();
                switch (currentTab) {
                    case 0:
                        // On the speed test tab the tip is shown instead of the badge.
                        if (speedtestFragment != null)
                            speedtestFragment.showMonsterTip();
                        break;
                    case 1:
                        if (!Preferences.getInstance().getFlag("pref_monster_dialog_dashboard")) {
                            MonsterBadgeController.getInstance().showBadge();
                        }
                        break;
                    case 2:
                        if (!Preferences.getInstance().getFlag("pref_monster_dialog_history")) {
                            MonsterBadgeController.getInstance().showBadge();
                        }
                        break;
                }

                // On any tab, once every other dialog is seen and the pro flag is still unset, the
                // badge is shown so the pro message can be reached.
                if (!Preferences.getInstance().getFlag("pref_monster_dialog_pro")) {
                    if (Preferences.getInstance().allDialogsSeen()) {
                        MonsterBadgeController.getInstance().showBadge();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Built only when absent; connect in onStart and disconnect in onStop pair with it, and
        // onConnected reads the location.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Not registered here; onResume registers it and onPause unregisters it.
        connectivityReceiver = new ConnectivityReceiver(this);
    }

    /**
     * Fragment references captured by onFragmentChanged; each stays null until its fragment
     * reports, so every use below checks for null.
     */
    SpeedTestFragment speedtestFragment;
    private MapFragment mapFragment;
    private HistoryFragment historyFragment;
    MonsterRateView rateView;

    private ViewGroup rootView;

    /**
     * Guards the one-time badge setup in onResume; onStop resets it so the next start attaches the
     * badge again.
     */
    private boolean monsterInitialized;

    @Override
    public void onResume() {
        super.onResume();
        // Looked up on every resume; used to attach the badge and to anchor the permission
        // snackbar.
        rootView = (ViewGroup)findViewById(R.id.activity_main);

        isResumed = true;
        // Request code 1 pairs with the case in onRequestPermissionsResult, which moves the state
        // to GRANTED or DENIED; below M, permissions granted at install count as GRANTED here.
        if (locationPermissionState == LocationPermissionState.UNKNOWN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasLocationPermission(this)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else {
                    locationPermissionState = LocationPermissionState.GRANTED;
                }
            } else {
                locationPermissionState = LocationPermissionState.GRANTED;
            }
        }

        // Runs once per start: attaches the badge controller singleton to this root view and makes
        // this activity its refresh listener.
        if (!monsterInitialized && rootView != null) {
            monsterInitialized = true;
            monsterManager = MonsterBadgeController.getInstance();
            monsterManager.attachTo(rootView);
            monsterManager.refreshListener = this;

            monsterManager.setReadyListener(new TapListener() {
                @Override
                public void onTap() {
                    // Taps are ignored while a monster dialog is on screen.
                    if (MonsterDialog.getInstance().isShown())
                        return;

                    // On a tap before the welcome flag is set, both buttons mark welcome as seen,
                    // and the presentation message appears after a 2000 ms delay.
                    if (!Preferences.getInstance().getFlag("pref_monster_dialog_welcome")) {
                        monsterDialog = MonsterDialog.getInstance();
                        monsterDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Preferences.getInstance().setFlag("pref_monster_dialog_welcome");
                                if (speedtestFragment != null && currentTab == 0)
                                    speedtestFragment.showMonsterTip();
                            }
                        });
                        // Skip also turns tips off and, 500 ms later, shows the badge again if no
                        // test has moved monsterState away from WELCOME.
                        monsterDialog.setSecondaryButton(getString(R.string.skip), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Preferences.getInstance().setFlag("pref_monster_dialog_welcome");
                                Preferences.getInstance().disableTips();

                                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Monster auto tips turned off", "Welcome dialog", -1);

                                monsterDialog.hide();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (monsterState == MonsterState.WELCOME) {
                                            MonsterBadgeController.getInstance().showBadge();
                                        }
                                    }
                                }, 500);
                            }
                        });

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monsterDialog.showMessage(getString(R.string.monster_dialog_title_presentation), getString(R.string.monster_dialog_message_presentation));
                            }
                        }, 2000);
                    } else {
                        // With tips on, a tap after a result on the speed test tab shows the tip;
                        // with tips off and the run-speedtest dialog unseen, the badge comes back
                        // after 500 ms if the state is still WELCOME.
                        if (Preferences.getInstance().shouldShowTips()) {
                            if (speedtestFragment != null && currentTab == 0 && monsterState == MonsterState.RESULT)
                                speedtestFragment.showMonsterTip();
                        } else if (!Preferences.getInstance().shouldShowTips() && !Preferences.getInstance().getFlag("pref_monster_dialog_run_speedtest")) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (monsterState == MonsterState.WELCOME) {
                                        MonsterBadgeController.getInstance().showBadge();
                                    }
                                }
                            }, 500);
                        }
                    }
                }
            });
        }

        // Registered on each resume for connectivity changes; onPause removes it, so the two calls
        // must stay paired.
        if (connectivityReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        }
    }

    /**
     * Progress of the monster flow: it starts at WELCOME, onRetry sets APPS and onResult sets
     * RESULT; delayed runnables compare against it when they fire, not when they are posted.
     */
    int monsterState = MonsterState.WELCOME;

    /**
     * Below M, permissions are granted at install, so the result is true; a null activity gives
     * false.
     */
    private static boolean hasLocationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (activity == null) {
            return false;
        }

        return activity.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onPause() {
        // Cleared before unregistering, so a pending refreshRunnable finds no resumed instance and
        // skips its tip.
        isResumed = false;
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The connection completes asynchronously; onConnected runs later and reads the last
        // location.
        apiClient.connect();
        AnalyticsTracker.INSTANCE.analytics.reportActivityStart(this);
    }

    @Override
    public void onStop() {
        apiClient.disconnect();
        // Paired with reportActivityStart in onStart.
        AnalyticsTracker.INSTANCE.analytics.reportActivityStop(this);
        // Makes onResume attach the badge again after the activity restarts.
        monsterInitialized = false;

        super.onStop();
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // Runs after apiClient connects; the location is read only now because the fused API needs
        // a connected client.
        updateLocation();
    }

    /**
     * Suspension and failure are not handled; lastLocation keeps its earlier value.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle indicator with the drawer state after any restore; onCreate has already
        // created drawerToggle.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle refresh its indicator for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes its own item; other items fall through to the default
        // handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The last dialog taken from the MonsterDialog singleton; each flow reassigns it before
     * setting buttons, and onClose uses it.
     */
    MonsterDialog monsterDialog;
    private MonsterBadgeController monsterManager;

    @Override
    public void onFragmentChanged(Fragment fragment) {
        // Null notifications are ignored. The first fragment of each type is kept and later
        // instances do not replace it; the history fragment also gets this activity as its data
        // source.
        if (fragment == null)
            return;

        if (fragment instanceof HistoryFragment) {
            if (historyFragment == null) {
                historyFragment = (HistoryFragment) fragment;
                historyFragment.dataSource = this;
            }
        } else if (fragment instanceof MapFragment) {
            if (mapFragment == null)
                mapFragment = (MapFragment) fragment;
        } else if (fragment instanceof SpeedTestFragment) {
            if (speedtestFragment == null)
                speedtestFragment = (SpeedTestFragment) fragment;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, issued from onResume, is handled; other codes still reach the
        // analytics event below.
        switch (requestCode) {
            case 1:
                // Empty arrays mean the request was interrupted. The state stays UNKNOWN so the
                // next onResume asks again, and the map falls back to its default center.
                if (permissions.length == 0) {
                    if (mapFragment != null) {
                        mapFragment.centerOnDefault();
                    }
                    return;
                }
                // The arrays are parallel: grantResults[i] belongs to permissions[i].
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if (permission.equalsIgnoreCase(
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            locationPermissionState = LocationPermissionState.GRANTED;
                            // On a grant the map shows results again; on a denial it centers on
                            // its default and a snackbar asks for the permission.
                            if (mapFragment != null)
                                mapFragment.showResultDelayed();
                        } else {
                            locationPermissionState = LocationPermissionState.DENIED;
                            if (mapFragment != null) {
                                mapFragment.centerOnDefault();
                            }

                            if (rootView != null) {
                                Snackbar.make(rootView, R.string.please_grant_location_permission, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
        }

        // Sent for every request code; a state still UNKNOWN is reported as denied.
        AnalyticsTracker.INSTANCE.sendEvent("WelcomeActivity", locationPermissionState ==
                LocationPermissionState.GRANTED ? "Location permission granted" : "Location permission denied", "", -1);
    }

    @Override
    public void onRetry() {
        // Enters APPS; unless the apps dialog flag is set, any tip that onResult scheduled and
        // that has not yet run is cancelled.
        monsterState = MonsterState.APPS;
        if (!Preferences.getInstance().getFlag("pref_monster_dialog_apps")) {
            if (handler != null && refreshRunnable != null) {
                handler.removeCallbacks(refreshRunnable);
            }
        }
    }

    /**
     * Posted 4000 ms after a result; shows the speed test tip only if an instance is resumed and
     * tab 0 is selected.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isResumed && currentTab == 0)
                speedtestFragment.showMonsterTip();
        }
    };

    @Override
    public void onResult(SpeedResult speedResult) {
        // Marks RESULT, so a badge tap on tab 0 can show the tip.
        monsterState = MonsterState.RESULT;
        if (historyFragment != null) {
            // The new result goes to index 0 in both the fragment's list and the adapter, and
            // notifyItemInserted(0) animates it in; the reload follows whether or not the insert
            // ran.
            if (historyFragment.adapter != null && speedResult != null) {
                historyFragment.items.add(0, speedResult);
                HistoryAdapter adapter = historyFragment.adapter;
                adapter.items.add(0, new ConnectionInfo(speedResult));
                adapter.notifyItemInserted(0);
            }
            historyFragment.reload();
        }

        if (mapFragment != null) {
            // Map stats are rebound before the new result is added and shown.
            MapFragment.bindStats(mapFragment.rootView);
            mapFragment.addResult(speedResult);
            mapFragment.showResultDelayed();
        }

        // Schedules refreshRunnable; onRetry can remove it before it fires.
        if (speedtestFragment != null)
            handler.postDelayed(refreshRunnable, 4000);


        // The rating prompt's conditions, checked in order: monster enabled and not yet rated, at
        // least 5 stored tests, a first test at least 3 days old, and a last prompt 7 or more days
        // ago.
        if (Preferences.getInstance().isMonsterEnabled() && !Preferences.getInstance().getPrefs().getBoolean("pref_monster_dialog_rated", false)) {
            if (SpeedDatabase.getInstance().countRows() < 5)
                return;

            long firstTimestamp = SpeedDatabase.getInstance().getFirstTimestamp();
            long current = System.currentTimeMillis();

            // A zero first timestamp blocks the prompt; a first test 2 days ago also returns here,
            // while one 4 days ago goes on.
            if (firstTimestamp == 0 || current - firstTimestamp < 3 * DateFormatter.TimeRange.DAY.millis)
                return;

            long lastTime = Preferences.getInstance().getPrefs().getLong("pref_monster_dialog_rate_asked_time", 0);
            long lastCheckDiff = current - lastTime;

            // A missing asked time defaults to 0, so the difference equals the current time and
            // passes the 7-day test; a prompt asked 6 days ago blocks this one, and one asked 8
            // days ago lets it show.
            if (lastCheckDiff == 0 || lastCheckDiff >= 7 * DateFormatter.TimeRange.DAY.millis) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Built 500 ms after the result; the rate view's stars are embedded under
                        // the title through showWithExtension.
                        rateView = new MonsterRateView(MainActivity.this);
                        monsterDialog = MonsterDialog.getInstance();
                        monsterDialog.setSecondaryButton(getResources().getString(R.string.not_now), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AnalyticsTracker.INSTANCE.sendEvent("MainActivity", "Monster dialog rate skipped", "Rate skipped", -1);
                                monsterDialog.hide();
                            }
                        });
                        monsterDialog.setPrimaryButton(getResources().getString(R.string.rate), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AnalyticsTracker.INSTANCE.sendEvent("MainActivity", "Monster dialog rate", "Rate", -1);
                                if (rateView == null)
                                    return;

                                MonsterRateView monsterRateView = rateView;
                                AnalyticsTracker.INSTANCE.sendEvent("MonsterRateView", "Monster dialog rate value", "Rate", monsterRateView.rating);
                                // the top rating keeps the dialog open with new buttons, lower ones open the message screen
                                if (monsterRateView.rating == 5) {
                                    monsterRateView.starsLayout.animate().setListener(new RateViewFadeListener(monsterRateView)).alpha(0.0F).setDuration(200L).start();
                                    MonsterDialog dialog = monsterRateView.monsterDialog;
                                    String thanks = monsterRateView.context.getString(R.string.thanks);
                                    // The thanks text is swapped in only when it is non-empty and
                                    // the title view exists. Otherwise the old title stays.
                                    if (thanks != null && !thanks.isEmpty() && dialog.titleView != null) {
                                        dialog.title = thanks;
                                        dialog.titleView.animate().setListener(new MonsterDialogFadeListener(dialog)).alpha(0.0F).setDuration(200L).start();
                                    }
                                    monsterRateView.monsterDialog.setPrimaryButton(monsterRateView.context.getString(R.string.yes), new RateYesListener(monsterRateView));
                                    monsterRateView.monsterDialog.setSecondaryButton(monsterRateView.context.getString(R.string.not_now), new RateNotNowListener(monsterRateView));
                                    return;
                                }
                                // Below 5 stars the dialog closes and MessageMonsterActivity opens
                                // with the rating in RATING_VALUE.
                                monsterRateView.monsterDialog.hide();
                                Intent intent = new Intent(monsterRateView.context, MessageMonsterActivity.class);
                                intent.putExtra("RATING_VALUE", monsterRateView.rating);
                                monsterRateView.context.startActivity(intent);
                            }
                        });
                        // the rate button stays disabled until a rating is picked
                        if (monsterDialog.primaryButton != null) {
                            monsterDialog.primaryButton.setBackgroundResource(R.drawable.button_gray_border_transparent_selector);
                            monsterDialog.primaryButton.setEnabled(false);
                        }
                        monsterDialog.showWithExtension(getString(R.string.monster_rate_title), "", rateView.rootView);

                        // Stamped only when the dialog actually shows; commit writes
                        // synchronously, so the 7-day check sees the new time at once.
                        Preferences.getInstance().getPrefs().edit().putLong("pref_monster_dialog_rate_asked_time", System.currentTimeMillis()).commit();
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onItemSelected(SpeedResult item) {
        // Takes a result off the map and history: its marker is looked up by rowId, removed from
        // the map view and dropped from the controller's markers.
        if (mapFragment != null) {
            MapFragment map = mapFragment;
            if (map.mapController != null) {
                MapController controller = map.mapController;
                // remove the result's marker from the map
                if (item != null) {
                    Marker marker = controller.markers.get(item.rowId);
                    if (marker != null) {
                        marker.remove();
                        controller.markers.remove(Integer.valueOf(item.rowId));
                    }
                }
            }
            // The filter and stats are rebuilt even when no marker was found.
            mapFragment.updateMapFilter();
            MapFragment.bindStats(mapFragment.rootView);
        }

        if (historyFragment != null) {
            if (item != null && historyFragment.items != null) {
                // Drops the item from the history list before the reload; a null item only
                // reloads.
                historyFragment.items.remove(item);
            }
            historyFragment.reload();
        }
    }

    @Override
    public void onToggle(boolean enabled) {
        // Ignores a repeat of the current value and accepts any change. From DEFAULT either value
        // is stored; ENABLED with enabled=true is ignored; ENABLED with false becomes DISABLED;
        // DISABLED with true becomes ENABLED.
        boolean shouldIgnore = swipeState != SwipeState.DEFAULT && (!enabled || swipeState != SwipeState.DISABLED) && (enabled || swipeState != SwipeState.ENABLED);
        if (shouldIgnore)
            return;
        swipeState = enabled ? SwipeState.ENABLED : SwipeState.DISABLED;
    }

    /**
     * The last toggle value recorded by onToggle, starting at DEFAULT.
     */
    private int swipeState = SwipeState.DEFAULT;

    @Override
    public void onClose() {
        // Resets the dialog's primary button style the first time only.
        if (!rateButtonEnabled) {
            rateButtonEnabled = true;
            monsterDialog.resetPrimaryStyle();
        }

    }

    @Override
    public void onCancel() {
        AnalyticsTracker.INSTANCE.sendEvent("Monster visibility", "Turned monster off", "using the X", -1);
        // Dismisses the badge after the user closes it with the X, recording the event.
        MonsterBadgeController.getInstance().dismiss();
    }

    @Override
    public void onSelect(ConnectionInfo info) {
        Intent intent = new Intent(this, TestDetailsActivity.class);
        // Passes the result's row id; request code 4000 makes onActivityResult refresh history and
        // map on return.
        intent.putExtra("SPEEDTEST_ID", info.result.rowId);
        startActivityForResult(intent, 4000);
    }

    @Override
    public void onRefresh() {
        // While the pro flag is unset and every other dialog is seen, this installs a tap handler
        // that shows the pro message, and the tab-specific paths below are skipped.
        if (!Preferences.getInstance().getFlag("pref_monster_dialog_pro")) {
            AnalyticsTracker.INSTANCE.sendEvent("MainActivity", "Clicked monster", "you are all set dialog", -1);
            if (Preferences.getInstance().allDialogsSeen()) {
                MonsterBadgeController.getInstance().setReadyListener(new TapListener() {
                    @Override
                    public void onTap() {
                        monsterDialog = MonsterDialog.getInstance();
                        monsterDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Preferences.getInstance().setFlag("pref_monster_dialog_pro");
                                monsterDialog.hide();
                            }
                        });
                        monsterDialog.showMessage(getString(R.string.monster_dialog_pro_title), getString(R.string.monster_dialog_pro_message));
                    }
                });
                return;
            }
        }


        // Otherwise a tip is chosen by tab. On the speed test tab, a visible start button means
        // the run tip, and a fully opaque results list means the apps tip; in any other case the
        // general info button is set.
        if (currentTab == 0) {
            if (speedtestFragment != null) {
                SpeedTestFragment fragment = speedtestFragment;
                if (fragment.startButton.getVisibility() == View.VISIBLE) {
                    AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked monster", "Show test start dialog", -1);
                    fragment.showRunSpeedtestTip(true);
                    return;
                }
                if (fragment.resultsList != null && fragment.resultsList.getAlpha() == 1.0F) {
                    AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked monster", "Show apps dialog", -1);
                    fragment.showAppsTip();
                    return;
                }
                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked monster", "Show general info dialog", -1);
                // On the general info path this only installs a GeneralInfoClickListener as the
                // primary button.
                MonsterDialog.getInstance().setPrimaryButton(fragment.getString(R.string.got_it), new GeneralInfoClickListener(fragment));
                return;
            }
        } else if (currentTab == 1) {
            if (mapFragment != null) {
                AnalyticsTracker.INSTANCE.sendEvent("MapFragment", "Clicked monster", "show general info dialog", -1);

                // Map tab: the next badge tap shows the map message, and its got-it button sets
                // the dashboard flag, which stops the tab listener from showing the badge on tab
                // 1.
                MonsterBadgeController.getInstance().setReadyListener(new TapListener() {
                    @Override
                    public void onTap() {
                        monsterDialog = MonsterDialog.getInstance();
                        monsterDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Preferences.getInstance().setFlag("pref_monster_dialog_dashboard");
                                monsterDialog.hide();
                            }
                        });
                        monsterDialog.showMessage(getString(R.string.monster_dialog_title_map), getString(R.string.monster_dialog_map_message));
                    }
                });
            }
        } else if (currentTab == 2 && historyFragment != null) {
            AnalyticsTracker.INSTANCE.sendEvent("HistoryFragment", "Clicked monster", "show general info dialog", -1);

            // History tab, same pattern: the got-it button sets the history flag that the tab
            // listener checks for tab 2.
            MonsterBadgeController.getInstance().setReadyListener(new TapListener() {
                @Override
                public void onTap() {
                    monsterDialog = MonsterDialog.getInstance();
                    monsterDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Preferences.getInstance().setFlag("pref_monster_dialog_history");
                            monsterDialog.hide();
                        }
                    });
                    monsterDialog.showMessage(getString(R.string.monster_dialog_historytab_title), getString(R.string.monster_dialog_historytab_message));
                }
            });
        }
    }


    /**
     * Int constants UNKNOWN 1, GRANTED 2 and DENIED 3, each one more than the last; VALUES lists
     * them in that order.
     */
    static final class LocationPermissionState {

        public static final int UNKNOWN = 1;
        public static final int GRANTED = UNKNOWN + 1;
        public static final int DENIED = GRANTED + 1;
        private static final int[] VALUES = {UNKNOWN, GRANTED, DENIED};

        protected LocationPermissionState() {
        }
    }

    /**
     * Values written by onToggle: DEFAULT 1, ENABLED 2 and DISABLED 3.
     */
    public static final class SwipeState {

        public static final int DEFAULT = 1;
        public static final int ENABLED = DEFAULT + 1;
        public static final int DISABLED = ENABLED + 1;
        private static final int[] VALUES = {DEFAULT, ENABLED, DISABLED};

        protected SwipeState() {
        }
    }

    /**
     * Monster progress constants numbered 1 to 6 in declaration order; monsterState holds one of
     * them.
     */
    public static final class MonsterState {

        public static final int WELCOME = 1;
        public static final int APPS = WELCOME + 1;
        public static final int RESULT = APPS + 1;
        public static final int DASHBOARD = RESULT + 1;
        public static final int HISTORY = DASHBOARD + 1;
        public static final int PRO = HISTORY + 1;
        private static final int[] VALUES = {WELCOME, APPS, RESULT, DASHBOARD, HISTORY, PRO};

        protected MonsterState() {
        }
    }
}
