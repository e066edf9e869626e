// Stands in for the measurement SDK's entry point and background collection (com.opensignal.datacollection.g_2).
package com.opensignal.datacollection;

import android.content.Context;
import android.util.Log;

import com.opensignal.datacollection.b.d;
import com.opensignal.datacollection.measurements.e.f;
import com.opensignal.datacollection.measurements.e.g;
import com.opensignal.datacollection.measurements.e.j;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Background collection: while enabled, a speed test runs every base interval divided by the
 * frequency scale (1 low, 2 normal, 4 high). The base interval is the system property
 * speedtest.background.interval.ms, four hours by default. Results are logged only.
 */
public class g_2 {
    private static final long DEFAULT_BASE_INTERVAL_MS = 4 * 60 * 60 * 1000L;

    public static Context a;
    private static boolean enabled;
    private static int scale = 2;
    private static long periodMs;
    private static ScheduledExecutorService scheduler;
    private static ScheduledFuture<?> schedule;

    /**
     * Sets the SDK up for tests started by the user only: background collection is switched off.
     */
    public static synchronized void a(Context context) throws d {
        init(context);
        enabled = false;
        reschedule();
    }

    public static synchronized void a(Context context, boolean enabled) throws d {
        init(context);
        g_2.enabled = enabled;
        reschedule();
    }

    public static synchronized void b(Context context, int scale) throws d {
        init(context);
        g_2.scale = scale;
        reschedule();
    }

    /**
     * The interval of the background schedule in ms, or 0 when none runs.
     */
    public static synchronized long scheduledPeriodMs() {
        return periodMs;
    }

    private static void init(Context context) throws d {
        if (context == null && a == null) {
            throw new d("The SDK has no context");
        }
        if (context != null) {
            a = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private static void reschedule() {
        if (schedule != null) {
            schedule.cancel(false);
            schedule = null;
        }
        periodMs = 0;
        if (!enabled || scale <= 0) {
            return;
        }
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable task) {
                    Thread thread = new Thread(task, "background-measurement");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        periodMs = Math.max(1L, Long.getLong("speedtest.background.interval.ms", DEFAULT_BASE_INTERVAL_MS) / scale);
        schedule = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Runs on the scheduler thread; skipped while another test runs.
                new g(new j() {
                    @Override
                    public void a(g runner, f.a_2 state) {
                        if (state == f.a_2.JUST_COMPLETED) {
                            Log.i("BackgroundMeasurement", runner.toString());
                        }
                    }
                }, false).run();
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }
}
