// Stands in for the measurement SDK's speed test control and its states (com.opensignal.datacollection.measurements.e.f).
package com.opensignal.datacollection.measurements.e;

/**
 * Keeps the speed test that is currently running, so that it can be stopped without a handle.
 */
public class f {
    private static g current;

    /**
     * The states of a speed test, in the order they are reported. c() is true while the phase
     * the state belongs to has failed in the current test.
     */
    public enum a_2 {
        NOT_STARTED,
        PRE_TEST_RUNNING,
        PING_RUNNING,
        DL_PREPARING,
        DL_STARTED,
        DL_RUNNING,
        UL_PREPARING,
        UL_STARTED,
        UL_RUNNING,
        JUST_COMPLETED;

        private volatile boolean failed;

        public boolean c() {
            return failed;
        }

        void a(boolean failed) {
            this.failed = failed;
        }
    }

    /**
     * Stops the running test; no state or completion callback follows. Does nothing when no test
     * runs.
     */
    public static void c() {
        g runner;
        synchronized (f.class) {
            runner = current;
            current = null;
        }
        if (runner != null) {
            runner.cancel();
        }
    }

    /**
     * Makes runner the current test. With replace, a running test is stopped first; without it,
     * the runner is refused while another test runs.
     */
    static boolean start(g runner, boolean replace) {
        g previous;
        synchronized (f.class) {
            previous = current;
            if (previous != null && !replace) {
                return false;
            }
            current = runner;
        }
        if (previous != null) {
            previous.cancel();
        }
        return true;
    }

    static synchronized void finished(g runner) {
        if (current == runner) {
            current = null;
        }
    }
}
