// Stands in for the measurement SDK's user experience report sender (com.opensignal.datacollection.measurements.l).
package com.opensignal.datacollection.measurements;

import android.util.Log;

import com.opensignal.datacollection.measurements.b.au;

/**
 * Hands one report on: it is logged with the trigger of its task and kept as the last report.
 */
public class l {
    private static volatile au lastReport;
    private final au report;

    public l(au report) {
        this.report = report;
    }

    public void a(ac task) {
        lastReport = report;
        Log.i("ExperienceReport", task.trigger + " " + task.type + " " + report);
    }

    /**
     * The report most recently handed on, or null before the first.
     */
    public static au lastReport() {
        return lastReport;
    }
}
