// Stands in for the measurement SDK's public IP column keys (com.opensignal.datacollection.measurements.b.at).
package com.opensignal.datacollection.measurements.b;

public class at {

    public enum a_2 implements com.opensignal.datacollection.j.e {
        PUBLIC_IP(String.class);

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
