// Stands in for the measurement SDK's "measurement finished" listener (com.opensignal.datacollection.measurements.e.i).
package com.opensignal.datacollection.measurements.e;

public interface i {
    void a();
}
