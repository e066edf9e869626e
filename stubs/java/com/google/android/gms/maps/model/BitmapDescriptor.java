// Stands in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: a
// marker image, or the default marker when it holds no bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
