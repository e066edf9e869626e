// Stands in for Google Play services' com.google.android.gms.maps.model.Marker: a marker kept by
// the GoogleMap stand-in, with its position, icon and tag. remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final List<Marker> map;
    private Object tag;

    /**
     * map is the marker list of the map that adds this marker.
     */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.position = options.position;
        this.icon = options.icon;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        map.remove(this);
    }
}
