// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLngBounds (a rectangle on the globe).
// The only reader, the places stand-in, ignores bounds, so the corners are not kept.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    /**
     * Any corners are accepted here; the real one rejects a south latitude above the north.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
    }
}
