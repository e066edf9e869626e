// Stands in for the measurement SDK's column key interface (com.opensignal.datacollection.j.e).
package com.opensignal.datacollection.j;

/**
 * One column of a table built with {@link f}: its name, its Java value type and the database
 * version that added it.
 */
public interface e {
    String a();

    Class b();

    int c();
}
