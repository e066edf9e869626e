// Stands in for Google Play services' com.google.android.gms.analytics.Tracker. Each sent hit is
// the tracker's own parameters merged with the hit's, kept in memory and logged; nothing leaves
// the device. getSentHits() is the stand-in's read access to them.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    static final String TAG = "Analytics";

    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker() {
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(params);
        merged.putAll(hit);
        sentHits.add(Collections.unmodifiableMap(merged));
        Log.i(TAG, "hit: " + merged);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(sentHits);
    }
}
