package meteor.test.and.grade.internet.connection.speee.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.animation.PositionAnimator;
import meteor.test.and.grade.internet.connection.speee.callback.ActionListener;
import meteor.test.and.grade.internet.connection.speee.callback.RefreshListener;
import meteor.test.and.grade.internet.connection.speee.callback.TapListener;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterBadgeController;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.results.AppInfo;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.storage.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;

/**
 * Lets the user pick which apps are graded. Every change is saved at once and answered with
 * result code 1, so the speed-test card refreshes its list; "Test app performance" saves and
 * answers with code 2, so the card starts a test.
 */
public class AppChooserActivity extends BaseActivity implements RefreshListener {

    /**
     * Every configured app, launcher apps first.
     */
    List<AppInfo> apps = new ArrayList<>();
    /**
     * The apps that already have a row.
     */
    List<AppInfo> displayedApps = new ArrayList<>();
    /**
     * The chosen apps, in the order they were chosen.
     */
    private List<AppInfo> chosenApps = new ArrayList<>();
    MonsterDialog monsterDialog;
    /**
     * Shown until the first rows are in place.
     */
    Placeholder placeholder = new Placeholder();
    private LinearLayout appsLayout;
    private ViewGroup rootView;
    private Handler handler = new Handler();

    /**
     * Raw screen coordinates become the view's position, so its top-left corner follows the
     * finger.
     */
    private static void moveView(View view, MotionEvent motionEvent) {
        view.setX(motionEvent.getRawX());
        view.setY(motionEvent.getRawY());
    }

    /**
     * Makes the view it is set on follow the finger.
     */
    final View.OnTouchListener dragListener = new View.OnTouchListener() {

        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            // Every event is consumed by returning true, handled or not.
            switch (motionEvent.getAction()) {
            default:
                return true;

            case MotionEvent.ACTION_DOWN:
                moveView(view, motionEvent);
                return true;

            case MotionEvent.ACTION_MOVE:
                moveView(view, motionEvent);
                break;
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chooser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rootView = (ViewGroup) findViewById(R.id.activity_app_chooser);
        appsLayout = (LinearLayout) findViewById(R.id.layoutApps);
        placeholder.layout = findViewById(R.id.layoutPlaceholder);

        // Logs the request, then opens MessageMonsterActivity with a REQUEST_MORE_APPS extra.
        findViewById(R.id.tvRequestMoreApps).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Empty label and value -1 are sent with this event.
                AnalyticsTracker.INSTANCE.sendEvent("AppChooserActivity", "Request more apps", "", -1L);
                Intent intent = new Intent(AppChooserActivity.this, MessageMonsterActivity.class);
                intent.putExtra("REQUEST_MORE_APPS", "REQUEST_MORE_APPS");
                startActivity(intent);
            }
        });

        findViewById(R.id.btTestAppPerformance).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // The event is sent first, so it is logged even if testAppPerformance throws.
                AnalyticsTracker.INSTANCE.sendEvent("AppChooserActivity", "Test app performance", "", -1L);
                testAppPerformance();
            }
        });

        // A copy, because the repository refills its own list on every ranking.
        apps = new ArrayList<>(AppRepository.rankApps(this));
        // The rows are added after the first frame, so the placeholder shows meanwhile.
        handler.post(new Runnable() {

            @Override
            public final void run() {
                // A snapshot copy is iterated, so changes to apps during the loop cannot throw
                // ConcurrentModificationException.
                Iterator<AppInfo> iterator = new ArrayList<>(apps).iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    AppInfo appInfo = iterator.next();
                    // Only apps not already in displayedApps are passed on; an empty list does nothing.
                    if (!displayedApps.contains(appInfo)) {
                        addApp(appInfo);
                    }
                } while (true);
            }
        });
    }

    /**
     * Adds a row for the app; it starts chosen when the app has a stored order.
     */
    private void addApp(AppInfo appInfo) {
        displayedApps.add(appInfo);
        new AppViewHolder(appInfo);
    }

    /**
     * Stores the chosen apps; their position in chosenApps becomes their rank.
     */
    private void saveChoices() {
        AppChoiceCache.saveChoices(chosenApps.toArray(new AppInfo[chosenApps.size()]));
    }

    /**
     * Saves the choice and returns code 2, so the speed-test card starts a test at once.
     */
    private void testAppPerformance() {
        saveChoices();
        setResult(2);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rootView != null) {
            MonsterBadgeController controller = MonsterBadgeController.getInstance();
            controller.attachTo(rootView);
            controller.refreshListener = this;
        }
    }

    @Override
    public final void onRefresh() {
        AnalyticsTracker.INSTANCE.sendEvent("AppChooserActivity", "Clicked monster", "show general info dialog", -1);
        MonsterBadgeController.getInstance().setReadyListener(new TapListener() {

            @Override
            public final void onTap() {
                // The dialog is kept on the activity so the button's click handler can hide that same
                // instance.
                monsterDialog = MonsterDialog.getInstance();
                // The button is wired before showMessage so it is ready when the dialog appears.
                monsterDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {

                    @Override
                    public final void onClick(View v) {
                        Preferences.getInstance();
                        // The flag is recorded only when the user taps the button, not when the dialog is
                        // merely shown.
                        Preferences.setFlag("pref_monster_dialog_app_chooser");
                        monsterDialog.hide();
                    }
                });
                monsterDialog.showMessage(getString(R.string.monster_dialog_appchooser_title), getString(R.string.monster_dialog_appchooser_message));
            }
        });
    }

    /**
     * The layout shown in place of the rows until they appear.
     */
    static final class Placeholder {
        View layout;
    }

    /**
     * One app's row: its icon, name and a check box that chooses it.
     */
    final class AppViewHolder {
        final AppInfo appInfo;
        final View content;

        AppViewHolder(final AppInfo appInfo) {
            this.appInfo = appInfo;
            content = getLayoutInflater().inflate(R.layout.app_chooser_item, appsLayout, false);
            ((ImageView) content.findViewById(R.id.ivAppLogo)).setImageResource(appInfo.app.getIconResId(AppChooserActivity.this));
            ((TextView) content.findViewById(R.id.appName)).setText(appInfo.app.name);
            CheckBox chosen = (CheckBox) content.findViewById(R.id.cbAppChosen);
            if (appInfo.ranking != AppRepository.NO_RANKING) {
                // Kept in their stored order, which saveChoices writes back as their rank.
                int index = 0;
                while (index < chosenApps.size() && chosenApps.get(index).ranking < appInfo.ranking) {
                    index++;
                }
                chosenApps.add(index, appInfo);
                chosen.setChecked(true);
            }
            // Set after the initial state, so only the user's changes are saved.
            chosen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        chosenApps.add(appInfo);
                    } else {
                        chosenApps.remove(appInfo);
                    }
                    saveChoices();
                    setResult(1);
                }
            });
            content.setVisibility(View.INVISIBLE);
            appsLayout.addView(content);
            // Once the row is laid out, the placeholder slides up out of sight and the row takes
            // its place.
            content.post(new Runnable() {

                @Override
                public final void run() {
                    new PositionAnimator(AppChooserActivity.this).moveToAndNotify(placeholder.layout, placeholder.layout.getX(),
                            -placeholder.layout.getHeight(), 200, new ActionListener() {

                        @Override
                        public final void onAction() {
                            // Content becomes visible and the placeholder layout is removed in one step, so they never
                            // show together.
                            content.setVisibility(View.VISIBLE);
                            placeholder.layout.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }
}
