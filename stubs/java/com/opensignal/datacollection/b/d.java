// Stands in for the measurement SDK's "SDK not initialised" exception (com.opensignal.datacollection.b.d).
package com.opensignal.datacollection.b;

public class d extends Exception {
    public d(String message) {
        super(message);
    }
}
