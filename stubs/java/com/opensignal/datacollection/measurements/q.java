// Stands in for the measurement SDK's finished speed test measurement (com.opensignal.datacollection.measurements.q).
package com.opensignal.datacollection.measurements;

import android.content.ContentValues;

import com.opensignal.datacollection.j.e;
import com.opensignal.datacollection.j.f;
import com.opensignal.datacollection.measurements.b.at;
import com.opensignal.datacollection.measurements.b.bq;
import com.opensignal.datacollection.measurements.e.g;

import java.util.List;

/**
 * The values of one finished speed test: its start time, the public IP, the speeds and the five
 * latency medians.
 */
public class q {
    private static final e[] COLUMNS = {
            bq.a_2.TIME,
            at.a_2.PUBLIC_IP,
            g.c_2.SP_DL_SPEED_TRIMMED,
            g.c_2.SP_UL_MONITOR_TYPE,
            g.c_2.SP_UL_SPEED_TRIMMED,
            g.c_2.SP_UL_SPEED_TRIMMED_BUFF,
            g.c_2.SP_HTTP_LAT_0_MEDIAN,
            g.c_2.SP_HTTP_LAT_1_MEDIAN,
            g.c_2.SP_HTTP_LAT_2_MEDIAN,
            g.c_2.SP_HTTP_LAT_3_MEDIAN,
            g.c_2.SP_HTTP_LAT_4_MEDIAN};

    private final long time;
    private final String publicIp;
    private final long downloadKbps;
    private final long uploadKbps;
    private final long[] latencyMedians;

    q(long time, g runner) {
        this.time = time;
        this.publicIp = runner.publicIp();
        this.downloadKbps = runner.b();
        this.uploadKbps = runner.c();
        this.latencyMedians = runner.latencyMedians();
    }

    public static String a(int category) {
        return f.a(COLUMNS, category);
    }

    public static List<String> a(int newVersion, int oldVersion, String table, int category) {
        return f.a(newVersion, oldVersion, table, COLUMNS, category);
    }

    /**
     * Adds this measurement's columns to values and returns values. The upload speed is measured
     * one way only, so monitor type 1 names the plain column and the buffered one holds the same.
     */
    public ContentValues a(ContentValues values) {
        values.put(bq.a_2.TIME.a(), time);
        values.put(at.a_2.PUBLIC_IP.a(), publicIp);
        values.put(g.c_2.SP_DL_SPEED_TRIMMED.a(), downloadKbps);
        values.put(g.c_2.SP_UL_MONITOR_TYPE.a(), 1);
        values.put(g.c_2.SP_UL_SPEED_TRIMMED.a(), uploadKbps);
        values.put(g.c_2.SP_UL_SPEED_TRIMMED_BUFF.a(), uploadKbps);
        for (int round = 0; round < latencyMedians.length; round++) {
            values.put(g.c_2.valueOf("SP_HTTP_LAT_" + round + "_MEDIAN").a(), latencyMedians[round]);
        }
        return values;
    }
}
