// Stands in for the measurement SDK's device and network snapshot columns (com.opensignal.datacollection.measurements.d.c_2).
package com.opensignal.datacollection.measurements.d;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.opensignal.datacollection.g_2;
import com.opensignal.datacollection.j.e;
import com.opensignal.datacollection.j.f;
import com.opensignal.datacollection.measurements.b.af;
import com.opensignal.datacollection.measurements.b.bt;
import com.opensignal.datacollection.measurements.b.j;
import com.opensignal.datacollection.measurements.b.m;

import java.util.List;

/**
 * Where the device is and how it is connected, read at the moment the values are taken. Every
 * value that cannot be read (no context, no permission, no connection) is stored as NULL, and the
 * connection type as -1 when there is no active network.
 */
public class c_2 {
    private static final e[] COLUMNS = {
            af.a_2.LATITUDE,
            af.a_2.LONGITUDE,
            bt.a_2.NETWORK_CONNECTION_TYPE,
            j.a_2.NETWORK_TYPE,
            j.a_2.NETWORK_TYPE_INT,
            j.a_2.NETWORK_NAME,
            j.a_2.NETWORK_NAME_SIM,
            m.a_2.WF_SSID,
            m.a_2.WF_IP};

    public static String a(int category) {
        return f.a(COLUMNS, category);
    }

    public static List<String> a(int newVersion, int oldVersion, String table, int category) {
        return f.a(newVersion, oldVersion, table, COLUMNS, category);
    }

    /**
     * Adds the snapshot to values and returns values.
     */
    public static ContentValues a(ContentValues values) {
        for (e column : COLUMNS) {
            values.putNull(column.a());
        }
        Context context = g_2.a;
        if (context == null) {
            return values;
        }
        try {
            Location location = lastLocation((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            if (location != null) {
                values.put(af.a_2.LATITUDE.a(), location.getLatitude());
                values.put(af.a_2.LONGITUDE.a(), location.getLongitude());
            }
        } catch (RuntimeException noLocation) {
            // no permission or no location service
        }
        int connectionType = -1;
        try {
            NetworkInfo active = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (active != null && active.isConnected()) {
                connectionType = active.getType();
                values.put(j.a_2.NETWORK_TYPE.a(), active.getSubtypeName());
                values.put(j.a_2.NETWORK_TYPE_INT.a(), active.getSubtype());
            }
        } catch (RuntimeException noConnectivity) {
            // no permission or no connectivity service
        }
        values.put(bt.a_2.NETWORK_CONNECTION_TYPE.a(), connectionType);
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            values.put(j.a_2.NETWORK_NAME.a(), telephony.getNetworkOperatorName());
            values.put(j.a_2.NETWORK_NAME_SIM.a(), telephony.getSimOperatorName());
        } catch (RuntimeException noTelephony) {
            // no telephony on this device
        }
        if (connectionType == ConnectivityManager.TYPE_WIFI) {
            try {
                WifiInfo wifi = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                if (wifi != null) {
                    String ssid = wifi.getSSID();
                    if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    values.put(m.a_2.WF_SSID.a(), ssid);
                    values.put(m.a_2.WF_IP.a(), wifi.getIpAddress());
                }
            } catch (RuntimeException noWifi) {
                // no permission or no Wi-Fi service
            }
        }
        return values;
    }

    /**
     * The newest last known fix of any enabled provider.
     */
    private static Location lastLocation(LocationManager locations) {
        Location newest = null;
        for (String provider : locations.getProviders(true)) {
            Location location = locations.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
