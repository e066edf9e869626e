/*
 * Provides the three pages of a ViewPager in a fixed order (speed test, map, history); each
 * fragment is created with its position, and each page is titled from string resources.
 */
package meteor.test.and.grade.internet.connection.speee.adapters;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.history.HistoryFragment;
import meteor.test.and.grade.internet.connection.speee.history.MapFragment;
import meteor.test.and.grade.internet.connection.speee.history.SpeedTestFragment;

public final class SpeedTestPagerAdapter extends FragmentPagerAdapter {

    /**
     * Read once per adapter from the application context, so the adapter must be built after
     * Application.onCreate; the order matches getItem's cases.
     */
    private String[] titles = new String[]{Application.getAppContext().getString(R.string.speedtest),Application.getAppContext().getString(R.string.map), Application.getAppContext().getString(R.string.history)};

    public SpeedTestPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                return SpeedTestFragment.newInstance(position);
            case 1:
                return MapFragment.newInstance(position);
            case 2:
                return HistoryFragment.newInstance(position);
            // Any position beyond 2 falls back to the speed test page.
            default:
                return SpeedTestFragment.newInstance(0);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Has no fallback: positions outside 0 to 2 throw ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public int getCount() {
        return 3;
    }
}
