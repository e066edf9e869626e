// Stands in for the measurement SDK's speed test state listener (com.opensignal.datacollection.measurements.e.j).
package com.opensignal.datacollection.measurements.e;

/**
 * Called from the measuring thread with the running test and each state it enters.
 */
public interface j {
    void a(g runner, f.a_2 state);
}
