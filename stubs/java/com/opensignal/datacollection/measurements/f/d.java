// Stands in for the measurement SDK's database provider interface (com.opensignal.datacollection.measurements.f.d).
package com.opensignal.datacollection.measurements.f;

import android.database.sqlite.SQLiteDatabase;

public interface d {
    SQLiteDatabase b();
}
