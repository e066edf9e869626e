// Stands in for the measurement SDK's measurement task (com.opensignal.datacollection.measurements.ac).
package com.opensignal.datacollection.measurements;

import com.opensignal.datacollection.measurements.e.j;

/**
 * What to measure and who hears about it. The third and fourth arguments are taken as the callers
 * pass them (null and true) and change nothing here.
 */
public class ac {
    final String trigger;
    final ad.a_2 type;
    long startTime = System.currentTimeMillis();
    j stateListener;

    public ac(String trigger, ad.a_2 type, Object extra, boolean flag) {
        this.trigger = trigger;
        this.type = type;
    }

    /**
     * The time stored with the result, in epoch milliseconds.
     */
    public void a(long startTime) {
        this.startTime = startTime;
    }

    public void a(j stateListener) {
        this.stateListener = stateListener;
    }
}
