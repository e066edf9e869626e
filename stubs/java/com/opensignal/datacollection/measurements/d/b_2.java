// Stands in for the measurement SDK's install identifier (com.opensignal.datacollection.measurements.d.b_2).
package com.opensignal.datacollection.measurements.d;

import android.content.Context;
import android.content.SharedPreferences;

import com.opensignal.datacollection.g_2;

import java.util.UUID;

/**
 * A random identifier made once per install and kept in the SDK's own preferences. Before the SDK
 * has a context it is made for this process only and stored once a context is there.
 */
public class b_2 {
    private static String id;

    public static synchronized String a() {
        Context context = g_2.a;
        if (context == null) {
            if (id == null) {
                id = UUID.randomUUID().toString();
            }
            return id;
        }
        SharedPreferences preferences = context.getSharedPreferences("measurement_sdk", Context.MODE_PRIVATE);
        String stored = preferences.getString("install_id", null);
        if (stored == null) {
            stored = id != null ? id : UUID.randomUUID().toString();
            preferences.edit().putString("install_id", stored).apply();
        }
        id = stored;
        return id;
    }
}
