// Stands in for the measurement SDK's table helper (com.opensignal.datacollection.j.f).
package com.opensignal.datacollection.j;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds column definitions and upgrade statements from column keys. The category argument is
 * accepted as the callers pass it; every category gets the same SQL.
 */
public class f {

    public static final class a_2 {
        public static final int b = 1;
    }

    /**
     * Column definitions in array order, for example "TIME INTEGER,PUBLIC_IP TEXT".
     */
    public static String a(e[] columns, int category) {
        StringBuilder definitions = new StringBuilder();
        for (e column : columns) {
            if (definitions.length() > 0) {
                definitions.append(',');
            }
            definitions.append(column.a()).append(' ').append(sqlType(column.b()));
        }
        return definitions.toString();
    }

    /**
     * One ADD COLUMN statement for each column added after oldVersion and up to newVersion; none
     * when newVersion is not above oldVersion.
     */
    public static List<String> a(int newVersion, int oldVersion, String table, e[] columns, int category) {
        List<String> statements = new ArrayList<>();
        for (e column : columns) {
            if (column.c() > oldVersion && column.c() <= newVersion) {
                statements.add("ALTER TABLE " + table + " ADD COLUMN " + column.a() + " " + sqlType(column.b()));
            }
        }
        return statements;
    }

    private static String sqlType(Class type) {
        if (type == Integer.class || type == Long.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == Double.class || type == Float.class) {
            return "REAL";
        }
        return "TEXT";
    }
}
