// Stands in for Google Play services' com.google.android.gms.maps.model.MapStyleOptions: a map
// style loaded from a raw resource. Nothing is drawn, so the style holds nothing.
package com.google.android.gms.maps.model;

import android.content.Context;

public final class MapStyleOptions {

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        return new MapStyleOptions();
    }
}
