/*
 * Keeps an ordered list of chosen app names, both in a SQLite table and in the in-memory list
 * choices. ensureLoaded lazily creates the singleton and opens the database under the class lock.
 * It then either seeds the table on first use, tracked by a preference flag, or reloads the list
 * from the table. Seeding picks installed apps from the repository's experiences and tops up with
 * fallback names. saveChoices replaces the table with a caller's array, giving each name a
 * position that getOrderOf later returns.
 */
package meteor.test.and.grade.internet.connection.speee.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.opensignal.datacollection.j.e;
import com.opensignal.datacollection.j.f;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.results.AppInfo;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppExperience;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;

public class AppChoiceCache {
    /**
     * Fallback names; the array's length of three also caps how many names buildChoices returns.
     */
    private static final String[] DEFAULT_APPS = {"Youtube", "Facebook", "WhatsApp"};
    private static AppChoiceCache instance;
    /**
     * Null until ensureLoaded opens it; every static method shares this one handle.
     */
    private static SQLiteDatabase database;
    private static AppChoiceDbHelper helper;
    /**
     * Null until first read from the preference, then the cached answer to whether seeding is
     * still pending.
     */
    private Boolean firstUse;
    private List<String> choices = new ArrayList();

    /**
     * a() gives the constant's name, b() its Java type and c() its columnIndex. The readers below
     * take the name at cursor position 0 and the order at position 1, so the select * column order
     * must stay name then order.
     */
    public enum AppChoiceColumn implements e {
        KEY_NAME(String.class, 1),
        KEY_ORDER(Integer.class, 2);
        
        final int columnIndex;
        final Class type;

        private AppChoiceColumn(Class type, int columnIndex) {
            this.type = type;
            this.columnIndex = columnIndex;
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
            return this.columnIndex;
        }

        /**
         * Passes both versions, the table name, every constant and f.a_2.b to f.a; onUpgrade and
         * onDowngrade run each returned string as SQL.
         */
        public static List<String> upgradeStatements(int newVersion, int oldVersion, String tableName) {
            return f.a(newVersion, oldVersion, tableName, values(), f.a_2.b);
        }

        static String columnDefinitions() {
            return f.a(values(), f.a_2.b);
        }
    }

    private static final class AppChoiceDbHelper extends SQLiteOpenHelper {
        AppChoiceDbHelper(Context context) {
            // Schema version 2; a move to or from it in either direction runs the same upgrade
            // statements.
            super(context, "app_choice_cache", null, 2);
        }

        @Override
        public final void onCreate(SQLiteDatabase database) {
            database.execSQL(createTableStatement());
        }

        @Override
        public final void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            onUpgrade(database, oldVersion, newVersion);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            for (String statement : AppChoiceColumn.upgradeStatements(newVersion, oldVersion, "app_choice_cache")) {
                database.execSQL(statement);
            }
        }
    }

    private AppChoiceCache() {
        helper = new AppChoiceDbHelper(Application.getAppContext());
    }

    static String createTableStatement() {
        // UNIQUE on KEY_NAME with ON CONFLICT REPLACE makes a repeated name replace the earlier
        // row, so each name has at most one row; the enum concatenates as its name.
        return "create table app_choice_cache (" + AppChoiceColumn.columnDefinitions() + ", UNIQUE(" + AppChoiceColumn.KEY_NAME
                + ") ON CONFLICT REPLACE )";
    }

    private static void ensureLoaded() {
        // The unlocked check lets loaded calls skip the lock, and both fields are checked again
        // inside it. The instance is created first because its constructor sets helper, which
        // opening the database needs.
        if (instance == null || database == null) {
            synchronized (AppChoiceCache.class) {
                if (instance == null) {
                    instance = new AppChoiceCache();
                }
                if (database == null) {
                    database = helper.getWritableDatabase();
                    List<String> names = new ArrayList();
                    synchronized (database) {
                        // This scan runs only in the call that has just opened the database.
                        Cursor cursor = database.rawQuery("select * from app_choice_cache", null);
                        int orderSum = 0;
                        try {
                            if (cursor.moveToFirst()) {
                                do {
                                    names.add(cursor.getString(0));
                                    // Summing the orders detects a table where every row still
                                    // holds 0.
                                    orderSum += cursor.getInt(1);
                                } while (cursor.moveToNext());
                                // rows without any stored order get sequential positions
                                if (orderSum == 0) {
                                    // For example, rows A, B and C all holding 0 sum to 0 and
                                    // become A=0, B=1, C=2 in the cursor's row order.
                                    int order = 0;
                                    for (String name : names) {
                                        database.execSQL("update app_choice_cache set " + AppChoiceColumn.KEY_ORDER.name() + "=? where " + AppChoiceColumn.KEY_NAME.name() + "=?", new Object[]{String.valueOf(order), name});
                                        order++;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure here is logged, and loading continues with the rows as
                            // they are.
                            ErrorLogger.logException(e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
        }
        AppChoiceCache cache = instance;
        if (cache.firstUse == null) {
            Preferences.getInstance();
            // The preference defaults to true, so a missing key means the table has never been
            // seeded.
            cache.firstUse = Boolean.valueOf(Preferences.getPrefs().getBoolean("app_choice_cache_first_use", true));
        }
        if (cache.firstUse.booleanValue()) {
            // Seeding wipes any existing rows before writing the built list at positions 0, 1, 2.
            clearTable();
            cache.choices = buildChoices();
            cache.persistChoices();
            Preferences.getInstance();
            // commit stores the flag, so later processes skip seeding; this process relies on the
            // cached firstUse from here on.
            Preferences.getPrefs().edit().putBoolean("app_choice_cache_first_use", false).commit();
            cache.firstUse = Boolean.valueOf(false);
        } else {
            cache.readChoicesFromDb();
        }
        // Every call ends by reloading choices from the table, so a name held only in memory is
        // dropped at the next call.
        instance.readChoicesFromDb();
    }

    private void readChoicesFromDb() {
        // Locks the same database monitor the writers use, so a reload never runs in between an
        // insert or delete.
        synchronized (database) {
            Cursor cursor = null;
            try {
                // Rows come back by KEY_ORDER, so choices follows the saved order; they replace
                // the list already held.
                cursor = database.rawQuery("select * from app_choice_cache order by " + AppChoiceColumn.KEY_ORDER.name(), null);
                this.choices.clear();
                if (cursor.moveToFirst()) {
                    do {
                        this.choices.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteCantOpenDatabaseException e) {
                // On failure the error is logged, and choices keeps whatever was read before it,
                // possibly nothing.
                ErrorLogger.logException(e);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public static AppChoiceCache getInstance() {
        ensureLoaded();
        return instance;
    }

    /**
     * Returns the stored KEY_ORDER for an exact name, or -1 when the name has no row or the query
     * fails; after saveChoices of [A, B], getOrderOf("B") is 1.
     */
    public static int getOrderOf(String appName) {
        ensureLoaded();
        int idx = -1;
        Cursor cursor = database.rawQuery("select " + AppChoiceColumn.KEY_ORDER.name() + " from app_choice_cache where " + AppChoiceColumn.KEY_NAME.name() + "=? limit 1", new String[]{appName});
        try {
            if (cursor.moveToFirst()) {
                idx = cursor.getInt(0);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return idx;
    }

    public static void saveChoices(AppInfo[] apps) {
        // A null array leaves the table and the list untouched; otherwise the table is emptied
        // before any insert.
        if (apps != null) {
            clearTable();
            int order = 0;
            for (int i = 0; i < apps.length; i++) {
                // Null entries are skipped without taking a position, so [A, null, B] stores A=0
                // and B=1.
                if (apps[i] != null) {
                    String name = apps[i].app.name;
                    getInstance().choices.add(name);
                    ContentValues values = new ContentValues();
                    String key = AppChoiceColumn.KEY_NAME.name();
                    values.put(key, name);
                    key = AppChoiceColumn.KEY_ORDER.name();
                    values.put(key, Integer.valueOf(order));
                    synchronized (database) {
                        getInstance();
                        // Matches the table's ON CONFLICT REPLACE rule.
                        database.insertWithOnConflict("app_choice_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        // With a repeated name, [A, B, A] ends as B=1 and A=2, because the later
                        // insert replaces the first A row and the counter keeps counting.
                        order++;
                    }
                }
            }
        }
    }

    /**
     * Any failure is logged under the name deleteAllData rather than thrown, so callers go on to
     * their inserts.
     */
    private static void clearTable() {
        try {
            synchronized (database) {
                if (database != null) {
                    database.execSQL("delete from app_choice_cache");
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError("deleteAllData", e);
        }
    }

    /**
     * Loads first, then tests the in-memory list with equals, so the match is exact and
     * case-sensitive.
     */
    public static boolean contains(String appName) {
        return getInstance().choices.contains(appName);
    }

    /**
     * Writes choices with positions counted from 0 in list order. It only adds rows, so the caller
     * clears the table first.
     */
    private void persistChoices() {
        Iterator iterator = this.choices.iterator();
        int order = 0;
        while (iterator.hasNext()) {
            String choice = (String) iterator.next();
            ContentValues values = new ContentValues();
            String key = AppChoiceColumn.KEY_NAME.name();
            values.put(key, choice);
            key = AppChoiceColumn.KEY_ORDER.name();
            values.put(key, Integer.valueOf(order));
            synchronized (database) {
                if (database != null) {
                    database.insertWithOnConflict("app_choice_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                order++;
            }
        }
    }

    /**
     * Returns up to three names. Experiences whose package is installed come first, in repository
     * order. DEFAULT_APPS not already chosen fill the rest from the start, so one installed match
     * X gives [X, Youtube, Facebook] and an installed Youtube gives [Youtube, Facebook, WhatsApp].
     */
    private static List<String> buildChoices() {
        List<String> result = new ArrayList();
        List<String> packageNames = new ArrayList();
        // packageNames below runs parallel to experiences, index for index.
        List<AppExperience> experiences = AppRepository.getAppInfos(Application.getAppContext());
        for (AppExperience experience : experiences) {
            packageNames.add(experience.packageName);
        }
        List<String> installedApps = AppUtils.getLauncherPackages();
        int foundExperiences = 0;
        for (int i = 0; i < packageNames.size(); i++) {
            String packageName = packageNames.get(i);
            if (installedApps.contains(packageName)) {
                // indexOf finds the first experience with this package, which is the one at i
                // unless an earlier experience shares the package.
                result.add(experiences.get(packageNames.indexOf(packageName)).name);
                foundExperiences++;
                // Stops at three installed matches; they then fill the list, and no fallback is
                // added.
                if (foundExperiences == DEFAULT_APPS.length) {
                    break;
                }
            }
        }
        if (foundExperiences >= DEFAULT_APPS.length) {
            return result;
        }
        // fill the remaining slots with the default apps
        for (int i = 0; i < DEFAULT_APPS.length && result.size() < DEFAULT_APPS.length; i++) {
            // Skips a fallback already picked from the installed matches, so no name appears
            // twice.
            if (!result.contains(DEFAULT_APPS[i])) {
                result.add(DEFAULT_APPS[i]);
            }
        }
        return result;
    }
}
