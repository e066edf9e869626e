/*
 * Keeps a Preferences reference and offers a static call that clears the first-launch flag.
 */
package meteor.test.and.grade.internet.connection.speee.onboarding.firstlaunch;

import meteor.test.and.grade.internet.connection.speee.rating.Preferences;

public final class FirstLaunchPrefs {
    public Preferences prefs;

    FirstLaunchPrefs(Preferences prefs) {
        this.prefs = prefs;
    }

    public static void markNotFirstLaunch() {
        // commit writes synchronously, so the flag is stored as false before this method returns.
        Preferences.getPrefs().edit().putBoolean("pref_is_first_time_launch", false).commit();
    }
}
