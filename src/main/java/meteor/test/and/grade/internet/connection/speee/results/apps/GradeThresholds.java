/*
 * Holds, for each PerformanceLevel, the GradeMetrics limits a result must meet. The limits are
 * either parsed from one JSON array or merged from many sets into the strictest limits for each
 * level. getAllRequirements yields the entries from best to worst. Both rate here and
 * AppExperience.rateAgainst walk them in that order and return the first level reached.
 */
package meteor.test.and.grade.internet.connection.speee.results.apps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GradeThresholds {
    /**
     * A factor applied only to the AWESOME entry of a merged set; at 1 the values are simply
     * rounded back unchanged.
     */
    private static float scale = 1f;
    private Map<PerformanceLevel, GradeMetrics> requirementsByRating = new HashMap<>();

    /**
     * Entries that fail to parse are reported and skipped, and a later entry with the same perf
     * replaces an earlier one.
     */
    public GradeThresholds(JSONArray configJson) {
        for (int i = 0; i < configJson.length(); i++) {
            try {
                JSONObject thresholdJson = configJson.getJSONObject(i);
                GradeMetrics requirement = new GradeMetrics(thresholdJson);
                requirementsByRating.put(requirement.rating, requirement);
            } catch (JSONException e) {
                ErrorLogger.report(e);
            }
        }
    }

    // Consolidation
    public GradeThresholds(List<GradeThresholds> appRequirements) {
        // For each level, the first source that defines it is copied. Each later source tightens
        // it metric by metric, taking the larger minimum download and upload and the smaller
        // maximum latency. Example: OK limits of minDownload 2000 and maxLatency 100, merged with
        // minDownload 3000 and maxLatency 80, give 3000 and 80.
        Iterator<GradeThresholds> sources = appRequirements.iterator();
        while (sources.hasNext()) {
            GradeThresholds source = sources.next();
            PerformanceLevel[] ratings = PerformanceLevel.values();
            for (PerformanceLevel targetRating : ratings) {
                // A source without thresholds for this rating is passed over.
                GradeMetrics sourceMetrics = source.requirementsByRating.get(targetRating);
                if (sourceMetrics == null) {
                    continue;
                }
                GradeMetrics.Builder worstRequirement = new GradeMetrics.Builder();
                for (int key : GradeMetrics.MetricKind.copyValues()) {
                    long sourceValue = sourceMetrics.valueFor(key);
                    // The first time a level is seen, the source entry is stored before the next
                    // key is read. The remaining keys therefore compare the source with itself,
                    // and the merged entry equals the source values under that level.
                    if (!requirementsByRating.containsKey(targetRating)) {
                        requirementsByRating.put(targetRating, sourceMetrics);
                        worstRequirement.set(key, sourceValue);
                    } else {
                        worstRequirement.rating = targetRating;
                        long worstValue = requirementsByRating.get(targetRating).valueFor(key);

                        if (GradeMetrics.directionOf(key) == GradeMetrics.Direction.HIGHER_IS_BETTER) {
                            if (sourceValue > worstValue) {
                                worstRequirement.set(key, sourceValue);
                            } else {
                                worstRequirement.set(key, worstValue);
                            }
                        } else {
                            if (sourceValue < worstValue) {
                                worstRequirement.set(key, sourceValue);
                            } else {
                                worstRequirement.set(key, worstValue);
                            }
                        }
                    }
                }
                requirementsByRating.put(targetRating, worstRequirement.build());
            }
        }
        // The merged AWESOME entry is rebuilt with its limits multiplied by scale and rounded.
        // This needs at least one source to define AWESOME, because roughRequirement is read
        // without a null check.
        GradeMetrics roughRequirement = requirementsByRating.get(PerformanceLevel.AWESOME);
        GradeMetrics.Builder realisticRequirement = new GradeMetrics.Builder();
        realisticRequirement.rating = PerformanceLevel.AWESOME;
        realisticRequirement.minDownload = Math.round(roughRequirement.minDownload * scale);
        realisticRequirement.minUpload = Math.round(roughRequirement.minUpload * scale);
        realisticRequirement.maxLatency = Math.round(roughRequirement.maxLatency * scale);
        requirementsByRating.put(PerformanceLevel.AWESOME, realisticRequirement.build());
    }

    public final GradeMetrics getRequirement(PerformanceLevel rating) {
        return requirementsByRating.get(rating);
    }

    /**
     * Returns the entries best to worst; a rating with no thresholds is left out.
     */
    public final List<GradeMetrics> getAllRequirements() {
        List<GradeMetrics> requirements = new ArrayList<>();
        requirements.add(getRequirement(PerformanceLevel.AWESOME));
        requirements.add(getRequirement(PerformanceLevel.VERY_GOOD));
        requirements.add(getRequirement(PerformanceLevel.OK));
        requirements.add(getRequirement(PerformanceLevel.POOR));
        requirements.removeAll(Collections.singleton(null));
        return requirements;
    }

    /**
     * Translates a measured value into a {@link PerformanceLevel}.
     *
     * @param measurement A download or upload speed, a latency, or something else
     * @param metricKind  A {@link GradeMetrics.MetricKind} constant indicating what's being measured
     * @return An indication of which {@link PerformanceLevel} is reached.
     */
    public final PerformanceLevel rate(long measurement, int metricKind) {
        // For download and upload, a measurement under 1000 makes each threshold 1000 times
        // larger. For example, 800 against minDownload 5 is compared with 5000 and fails, while
        // 50000 against 20000 is compared as is and passes.
        for (GradeMetrics requirements : getAllRequirements()) {
            long threshold = requirements.valueFor(metricKind);
            if (metricKind != GradeMetrics.MetricKind.LATENCY && measurement < 1000) {
                threshold *= 1000;
            }
            // Download and upload reach a level at or above its threshold, and latency reaches it
            // at or below, so equality counts; a negative latency returns POOR at once.
            if (GradeMetrics.directionOf(metricKind) == GradeMetrics.Direction.HIGHER_IS_BETTER) {
                if (measurement >= threshold) return requirements.rating;
            } else {
                if (measurement < 0) return PerformanceLevel.POOR;
                if (measurement <= threshold) return requirements.rating;
            }
        }
        return PerformanceLevel.POOR;
    }

    @Override
    public final String toString() {
        if (requirementsByRating != null) {
            return requirementsByRating.toString();
        } else {
            return "mRequirementMap NULL";
        }
    }
}
