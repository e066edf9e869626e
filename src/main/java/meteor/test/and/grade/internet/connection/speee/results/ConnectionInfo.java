/*
 * Holds one SpeedResult together with its ratings and a relative-time label that a repeating
 * Handler task keeps current. The ratings are measured against the consolidated app requirement
 * set. The constructor rates the result and starts the polling, and stop() is the only thing that
 * ends it, so owners must call stop() once the label is no longer needed. listener receives the
 * label only when its text changes.
 */
package meteor.test.and.grade.internet.connection.speee.results;

import android.os.Handler;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.callback.TextListener;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.results.apps.GradeMetrics;
import meteor.test.and.grade.internet.connection.speee.results.apps.GradeThresholds;
import meteor.test.and.grade.internet.connection.speee.results.apps.PerformanceLevel;
import meteor.test.and.grade.internet.connection.speee.tracking.DateFormatter;
import meteor.test.and.grade.internet.connection.speee.tracking.PerformanceColors;

public final class ConnectionInfo {
    private GradeThresholds requirements;
    public PerformanceLevel overallRating;
    public PerformanceLevel downloadRating;
    public PerformanceLevel uploadRating;
    public PerformanceLevel latencyRating;
    public SpeedResult result;
    public String currentValue = "";
    String latestValue = "";
    /**
     * new Handler() binds to the Looper of the constructing thread, so this object must be created
     * on a Looper thread, and pollTask and listener both run there.
     */
    Handler handler = new Handler();
    public boolean editing = false;
    public int downloadColor = 0;
    public int uploadColor = 0;
    public int latencyColor = 0;
    /**
     * Reformats the timestamp and notifies listener only when the text differs from currentValue,
     * then reposts itself every 30 seconds.
     */
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            latestValue = DateFormatter.formatRelative(result.timestamp);
            if (!latestValue.equals(currentValue)) {
                currentValue = latestValue;
                if (listener != null) listener.onText(currentValue);
            }
            // Run again soon
            handler.postDelayed(pollTask, 30 * 1000);
        }
    };
    public TextListener listener;

    public ConnectionInfo(SpeedResult result) {
        this.result = result;

        requirements = AppRepository.getRequirementSet(Application.getAppContext());
        // With no requirement set or no result, no polling starts, the ratings stay null and the
        // colors stay 0.
        if (requirements == null) {
            return;
        }

        if (this.result == null) {
            return;
        }

        // currentValue is set before the first post, so the first run notifies only if the text
        // has changed in between.
        currentValue = DateFormatter.formatRelative(this.result.timestamp);
        handler.post(pollTask);

        // Each color is the one that PerformanceColors maps from the matching rating.
        overallRating = AppRepository.rate(Application.getAppContext(), this.result);
        // overallRating above uses the all-metrics check of AppExperience.rateAgainst on the
        // merged set; these three rate each metric alone with GradeThresholds.rate.
        downloadRating = requirements.rate(this.result.downloadSpeed, GradeMetrics.MetricKind.DOWNLOAD);
        downloadColor = PerformanceColors.INSTANCE.colorFor(downloadRating);
        uploadRating = requirements.rate(this.result.uploadSpeed, GradeMetrics.MetricKind.UPLOAD);
        uploadColor = PerformanceColors.INSTANCE.colorFor(uploadRating);
        latencyRating = requirements.rate(this.result.minLatency, GradeMetrics.MetricKind.LATENCY);
        latencyColor = PerformanceColors.INSTANCE.colorFor(latencyRating);
    }

    /**
     * Removes any queued run of pollTask, which ends the 30-second loop; nothing here restarts it.
     */
    public final void stop() {
        if (handler != null && pollTask != null) {
            handler.removeCallbacks(pollTask);
        }
    }
}
