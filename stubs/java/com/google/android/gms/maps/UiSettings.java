// Stands in for Google Play services' com.google.android.gms.maps.UiSettings: the map's UI
// switches. Nothing is drawn, so a switch changes nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
