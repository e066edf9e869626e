/*
 * Runs the settings hub under Robolectric with Calendar.getInstance answered from a system
 * property, then drives its holiday mode by taps and counts the snowflake views it adds.
 * DateRunner appends the Today interceptor to the runner's list, and Today.now builds the date the
 * hub sees. Each test sets "settings.today" before tapping, and tearDown clears it so later tests
 * see the real date. Frames are paused in setUp, so the flakes' animations advance only as the
 * looper clock is moved.
 */
package meteor.test.and.grade.internet.connection.speee;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.Function;

import java.lang.reflect.Field;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import meteor.test.and.grade.internet.connection.speee.activities.BaseActivity;
import meteor.test.and.grade.internet.connection.speee.activities.SettingsActivity;
import meteor.test.and.grade.internet.connection.speee.effects.snowfall.SnowfallGenerator;
import meteor.test.and.grade.internet.connection.speee.effects.snowfall.Snowflake;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The hidden holiday mode of the settings hub. The hub reads today's date from Calendar.getInstance(), so
 * this runner has SettingsActivity instrumented and answers that call with the date in the system property
 * "settings.today" (yyyy-MM-dd) when it is set.
 */
@RunWith(SettingsHolidayTest.DateRunner.class)
@Config(instrumentedPackages = "meteor.test.and.grade.internet.connection.speee.activities.SettingsActivity")
public class SettingsHolidayTest {

    public static class DateRunner extends RobolectricTestRunner {
        public DateRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            // Keeps every interceptor the base runner finds and adds Today, so the instrumented
            // class still gets the standard interceptions besides the date one.
            List<Interceptor> all = new ArrayList<>(super.findInterceptors());
            all.add(new Today());
            return all;
        }
    }

    public static class Today extends Interceptor {
        public Today() {
            // The reference gives only the class and the method name, so the match is by name
            // rather than by parameter list.
            super(new MethodRef(Calendar.class, "getInstance"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            // The returned function ignores the class, instance and arguments of the intercepted
            // call and always answers with now().
            return new Function<Object, Object>() {
                @Override
                public Object call(Class<?> type, Object instance, Object[] params) {
                    return now();
                }
            };
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            // findStatic resolves only a method of exactly the requested type; now takes no
            // arguments and returns Calendar, which fits the no-argument getInstance call.
            return MethodHandles.lookup().findStatic(Today.class, "now", type);
        }

        public static Calendar now() {
            // Today is outside the instrumented SettingsActivity, so this call reaches the real
            // Calendar; the time of day stays the real one, and only year, month and day are
            // replaced below.
            Calendar calendar = Calendar.getInstance();
            String day = System.getProperty("settings.today");
            if (day != null) {
                // Calendar months count from zero, so "2026-12-24" becomes set(2026, 11, 24). A
                // value that does not split into three numeric parts throws here.
                String[] part = day.split("-");
                calendar.set(Integer.parseInt(part[0]), Integer.parseInt(part[1]) - 1, Integer.parseInt(part[2]));
            }
            return calendar;
        }
    }

    private SettingsActivity hub;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        // Reset first, since the tests read Preferences and the tracker's hit list, which are
        // shared across activity instances.
        TestSupport.resetSingletons();
        hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The content frame is where the flakes are counted; flakes() looks only at its direct
        // children.
        content = hub.findViewById(android.R.id.content);
        // Frames then run only as the clock moves, so the flakes stay in their start delay.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Clears the date so the real clock answers Calendar.getInstance in any later test.
        System.clearProperty("settings.today");
    }

    /** Taps the hidden holiday label, as its click listener is still attached, and lets a layout pass run. */
    private void tapHolidayLabel() {
        hub.findViewById(R.id.tvHolidayMode).performClick();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private List<ValueAnimator> flakeAnimators() throws Exception {
        // snowfallGenerator is private in BaseActivity, so getDeclaredField must name that
        // declaring class, not SettingsActivity, before reading the hub's generator.
        Field field = BaseActivity.class.getDeclaredField("snowfallGenerator");
        field.setAccessible(true);
        List<ValueAnimator> animators = new ArrayList<>();
        for (Snowflake flake : ((SnowfallGenerator) field.get(hub)).flakes) {
            animators.addAll(flake.animators);
        }
        return animators;
    }

    /**
     * Counts only ImageView children of the content frame, which the test treats as the flakes;
     * other children are ignored.
     */
    private int flakes() {
        int count = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ImageView) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void inTheHolidaysSwitchingOnStartsSnowfallAndOffRemovesEveryFlake() throws Exception {
        System.setProperty("settings.today", "2026-12-24");
        tapHolidayLabel();
        // In the holidays the first tap leaves the mode off; only the second tap turns it on.
        assertFalse(Preferences.isHolidaysMode());
        // Hits are counted from here so the single expected event is the one sent by the
        // switching-on tap.
        int hits = AnalyticsTracker.INSTANCE.tracker.getSentHits().size();
        tapHolidayLabel();
        assertTrue(Preferences.isHolidaysMode());
        assertEquals(hits + 1, AnalyticsTracker.INSTANCE.tracker.getSentHits().size());
        assertEquals(100, flakes());
        List<ValueAnimator> falling = flakeAnimators();
        assertTrue(falling.get(0).isStarted());
        // The last child is kept so it can still be checked after it has been removed from the
        // layout.
        View flake = content.getChildAt(content.getChildCount() - 1);

        tapHolidayLabel();
        assertFalse(Preferences.isHolidaysMode());
        assertEquals(0, flakes());
        // Switching off must stop each animator captured while on, not only detach the views.
        for (ValueAnimator animator : falling) {
            assertFalse(animator.isStarted());
        }
        // a removed flake neither falls nor sways any more
        float x = flake.getX();
        // Ten seconds of looper time, compared with a delta of 0, must leave x exactly unchanged.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(x, flake.getX(), 0f);

        // The switch toggles the mode directly, without the label's first tap.
        hub.findViewById(R.id.switchHolidaysMode).performClick();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(100, flakes());
        hub.findViewById(R.id.switchHolidaysMode).performClick();
        // Removal is checked with no looper idle, while adding needed one.
        assertEquals(0, flakes());
    }

    @Test
    public void snowFallsFromDecember18ToJanuary7Only() {
        // The days on each side of the window's edges: 17 Dec and 8 Jan expect no flakes, 18 Dec
        // and 7 Jan the full 100.
        String[] days = {"2026-12-17", "2026-12-18", "2027-01-07", "2027-01-08"};
        int[] expected = {0, 100, 100, 0};
        for (int i = 0; i < days.length; i++) {
            System.setProperty("settings.today", days[i]);
            tapHolidayLabel();
            tapHolidayLabel();
            // The day is the assertion message, so a failure names the date checked.
            assertEquals(days[i], expected[i], flakes());
        }
    }
}
