// Stands in for the measurement SDK's measurement type holder (com.opensignal.datacollection.measurements.ad).
package com.opensignal.datacollection.measurements;

public class ad {

    public enum a_2 {
        SPEED,
        CORE_X_REPORT
    }
}
