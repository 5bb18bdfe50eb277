// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (a marker kept by the map stand-in).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final List<Marker> owner;

    /** Made by GoogleMap.addMarker; the marker stays in the map's list until removed. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.position = options.position;
        this.owner = owner;
        owner.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        owner.remove(this);
    }
}
