/*
 * Stores speed-test results in one SQLite table named speed and answers the lookups and aggregates
 * built on it. getInstance lazily creates the singleton and opens a writable database under the
 * class lock. The static methods read the shared static database field directly, so getInstance
 * must have run first. The create statement joins an autoincrement _id with strings from c_2.a,
 * q.a and f.a over SpeedColumn. Upgrades run statements from the same three sources and fall back
 * to dropping and recreating the table on an SQL error. Rows come back as SpeedResult objects
 * built from cursors.
 */
package meteor.test.and.grade.internet.connection.speee.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import com.opensignal.datacollection.j.e;
import com.opensignal.datacollection.j.f;
import com.opensignal.datacollection.measurements.b.bq;
import com.opensignal.datacollection.measurements.d.c_2;
import com.opensignal.datacollection.measurements.f.d;
import com.opensignal.datacollection.measurements.q;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.tracking.DateFormatter;

public class SpeedDatabase implements d {
    /**
     * The static query methods use this directly and need getInstance to have run once; volatile
     * makes the double-checked open below visible to other threads.
     */
    public static volatile SQLiteDatabase database;
    private static SpeedDbHelper helper;
    private static volatile SpeedDatabase instance;

    private static final class SpeedDbHelper extends SQLiteOpenHelper {
        SpeedDbHelper(Context context) {
            // Version 3031000; a file with a lower stored version goes through onUpgrade, one with
            // a higher version through onDowngrade.
            super(context, "speed_frontend", null, 3031000);
        }

        @Override
        public final void onCreate(SQLiteDatabase database) {
            List<String> createStrings = new ArrayList();
            // The table is an autoincrement _id followed by the strings returned by c_2.a, q.a and
            // f.a over SpeedColumn, joined with commas.
            createStrings.add("create table speed (_id INTEGER PRIMARY KEY AUTOINCREMENT," + c_2.a(f.a_2.b) + "," + q.a(f.a_2.b) + "," + f.a(SpeedColumn.values(), f.a_2.b) + " )");
            Iterator iterator = createStrings.iterator();
            while (iterator.hasNext()) {
                database.execSQL((String) iterator.next());
            }
        }

        @Override
        public final void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Any downgrade drops the speed table and recreates it empty, discarding stored
            // results.
            recreateTables(database);
        }

        private void recreateTables(SQLiteDatabase database) {
            database.execSQL("drop table speed");
            onCreate(database);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Statements run in the order q.a, c_2.a, SpeedColumn.
            List<String> measurementUpdate = q.a(newVersion, oldVersion, "speed", f.a_2.b);
            List<String> snapshotUpdate = c_2.a(newVersion, oldVersion, "speed", f.a_2.b);
            List<String> speedUpdate = SpeedColumn.getUpgradeStatements(newVersion, oldVersion, "speed", f.a_2.b);
            List<String> updateStrings = new ArrayList();
            updateStrings.addAll(measurementUpdate);
            updateStrings.addAll(snapshotUpdate);
            updateStrings.addAll(speedUpdate);
            try {
                Iterator iterator = updateStrings.iterator();
                while (iterator.hasNext()) {
                    database.execSQL((String) iterator.next());
                }
            } catch (SQLException e) {
                // If any statement fails, the table is dropped and recreated empty, so earlier
                // statements in the batch no longer matter.
                recreateTables(database);
            }
        }
    }

    /**
     * c() returns each constant's version number, which getUpgradeStatements passes to f.a along
     * with the rest of the enum.
     */
    public enum SpeedColumn implements e {
        KEY_USER_CHOSEN_NAME(Integer.class, 3021000),
        KEY_APP_PERFORMANCE(String.class, 3022000);

        final Class type;
        final int version;

        private SpeedColumn(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        @Override
        public final String a() {
            return name();
        }

        @Override
        public final Class b() {
            return this.type;
        }

        @Override
        public final int c() {
            return this.version;
        }

        public static List<String> getUpgradeStatements(int newVersion, int oldVersion, String tableName, int category) {
            return f.a(newVersion, oldVersion, tableName, values(), category);
        }
    }

    /**
     * getExtremeSpeed uses max for MAX_ORDER and min for any other value.
     */
    public static final class SpeedOrder {
        public static final int MAX_ORDER = 1;
        public static final int MIN_ORDER = 2;
        private static final int[] ORDER_VALUES = new int[]{MAX_ORDER, MIN_ORDER};

        protected SpeedOrder() {
        }
    }

    private SpeedDatabase() {
        // Sets the static helper that getInstance needs to open the database.
        helper = new SpeedDbHelper(Application.getAppContext());
    }

    @Override
    public final SQLiteDatabase b() {
        // Goes through getInstance, so the database is opened if it was not already.
        return getInstance().database;
    }

    public static SpeedDatabase getInstance() {
        // Both fields are checked again under the class lock. Creating the instance first
        // guarantees that helper is set before getWritableDatabase is called.
        if (instance == null || database == null) {
            synchronized (SpeedDatabase.class) {
                if (instance == null) {
                    instance = new SpeedDatabase();
                }
                if (database == null) {
                    database = helper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    public static long getLastId() {
        // Highest _id, which with AUTOINCREMENT is the most recently inserted row.
        return DatabaseUtils.longForQuery(database, "select max(_id) from speed", null);
    }

    public static long insertSpeed(q speed) {
        // Null input returns -1, the same value insert returns when it fails; otherwise the result
        // is the new row's _id.
        if (speed == null) {
            return -1;
        }
        return database.insert("speed", null, speed.a(c_2.a(new ContentValues())));
    }

    public static SpeedResult getSpeedById(long id) {
        SpeedResult speedObject = null;
        // Returns null when no row has that _id or when building the SpeedResult throws.
        Cursor cursor = database.rawQuery("select * from speed where _id=" + id, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    speedObject = new SpeedResult(cursor);
                }
            } catch (Exception e) {
            } finally {
                cursor.close();
            }
        }
        return speedObject;
    }

    public static SpeedResult getLastSpeed() {
        SpeedResult speedObject = null;
        // Returns the newest row by _id, or null on an empty table or if the SpeedResult cannot be
        // built.
        Cursor cursor = database.rawQuery("select * from speed where _id= (select max(_id) from speed)", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    speedObject = new SpeedResult(cursor);
                }
            } catch (Exception e) {
            } finally {
                cursor.close();
            }
        }
        return speedObject;
    }

    public static List<SpeedResult> getSpeedsSince(DateFormatter.TimeRange range) {
        long limit = System.currentTimeMillis();
        if (range == DateFormatter.TimeRange.DAY) {
            // start of the current day in local time
            Calendar calDefault = Calendar.getInstance();
            // At UTC+2 and 10:00 local time,
            // adding 2 h gives local wall time and flooring to 86400000 ms gives local midnight.
            // Subtracting the 2 h turns that back into epoch millis.
            long timeOffset = calDefault.get(Calendar.ZONE_OFFSET) + calDefault.get(Calendar.DST_OFFSET) + limit;
            limit = (DateUtils.DAY_IN_MILLIS * (timeOffset / DateUtils.DAY_IN_MILLIS)) - (calDefault.get(Calendar.ZONE_OFFSET) + calDefault.get(Calendar.DST_OFFSET));
        } else {
            // Other ranges look back a fixed span: with range.millis of 3600000, only rows from
            // the last hour qualify.
            limit -= range.millis;
        }
        // The comparison is strict, so a row stamped exactly at the limit is left out; results
        // come newest first by _id.
        Cursor cursor = database.rawQuery("select * from speed where " + bq.a_2.TIME.a() + " >" + limit + " order by _id desc", null);
        List<SpeedResult> results = new ArrayList();
        if (cursor != null) {
            results = readSpeeds(cursor);
            cursor.close();
        }
        return results;
    }

    /**
     * Builds one SpeedResult per row in cursor order. If a row fails, reading stops and the rows
     * built so far are returned; the caller closes the cursor.
     */
    private static List<SpeedResult> readSpeeds(Cursor cursor) {
        List<SpeedResult> ret = new ArrayList();
        try {
            if (cursor.moveToFirst()) {
                do {
                    ret.add(new SpeedResult(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Counts every stored result and returns 0 if longForQuery finds no row to read.
     */
    public static long countRows() {
        try {
            return DatabaseUtils.longForQuery(database, "select count(*) from speed", null);
        } catch (SQLiteDoneException e) {
            return 0;
        }
    }

    public static long getFirstTimestamp() {
        try {
            // Reads the time of the first row in the table's scan order, with no sort applied;
            // returns 0 when the table is empty.
            return DatabaseUtils.longForQuery(database, "select time from speed limit 1", null);
        } catch (SQLiteDoneException e) {
            return 0;
        }
    }

    public static long countDistinctLocations() {
        try {
            // Multiplying by 50 and casting to integer truncates coordinates into cells 0.02 wide,
            // so latitudes 51.51 and 51.515 both give 2575 and count as one cell; the result is
            // the number of distinct cells.
            return DatabaseUtils.longForQuery(database, "select count(*) from (select cast(LATITUDE*50 as integer), cast(LONGITUDE*50 as integer) from speed group by 1,2) aaa", null);
        } catch (SQLiteDoneException e) {
            return 0;
        }
    }

    public static SpeedResult getExtremeSpeed(int orderId) {
        // Step one finds the largest or smallest sum of trimmed download and upload speed, read as
        // a long. Step two takes the first _id with exactly that sum and loads it. With sums 30,
        // 50 and 50, MAX_ORDER returns the first row summing to 50.
        String query = "select " + (orderId == SpeedOrder.MAX_ORDER ? "max" : "min") + "(sp_dl_speed_trimmed + sp_ul_speed_trimmed)" + " from speed";
        try {
            long spId = DatabaseUtils.longForQuery(database, "select _id from speed where sp_dl_speed_trimmed + sp_ul_speed_trimmed=" + DatabaseUtils.longForQuery(database, query, null) + " limit 1", null);
            return getSpeedById(spId);
        } catch (SQLiteDoneException e) {
            return null;
        }
    }

    public static float getConnectionTypeRatio() {
        try {
            // Share of rows whose NETWORK_CONNECTION_TYPE is 0; for example, 3 such rows out of 12
            // give 0.25.
            return (float) DatabaseUtils.longForQuery(database, "select count(*) from speed where NETWORK_CONNECTION_TYPE=0", null) / countRows();
        } catch (SQLiteDoneException e) {
            return 0.0f;
        }
    }

    /**
     * Writes data into KEY_APP_PERFORMANCE of the row with that _id, and an unknown id changes
     * nothing. Returns this so calls can be chained.
     */
    public final SpeedDatabase updateAppPerformance(long id, String data) {
        ContentValues values = new ContentValues();
        values.put(SpeedColumn.KEY_APP_PERFORMANCE.name(), data);
        database.update("speed", values, "_id=" + id, null);
        return this;
    }

    public static boolean deleteSpeed(int id) {
        // True only when a row with that _id existed and was removed.
        return database.delete("speed", "_id=" + id, null) > 0;
    }
}
