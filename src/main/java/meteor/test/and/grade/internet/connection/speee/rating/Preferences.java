/*
 * Static getters and setters over one private SharedPreferences file named "preferences", opened
 * from the application context on every call. Each getter supplies its own default for an absent
 * key, and each setter writes with a synchronous commit whose result is ignored. Some setters skip
 * the write when the stored value would not change. The nested enums keep stored ints and convert
 * them back, sending unknown ints to a default constant. getInstance is a lazy, synchronized
 * singleton, although every accessor here is static.
 */
package meteor.test.and.grade.internet.connection.speee.rating;

import android.content.Context;
import android.content.SharedPreferences;

import meteor.test.and.grade.internet.connection.speee.Application;

public final class Preferences {

    private static Preferences instance;

    /**
     * synchronized ensures that concurrent first calls create only one instance.
     */
    public static synchronized Preferences getInstance() {

        if (instance == null) {
            instance = new Preferences();
        }

        return instance;
    }

    private Preferences() {

    }

    /**
     * Looked up on every call, so Application.getAppContext must already return a context.
     */
    public static SharedPreferences getPrefs() {
        return Application.getAppContext()
                .getSharedPreferences(
                        "preferences",
                        Context.MODE_PRIVATE
                );
    }

    /**
     * Returns true until something stores the key.
     */
    public static boolean isFirstTimeLaunch() {
        return getPrefs().getBoolean("pref_is_first_time_launch", true);
    }

    public static boolean getFlag(String flag) {
        return getPrefs().getBoolean(flag, false);
    }

    /**
     * Can only set a flag to true; nothing here sets a flag back to false.
     */
    public static void setFlag(String flag) {
        getPrefs().edit().putBoolean(flag, true).commit();
    }

    /**
     * Writes only when the value actually changes. Because the default is true, calling with true
     * on a fresh install stores nothing.
     */
    public static void setMonsterEnabled(boolean enabled) {
        
		// ignore
		if (isMonsterEnabled() && enabled) 
			return;
		
		// ignore
		if (!isMonsterEnabled() && !enabled)
			return;
		
		getPrefs().edit().putBoolean("pref_monster_enabled", enabled).commit();
	}

    public static boolean isMonsterEnabled() {
        return getPrefs().getBoolean("pref_monster_enabled", true);
    }

    /**
     * Negative positions are ignored and the old value is kept. Without a stored value, the getter
     * returns 0.
     */
    public static void setMonsterPosition(int position) {
        
		// ignore
		if (position < 0) 
			return;
		
		getPrefs().edit().putInt("pref_monster_position", position).commit();
	}

    public static int getMonsterPosition() {
        return getPrefs().getInt("pref_monster_position", 0);
    }

    /**
     * Tips show only when both keys hold true, and each key defaults to true.
     */
    public static boolean shouldShowTips() {
        
		return getPrefs().getBoolean("pref_monster_enabled", true)
                && getPrefs().getBoolean("pref_monster_tips_enabled", true);
	}

    /**
     * The write happens only while shouldShowTips is true. With the monster turned off, the tips
     * key stays unwritten, so turning the monster back on brings tips back.
     */
    public static void disableTips() {
        boolean tipsEnabled = shouldShowTips();

		if (!tipsEnabled) return;
        getPrefs().edit().putBoolean("pref_monster_tips_enabled", false).commit();
	}

    /**
     * True only once setFlag has stored all seven dialog keys.
     */
    public static boolean allDialogsSeen() {
        return getFlag("pref_monster_dialog_welcome")
                && getFlag("pref_monster_dialog_run_speedtest")
                && getFlag("pref_monster_dialog_apps")
                && getFlag("pref_monster_dialog_dashboard")
                && getFlag("pref_monster_dialog_history")
                && getFlag("pref_monster_dialog_app_performance")
                && getFlag("pref_monster_dialog_app_chooser");
	}

    public static boolean isUpdateHackDone() {
        return getPrefs().getBoolean("pref_update_hack_done", false);
    }

    public static boolean isHolidaysMode() {
        return getPrefs().getBoolean("pref_holidays_mode", true);
    }

    /**
     * Data Collection Related
     */

    public enum DataFrequency {

        LOW(0),
        NORMAL(1),
        HIGH(2);

        /**
         * The int stored under pref_data_collection_frequency.
         */
        public int value;

        DataFrequency(int value) {
            this.value = value;
        }

        /**
         * Any unknown int, such as 7, becomes NORMAL.
         */
        public static DataFrequency fromValue(int value) {
            switch (value) {

                case 0:
                    return LOW;
                case 1:
                    return NORMAL;
                case 2:
                    return HIGH;
            }

            return NORMAL;
        }
    }

    public static DataFrequency getDataCollectionFrequency() {
        return DataFrequency.fromValue(getPrefs().getInt("pref_data_collection_frequency",
                DataFrequency.NORMAL.value));
    }

    public static void setDataCollectionEnabled(boolean enabled) {
        getPrefs().edit().putBoolean("pref_data_collection_enabled", enabled).commit();
    }

    public static boolean isDataCollectionEnabled() {
        // Defaults to false, as does the consent flag read by hasAgreedToCollectData.
        return getPrefs().getBoolean("pref_data_collection_enabled", false);
    }

    /**
     * Monster Dialog helpers
     */

    public static void setMonsterDialogRated() {
        getPrefs().edit().putBoolean("pref_monster_dialog_rated", true).commit();
    }

    public static boolean isSwipeTabsEnabled() {
        return getPrefs().getBoolean("pref_swipe_tabs", false);
    }

    public static boolean isSwipeMenuEnabled() {
        return getPrefs().getBoolean("pref_swipe_menu", false);
    }

    public enum MapFilter {
        ALL(0),
        BEST(1),
        WORST(2);

        public int value;

        MapFilter(int value) {
            this.value = value;
        }

        /**
         * Any unknown int becomes ALL.
         */
        public static MapFilter fromValue(int value) {
            switch (value) {

                case 0:
                    return ALL;
                case 1:
                    return BEST;
                case 2:
                    return WORST;
            }

            return ALL;
        }
    }

    public static MapFilter getMapFilter() {
        return MapFilter.fromValue(getPrefs().getInt("pref_map_filter", MapFilter.ALL.value));
    }

    public static boolean isColorBlindModeOn() {
        return getPrefs().getBoolean("pref_is_color_blind_mode_on", false);
    }

    public enum Theme {

        NORMAL(0),
        COLOR_BLIND_RED(1),
        COLOR_BLIND_BLUE(2),
        COLOR_BLIND_GREEN(3),
        COLOR_BLIND_MONOCHROME(4);

        /**
         * Package-private, so outside code reads the stored value only through fromValue and
         * setSelectedTheme.
         */
        int value;

        Theme(int value) {
            this.value = value;
        }

        /**
         * Any unknown int becomes NORMAL.
         */
        public static Theme fromValue(int value) {

            switch (value) {

                case 0:
                    return NORMAL;
                case 1:
                    return COLOR_BLIND_RED;
                case 2:
                    return COLOR_BLIND_BLUE;
                case 3:
                    return COLOR_BLIND_GREEN;
                case 4:
                    return COLOR_BLIND_MONOCHROME;
            }

            return NORMAL;
        }
    }

    public static Theme getSelectedTheme() {

        return Theme.fromValue(getPrefs().getInt("pref_selected_theme", Theme.NORMAL.value));
    }

    public static void setSelectedTheme(Theme theme) {

        // theme must not be null, because its value field is read.
        getPrefs().edit().putInt("pref_selected_theme", theme.value).commit();
    }

    public static boolean isMeteoricExperienceOn() {
        return getPrefs().getBoolean("pref_is_meteoric_experience_on", false);
    }

    public static void setMeteoricExperienceOn(boolean meteoricExperience) {
        getPrefs().edit().putBoolean("pref_is_meteoric_experience_on", meteoricExperience).commit();
    }

    public static boolean hasAgreedToCollectData() {
        return getPrefs().getBoolean("pref_has_user_agreed_to_collect_data", false);
    }

    public static boolean hasSeenAgreementActivity() {
        return getPrefs().getBoolean("pref_has_user_seen_agreement_activity", false);
    }

}
