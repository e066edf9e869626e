/*
 * Holds the latency, download and upload limits a result must meet for one PerformanceLevel. It
 * also defines int codes that name each metric and say whether higher or lower values are better.
 * valueFor, directionOf and Builder.set let GradeThresholds treat the three metrics generically
 * when merging and rating.
 */
package meteor.test.and.grade.internet.connection.speee.results.apps;

import org.json.JSONException;
import org.json.JSONObject;

public final class GradeMetrics {
    public long maxLatency = 0;
    public long minDownload = 0;
    public long minUpload = 0;
    PerformanceLevel rating;

    public GradeMetrics(PerformanceLevel rating, long maxLatency, long minDownload, long minUpload) {
        this.rating = rating;
        this.maxLatency = maxLatency;
        this.minDownload = minDownload;
        this.minUpload = minUpload;
    }

    /**
     * An unknown perf name or a missing key throws JSONException, so the caller skips the entry.
     */
    public GradeMetrics(JSONObject configJson) throws JSONException {
        // valueOf throws IllegalArgumentException for an unknown name; rethrowing it as
        // JSONException lets callers handle both failures with one catch.
        try {
            rating = PerformanceLevel.valueOf(configJson.getString("perf"));
            maxLatency = configJson.getLong("maxLat");
            minDownload = configJson.getLong("minDl");
            minUpload = configJson.getLong("minUl");
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * Maps a MetricKind code to the matching limit; an unknown code gives 0.
     */
    public final long valueFor(int kind) {
        switch (kind) {
            case MetricKind.DOWNLOAD:
                return minDownload;
            case MetricKind.LATENCY:
                return maxLatency;
            case MetricKind.UPLOAD:
                return minUpload;
            default:
                return 0;
        }
    }

    /**
     * Download and upload limits are minimums, so higher is better; latency is a maximum. An
     * unknown code also counts as lower is better.
     */
    public static int directionOf(int kind) {
        switch (kind) {
            case MetricKind.DOWNLOAD:
                return Direction.HIGHER_IS_BETTER;
            case MetricKind.LATENCY:
                return Direction.LOWER_IS_BETTER;
            case MetricKind.UPLOAD:
                return Direction.HIGHER_IS_BETTER;
            default:
                return Direction.LOWER_IS_BETTER;
        }
    }

    public static final class MetricKind {
        public static final int DOWNLOAD = 1;
        public static final int LATENCY = 3;
        public static final int UPLOAD = 2;
        /**
         * The order DOWNLOAD, UPLOAD, LATENCY is the order in which GradeThresholds merges
         * metrics. copyValues hands out a clone, so callers cannot change this shared array.
         */
        private static final int[] VALUES = new int[]{DOWNLOAD, UPLOAD, LATENCY};

        private MetricKind() {
        }

        public static int[] copyValues() {
            return VALUES.clone();
        }

    }

    public static final class Direction {
        public static final int HIGHER_IS_BETTER = 1;
        public static final int LOWER_IS_BETTER = 2;
        private static final int[] VALUES = new int[]{HIGHER_IS_BETTER, LOWER_IS_BETTER};

        private Direction() {
        }

    }

    public static final class Builder {
        PerformanceLevel rating;
        long maxLatency;
        long minDownload;
        long minUpload;

        /**
         * Sets the field for kind and returns this for chaining; an unknown kind changes nothing.
         * rating is never set here, so callers assign that field directly before build.
         */
        public final Builder set(int kind, long value) {
            switch (kind) {
                case MetricKind.DOWNLOAD:
                    minDownload = value;
                    break;
                case MetricKind.LATENCY:
                    maxLatency = value;
                    break;
                case MetricKind.UPLOAD:
                    minUpload = value;
                    break;
            }
            return this;
        }

        public final GradeMetrics build() {
            return new GradeMetrics(rating, maxLatency, minDownload, minUpload);
        }
    }
}
