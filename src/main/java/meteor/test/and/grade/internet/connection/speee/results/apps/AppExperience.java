/*
 * Parses one app's entry from the performance config JSON into its overall thresholds, its
 * per-activity thresholds and its naming. It also grades a SpeedResult against a set of
 * thresholds. rateAgainst walks the levels from best to worst and returns the first one whose
 * latency, download and upload limits are all met.
 */
package meteor.test.and.grade.internet.connection.speee.results.apps;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;
import meteor.test.and.grade.internet.connection.speee.tracking.ResourceIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppExperience {
    public GradeThresholds requirements;
    public String packageName;
    public String name;
    public List<AppActivity> activities;
    private String iconPath;

    public AppExperience(JSONObject configJson) {
        // Keys are read in order, and the first missing one stops parsing after it is logged,
        // leaving that field and every later one null.
        try {
            packageName = configJson.getString("package");
            name = configJson.getString("name");
            JSONArray overallRequirementsArray = configJson.getJSONArray("overall_requirements");
            requirements = new GradeThresholds(overallRequirementsArray);
            JSONArray activityArray = configJson.getJSONArray("activities");
            parseActivities(activityArray);
            iconPath = configJson.getString("icon_path");
        } catch (JSONException e) {
            ErrorLogger.report(e);
        }
    }

    private void parseActivities(JSONArray activityArray) {
        activities = new ArrayList<>();
        // A malformed activity is logged and skipped, so activities may be shorter than the array.
        for (int i = 0; i < activityArray.length(); i++) {
            try {
                JSONObject activity = activityArray.getJSONObject(i);
                activities.add(new AppActivity(activity));
            } catch (JSONException e) {
                ErrorLogger.log("JSONException", e);
            }
        }
    }

    public final String getIconName() {
        // Lower-cases the name and turns spaces into underscores: "Video Chat" gives
        // icon_video_chat.
        return "icon_" + name.toLowerCase().replace(" ", "_");
    }

    public final int getIconResId(Context context) {
        return ResourceIds.getResourceId(getIconName(), Drawable.class, context);
    }

    public final PerformanceLevel rate(SpeedResult speedResult) {
        return rateAgainst(requirements, speedResult);
    }

    /**
     * Returns null when either input is null, and POOR when no level matches. Comparisons are
     * strict and use raw values. With AWESOME limits of maxLatency 50, minDownload 10000 and
     * minUpload 5000, a result of 40, 12000 and 5000 fails AWESOME on upload and is tried against
     * VERY_GOOD next.
     */
    public static PerformanceLevel rateAgainst(GradeThresholds appRequirements,
                                               SpeedResult speedResult) {
        if (appRequirements == null || speedResult == null) {
            return null;
        }

        PerformanceLevel performance = PerformanceLevel.POOR;
        for (GradeMetrics singleRequirement : appRequirements.getAllRequirements()) {
            boolean canBeExecuted = speedResult.minLatency < singleRequirement.maxLatency &&
                    speedResult.downloadSpeed > singleRequirement.minDownload &&
                    speedResult.uploadSpeed > singleRequirement.minUpload;
            if (canBeExecuted) {
                performance = singleRequirement.rating;
                break;
            }
        }
        return performance;
    }

    /**
     * This is a non-static inner class, so each instance keeps a reference to its AppExperience; a
     * parse failure leaves key or requirements null.
     */
    public final class AppActivity {
        public String key;
        public GradeThresholds requirements;

        public AppActivity(JSONObject configJson) {
            try {
                key = configJson.getString("key");
                JSONArray requirementsArray = configJson.getJSONArray("requirements");
                requirements = new GradeThresholds(requirementsArray);
            } catch (JSONException e) {
                ErrorLogger.log("JSONException", e);
            }
        }
    }
}
