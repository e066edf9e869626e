/*
 * Builds one stored speed test from a database Cursor row and offers display helpers. Each column
 * is read by the name its key supplies. The constructor chooses which upload column to use,
 * converts the packed Wi-Fi address to dotted text and reduces five median latency columns to the
 * smallest one. ConnectionInfo and the rating code read downloadSpeed, uploadSpeed and minLatency
 * from here.
 */
package meteor.test.and.grade.internet.connection.speee.results;

import android.database.Cursor;

import com.opensignal.datacollection.j.e;
import com.opensignal.datacollection.measurements.b.af;
import com.opensignal.datacollection.measurements.b.at;
import com.opensignal.datacollection.measurements.b.bq;
import com.opensignal.datacollection.measurements.b.bt;
import com.opensignal.datacollection.measurements.b.j;
import com.opensignal.datacollection.measurements.b.m;
import com.opensignal.datacollection.measurements.e.g;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase.SpeedColumn;

public final class SpeedResult {
    public long downloadSpeed;
    public int connectionType;
    public int rowId;
    public double latitude;
    public double longitude;
    long timestamp;
    public String customName;
    public String appPerformance;
    public String publicIp;
    public String wifiIp;
    private String wifiSsid;
    private String networkName;
    private int networkTypeCode;
    private String simNetworkName;
    private String networkType;
    public long minLatency;
    public long uploadSpeed;

    public SpeedResult() {
    }

    /**
     * Reads the row at the cursor's current position, and column 0 must hold the row id. The
     * cursor is neither moved nor closed here.
     */
    public SpeedResult(Cursor cursor) {
        rowId = cursor.getInt(0);
        customName = readString(cursor, SpeedColumn.KEY_USER_CHOSEN_NAME);
        timestamp = readLong(cursor, bq.a_2.TIME);
        latitude = readDouble(cursor, af.a_2.LATITUDE);
        longitude = readDouble(cursor, af.a_2.LONGITUDE);
        connectionType = readInt(cursor, bt.a_2.NETWORK_CONNECTION_TYPE);
        networkType = readString(cursor, j.a_2.NETWORK_TYPE);
        networkTypeCode = readInt(cursor, j.a_2.NETWORK_TYPE_INT);
        networkName = readString(cursor, j.a_2.NETWORK_NAME);
        simNetworkName = readString(cursor, j.a_2.NETWORK_NAME_SIM);
        downloadSpeed = readLong(cursor, g.c_2.SP_DL_SPEED_TRIMMED);

        // A monitor type of 1 selects the SP_UL_SPEED_TRIMMED column; every other value selects
        // the _BUFF column.
        int uploadMeasurementType = readInt(cursor, g.c_2.SP_UL_MONITOR_TYPE);
        if (uploadMeasurementType == 1) {
            uploadSpeed = readLong(cursor, g.c_2.SP_UL_SPEED_TRIMMED);
        } else {
            uploadSpeed = readLong(cursor, g.c_2.SP_UL_SPEED_TRIMMED_BUFF);
        }
        publicIp = readString(cursor, at.a_2.PUBLIC_IP);
        wifiSsid = readString(cursor, m.a_2.WF_SSID);
        int wifiIpInt = readInt(cursor, m.a_2.WF_IP);
        // The int holds the address lowest byte first, so 0x0101A8C0 formats as 192.168.1.1.
        // Masking with 0xff after each shift keeps every part in 0..255 even when the int is
        // negative.
        wifiIp = String.format("%d.%d.%d.%d",
                (wifiIpInt & 0xff),
                (wifiIpInt >> 8 & 0xff),
                (wifiIpInt >> 16 & 0xff),
                (wifiIpInt >> 24 & 0xff));

        // Reads SP_HTTP_LAT_0_MEDIAN through SP_HTTP_LAT_4_MEDIAN and keeps the smallest; for
        // example, 40, 35, 60, 38 and 45 give 35.
        List<g.c_2> latencyKeys = latencyKeys("MEDIAN");
        List<Long> latencies = new ArrayList<>();
        for (g.c_2 key : latencyKeys) {
            latencies.add(readLong(cursor, key));
        }
        minLatency = minOf(latencies);

        appPerformance = readString(cursor, SpeedColumn.KEY_APP_PERFORMANCE);
    }

    /**
     * Returns Long.MAX_VALUE for an empty list, though the constructor always passes five values.
     */
    private static long minOf(List<Long> values) {
        long min = Long.MAX_VALUE;
        for (long value : values) {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }

    /**
     * Builds five constant names from one pattern and looks each up by name with valueOf.
     */
    private static List<g.c_2> latencyKeys(String which) {
        List<g.c_2> keys = new ArrayList<>();
        for (int i = 0; i < 5; ++i) {
            keys.add(g.c_2.valueOf("SP_HTTP_LAT_" + i + "_" + which));
        }
        return keys;
    }

    /**
     * Looks up the column whose name key.a() returns, then reads it from the current row; the
     * other read helpers below work the same way.
     */
    private static String readString(Cursor cursor, e key) {
        int index = cursor.getColumnIndex(key.a());
        return cursor.getString(index);
    }

    private static int readInt(Cursor cursor, e key) {
        int index = cursor.getColumnIndex(key.a());
        return cursor.getInt(index);
    }

    private static double readDouble(Cursor cursor, e key) {
        int index = cursor.getColumnIndex(key.a());
        return cursor.getDouble(index);
    }

    private static long readLong(Cursor cursor, e key) {
        int index = cursor.getColumnIndex(key.a());
        return cursor.getLong(index);
    }

    /**
     * A non-empty customName wins. Otherwise type 1 gives the SSID or an empty string, type 0
     * gives the localised mobile label, and any other type gives the network name, falling back to
     * the SSID, which may be null.
     */
    public final String getDisplayName() {
        if (!(customName == null || customName.isEmpty())) {
            return customName;
        }

        // 1: Wi-Fi connection, named by its SSID; 0: mobile connection
        if (connectionType == 1) {
            if (wifiSsid == null) {
                return "";
            } else {
                return wifiSsid;
            }
        } else if (connectionType == 0) {
            return Application.getAppContext().getString(R.string.mobile_label);
        }

        if (networkName == null || networkName.isEmpty()) {
            return wifiSsid;
        }
        return networkName;
    }

    /**
     * Multiplies by 10 in long arithmetic, then divides by 8 as a float and rounds; a
     * downloadSpeed of 800 gives 1000.
     */
    public final long getDownloadBytes() {
        return Math.round(10 * downloadSpeed / 8f);
    }
}
