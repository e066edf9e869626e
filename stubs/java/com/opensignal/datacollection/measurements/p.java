// Stands in for the measurement SDK's measurement executor (com.opensignal.datacollection.measurements.p).
package com.opensignal.datacollection.measurements;

import com.opensignal.datacollection.measurements.e.f;
import com.opensignal.datacollection.measurements.e.g;
import com.opensignal.datacollection.measurements.e.i;
import com.opensignal.datacollection.measurements.e.j;

/**
 * Runs a speed test on its own thread and keeps the finished measurement.
 */
public class p {
    private i doneListener;
    private volatile q result;

    public void a(i doneListener) {
        this.doneListener = doneListener;
    }

    /**
     * Starts the test and returns at once; a test already running is stopped. The task's listener
     * hears every state; after JUST_COMPLETED the measurement is kept and the done listener is
     * called. A stopped test calls neither and keeps nothing.
     */
    public void a(ac task) {
        final long startTime = task.startTime;
        final j stateListener = task.stateListener;
        final i done = doneListener;
        Thread worker = new Thread(new g(new j() {
            @Override
            public void a(g runner, f.a_2 state) {
                if (stateListener != null) {
                    stateListener.a(runner, state);
                }
                if (state == f.a_2.JUST_COMPLETED) {
                    result = new q(startTime, runner);
                    if (done != null) {
                        done.a();
                    }
                }
            }
        }, true), "speed-test");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The finished measurement, or null while none has finished.
     */
    public q b() {
        return result;
    }
}
