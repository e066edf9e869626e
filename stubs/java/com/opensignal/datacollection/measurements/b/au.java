// Stands in for the measurement SDK's user experience report (com.opensignal.datacollection.measurements.b.au).
package com.opensignal.datacollection.measurements.b;

/**
 * What a user reported about an app: the app, what they were doing, how many seconds ago, the
 * quality they chose and an optional comment. Filled through the builder from {@link #b()}.
 */
public class au {
    public String app;
    public String activity;
    public int secondsAgo;
    public String quality;
    public String comment;
    public boolean complete;

    public a_2 b() {
        return new a_2();
    }

    @Override
    public String toString() {
        return "{app=" + app + ", activity=" + activity + ", secondsAgo=" + secondsAgo + ", quality=" + quality
                + ", comment=" + comment + ", complete=" + complete + "}";
    }

    /**
     * Writes straight into the report it was taken from.
     */
    public class a_2 {

        public a_2 a(String app) {
            au.this.app = app;
            return this;
        }

        public a_2 b(String activity) {
            au.this.activity = activity;
            return this;
        }

        public a_2 a(int secondsAgo) {
            au.this.secondsAgo = secondsAgo;
            return this;
        }

        public a_2 c(String quality) {
            au.this.quality = quality;
            return this;
        }

        public a_2 d(String comment) {
            au.this.comment = comment;
            return this;
        }

        public au a() {
            au.this.complete = true;
            return au.this;
        }
    }
}
