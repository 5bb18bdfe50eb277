// Stand-in for Google Maps' com.google.android.gms.maps.model.PolylineOptions. The map stand-in draws
// no lines, so the points are not kept.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    public PolylineOptions clickable(boolean clickable) {
        return this;
    }

    public PolylineOptions add(LatLng... points) {
        return this;
    }
}
