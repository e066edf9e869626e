/*
 * Shows the ranked app experiences as a pager of cards that the user swipes sideways, with one
 * fragment per AppInfo. onCreate sets up the toolbar and attaches the adapter while the list is
 * still null. It then loads the list from AppRepository, refreshes the adapter and jumps to the
 * page index passed in the launch intent. Each page selection is reported to analytics with the
 * app's name. onResume measures the toolbar height once per process, after the first layout pass.
 */
package meteor.test.and.grade.internet.connection.speee.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.util.List;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.results.AppInfo;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.history.ExperienceFragment;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;
import meteor.test.and.grade.internet.connection.speee.tracking.LayoutUtils;

public class GradeAppExperienceActivity extends BaseActivity {
    private ViewGroup rootLayout;
    private ViewPager pager;
    private List<AppInfo> experiences;
    private Toolbar toolbar;
    /**
     * Static, so it is shared by every instance. -1 means the height has not been measured yet,
     * and onResume only measures while it still holds that value.
     */
    private static float toolbarHeight = -1;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView. On API 21 and up, the enter
        // transition is also postponed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            ActivityCompat.postponeEnterTransition(this);
        }
        setContentView(R.layout.activity_grade_app_experience);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.toolbar_grade_app_experience);
        pager = (ViewPager)findViewById(R.id.pager);
        // The adapter is attached before the list is loaded. getCount returns 0 while experiences
        // is null, so the pager starts empty.
        PagerAdapter adapter = new ExperienceAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                try {
                    // The guard covers a selection that arrives before the list is loaded. A
                    // position past the end of the list is caught below and reported instead of
                    // crashing the screen.
                    if (experiences != null && !experiences.isEmpty()) {
                        AnalyticsTracker.INSTANCE.sendEvent(
                            GradeAppExperienceActivity.class.getSimpleName(),
                            "Scrolled to view performance", experiences.get(position).app.name,
                            position);
                    }
                } catch (IndexOutOfBoundsException e) {
                    ErrorLogger.report(e);
                }
            }

            @Override public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
        // With clipping off, the side padding leaves room where the previous and next cards are
        // drawn. For pager width W and padding P, each page is W − 2P wide.
        pager.setClipToPadding(false);
        int padding = (int)getResources().getDimension(R.dimen.app_performance_card_preview_width);
        LayoutUtils.setPaddingCompat(pager, padding, 0, padding, 0);
        // negative margin lets the neighbouring cards show inside the padding
        pager.setPageMargin(-2 * padding);
        // This fills experiences. Setting the offscreen limit to the list size keeps every page's
        // fragment alive, instead of rebuilding pages as they scroll away.
        experiences = AppRepository.getAppsByRank(this);
        pager.setOffscreenPageLimit(experiences.size());
        // Needed because the adapter counted 0 pages when it was attached. Without this call, the
        // pager would not know about the loaded list before setCurrentItem runs.
        adapter.notifyDataSetChanged();
        // ViewPager clamps an index beyond the last page to the last page.
        pager.setCurrentItem(startPosition());
        rootLayout = (ViewGroup)findViewById(R.id.activity_app_experience);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private int startPosition() {
        Intent intent = getIntent();
        // Falls back to the first page when there is no intent or no extra.
        return intent != null ? intent.getIntExtra("extra_item_nr", 0) : 0;
    }

    @Override public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override public void onResume() {
        super.onResume();
        // The toolbar has no height until it is laid out, so the height is read in the first
        // global layout pass. The listener removes itself so it runs only once.
        if (rootLayout != null && toolbarHeight == -1) {
            rootLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        toolbarHeight = toolbar.getHeight();
                    }
                });
        }
    }

    /**
     * Builds each page fragment on demand from the shared list, passing the app and its page
     * position.
     */
    private final class ExperienceAdapter extends FragmentStatePagerAdapter {

        public ExperienceAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int position) {
            // ViewPager only asks for positions below getCount, so the list is non-null here.
            AppInfo experience = experiences.get(position);
            return ExperienceFragment.newInstance(experience.app, position);
        }

        @Override public int getCount() {
            return experiences == null ? 0 : experiences.size();
        }
    }
}
