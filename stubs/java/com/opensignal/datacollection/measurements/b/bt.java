// Stands in for the measurement SDK's connection type column keys (com.opensignal.datacollection.measurements.b.bt).
package com.opensignal.datacollection.measurements.b;

public class bt {

    public enum a_2 implements com.opensignal.datacollection.j.e {
        NETWORK_CONNECTION_TYPE(Integer.class);

        final Class type;

        a_2(Class type) {
            this.type = type;
        }

        @Override
        public final Class b() {
            return this.type;
        }
    }
}
