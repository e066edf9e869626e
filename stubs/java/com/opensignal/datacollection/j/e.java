// Stands in for the measurement SDK's column key interface (com.opensignal.datacollection.j.e).
package com.opensignal.datacollection.j;

/**
 * One column of a table built with {@link f}: its name, its Java value type and the database
 * version that added it. A column of an enum is named after its constant and, unless it says
 * otherwise, belongs to the first version of the table.
 */
public interface e {
    String name();

    default String a() {
        return name();
    }

    Class b();

    default int c() {
        return 1;
    }
}
