// Stands in for the measurement SDK's location column keys (com.opensignal.datacollection.measurements.b.af).
package com.opensignal.datacollection.measurements.b;

public class af {

    public enum a_2 implements com.opensignal.datacollection.j.e {
        LATITUDE(Double.class),
        LONGITUDE(Double.class);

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
