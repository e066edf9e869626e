// Stands in for the measurement SDK's mobile network column keys (com.opensignal.datacollection.measurements.b.j).
package com.opensignal.datacollection.measurements.b;

public class j {

    public enum a_2 implements com.opensignal.datacollection.j.e {
        NETWORK_TYPE(String.class),
        NETWORK_TYPE_INT(Integer.class),
        NETWORK_NAME(String.class),
        NETWORK_NAME_SIM(String.class);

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
