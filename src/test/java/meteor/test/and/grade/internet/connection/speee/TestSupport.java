package meteor.test.and.grade.internet.connection.speee;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.opensignal.datacollection.measurements.b.af;
import com.opensignal.datacollection.measurements.b.bq;
import com.opensignal.datacollection.measurements.b.bt;
import com.opensignal.datacollection.measurements.b.m;
import com.opensignal.datacollection.measurements.d.c_2;
import com.opensignal.datacollection.measurements.e.g;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import meteor.test.and.grade.internet.connection.speee.monster.MonsterBadgeController;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speee.storage.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import speedtestserver.SpeedTestServer;

/**
 * Shared by the tests: one local speed-test server for the whole run, a reset of the app's static
 * singletons, which would otherwise outlive the Application that Robolectric makes anew for each test, and
 * the helpers that several tests use.
 */
public final class TestSupport {
    private static SpeedTestServer server;

    private TestSupport() {
    }

    /** Starts the local server once, points the measurement at it and keeps each transfer phase short. */
    public static synchronized SpeedTestServer server() throws Exception {
        if (server == null) {
            server = new SpeedTestServer().start(0);
        }
        System.setProperty("speedtest.url", server.url());
        System.setProperty("speedtest.duration.ms", "300");
        return server;
    }

    /** Resolves the MAIN/LAUNCHER intent from the manifest and starts that activity. */
    public static Activity launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Moves the main looper's clock on by this much, running what falls due on the way. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Taps a time slider's step as a finger would: down and up at the step's place on the track. */
    public static void slide(View slider, int step) throws Exception {
        ShadowLooper.idleMainLooper();
        float r = slider.getHeight() / 2f;
        float x = r + (slider.getWidth() - 2 * r) * step / (int) field(slider, "maxStep");
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, r, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, r, 0));
        idle(100);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The last hit the analytics tracker sent. */
    public static Map<String, String> lastHit() {
        List<Map<String, String>> hits = AnalyticsTracker.INSTANCE.tracker.getSentHits();
        return hits.get(hits.size() - 1);
    }

    /** Stores a result as the app does: the snapshot values of c_2, then the measured values. */
    public static int store(long time, String ssid, int type, long down, long up, long latency, double lat, double lon) {
        SpeedDatabase.getInstance();
        ContentValues values = c_2.a(new ContentValues());
        values.put(bq.a_2.TIME.a(), time);
        values.put(g.c_2.SP_DL_SPEED_TRIMMED.a(), down);
        values.put(g.c_2.SP_UL_MONITOR_TYPE.a(), 1);
        values.put(g.c_2.SP_UL_SPEED_TRIMMED.a(), up);
        for (int i = 0; i < 5; i++) {
            values.put(g.c_2.valueOf("SP_HTTP_LAT_" + i + "_MEDIAN").a(), latency + i);
        }
        values.put("PUBLIC_IP", "127.0.0.1");
        values.put(af.a_2.LATITUDE.a(), lat);
        values.put(af.a_2.LONGITUDE.a(), lon);
        values.put(bt.a_2.NETWORK_CONNECTION_TYPE.a(), type);
        values.put(m.a_2.WF_SSID.a(), ssid);
        values.put(m.a_2.WF_IP.a(), 0x0100A8C0);
        return (int) SpeedDatabase.database.insert("speed", null, values);
    }

    /** Forgets the singletons that hold the previous test's database, context or views. */
    public static void resetSingletons() throws Exception {
        clear(SpeedDatabase.class, "instance", "database", "helper");
        clear(AppChoiceCache.class, "instance", "database", "helper");
        clear(MonsterDialog.class, "instance");
        clear(MonsterBadgeController.class, "instance");
        // the share provider keeps the first test's cache folder, which each test has anew
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
