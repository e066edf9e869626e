package meteor.test.and.grade.internet.connection.speee;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speee.monster.MonsterBadgeController;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speee.storage.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;
import speedtestserver.SpeedTestServer;

/**
 * Shared by the tests: one local speed-test server for the whole run, and a reset of the app's static
 * singletons, which would otherwise outlive the Application that Robolectric makes anew for each test.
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
