// Stands in for the measurement SDK's Wi-Fi column keys (com.opensignal.datacollection.measurements.b.m).
package com.opensignal.datacollection.measurements.b;

public class m {

    public enum a_2 implements com.opensignal.datacollection.j.e {
        WF_SSID(String.class),
        WF_IP(Integer.class);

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
