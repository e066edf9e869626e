/*
 * Loads the bundled app performance config once into static state and answers all lookups from it.
 * That state holds the parsed apps, a requirement set consolidated over every app, and two
 * orderings of AppInfo. initialise is the gate every public method passes through: it parses the
 * raw resource, builds requirementSet and runs a first ranking. All state is static and
 * unsynchronised.
 */
package meteor.test.and.grade.internet.connection.speee.results.apps;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.results.AppInfo;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppRepository {
    public static final int NO_RANKING = -1;
    private static List<AppExperience> apps;
    private static GradeThresholds requirementSet;
    /**
     * rankedApps lists apps with launcher packages first, and appsByRank lists installed apps in
     * AppChoiceCache order. rankApps clears and refills both lists in place, so references
     * returned earlier change too.
     */
    private static List<AppInfo> rankedApps = new ArrayList<>();
    private static List<AppInfo> appsByRank = new ArrayList<>();

    /**
     * initialise returns true only on the call that loaded the config, which has already ranked
     * the apps; on every later call the ranking is recomputed from the current cache before
     * returning.
     */
    public static List<AppInfo> getAppsByRank(Context context) {
        if (!initialise(context)) {
            rankApps(context);
        }
        return appsByRank;
    }

    public static List<AppExperience> getAppInfos(Context context) {
        initialise(context);
        return apps;
    }

    public static List<AppInfo> rankApps(Context context) {
        final List<String> packageNames = new ArrayList<>();
        List<String> launcherPackages = AppUtils.getLauncherPackages();

        List<AppExperience> apps = getAppInfos(context);
        for (AppExperience app : apps) {
            packageNames.add(app.packageName);
        }

        // Example: config order A, B, C, with A and C among the launcher packages, gives
        // rankedApps A, C, B, because each launcher app is inserted after the previous one.
        Map<Integer, AppInfo> appMap = new HashMap<>();
        rankedApps.clear();
        int launcherIndex = 0;
        for (int i = 0; i < packageNames.size(); i++) {
            String packageName = packageNames.get(i);
            // indexOf returns the first match, so a duplicated package name always maps to its
            // first config entry.
            int index = packageNames.indexOf(packageName);
            AppInfo appConfig = new AppInfo(apps.get(index));
            if (launcherPackages.contains(packageName)) {
                rankedApps.add(launcherIndex, appConfig); // put launcher apps at the beginning
                ++launcherIndex;
            } else {
                rankedApps.add(rankedApps.size(), appConfig); // put non-launcher apps on the end
            }
            if (appConfig.installed && appConfig.ranking != NO_RANKING) {
                appMap.put(appConfig.ranking, appConfig);
            }
        }

        appsByRank.clear();
        // Ranks are read from 0 up to appMap.size() - 1, so this relies on ranks without gaps;
        // with ranks 0 and 2, the list holds the rank-0 app and then null.
        for (int rank = 0; rank < appMap.size(); rank++) {
            appsByRank.add(appMap.get(rank));
        }
        return rankedApps;
    }

    /**
     * Returns false at once when apps is already set, and false after a logged read or parse
     * error. Otherwise it returns true, including when context is null or the config is empty; in
     * that case apps stays null and a later call tries again.
     */
    private static boolean initialise(Context context) {
        if (apps != null) {
            return false;
        }

        try {
            JSONObject configJson = readConfigJson(context);

            if (context != null && configJson != null && configJson.length() != 0) {
                apps = new ArrayList<>();
                JSONArray jsonApps = configJson.getJSONArray("apps");
                for (int i = 0; i < jsonApps.length(); i++) {
                    apps.add(new AppExperience(jsonApps.getJSONObject(i)));
                }

                List<GradeThresholds> allRequirements = new ArrayList<>();
                List<AppExperience> apps = getAppInfos(context);
                if (apps.size() == 0) {
                    apps = getAppInfos(context);
                }
                for (AppExperience app : apps) {
                    allRequirements.add(app.requirements);
                }
                requirementSet = new GradeThresholds(allRequirements);

                rankApps(context);
            }
            return true;
        } catch (IOException e) {
            ErrorLogger.log("initialiseIfNecessary", e);
        } catch (JSONException e) {
            ErrorLogger.log("initialiseIfNecessary", e);
        }
        return false;
    }

    /**
     * Reads the raw resource as UTF-8 in 1024-char chunks. A read error is logged and the text
     * gathered so far is still parsed, while a parse error propagates as JSONException. The stream
     * is closed in finally.
     */
    private static JSONObject readConfigJson(Context context)
            throws IOException, JSONException {
        if (context == null) return null;

        InputStream input = context.getResources().openRawResource(
                R.raw.app_performance_config);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.log("getAppPerformancesAsJson", e);
        } catch (IOException e) {
            ErrorLogger.log("getAppPerformancesAsJson", e);
        } finally {
            input.close();
        }

        return new JSONObject(writer.toString());
    }

    public static GradeThresholds getRequirementSet(Context context) {
        initialise(context);
        return requirementSet;
    }

    /**
     * Rates against the consolidated set, so a level is reached only when the result meets the
     * strictest thresholds for that level across all apps; the result is null if the config could
     * not be loaded.
     */
    public static PerformanceLevel rate(Context context, SpeedResult speedResult) {
        initialise(context);
        return AppExperience.rateAgainst(requirementSet, speedResult);
    }
}
