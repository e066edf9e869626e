// Stands in for the measurement SDK's time column keys (com.opensignal.datacollection.measurements.b.bq).
package com.opensignal.datacollection.measurements.b;

public class bq {

    public enum a_2 implements com.opensignal.datacollection.j.e {
        TIME(Long.class);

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
