// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (a marker image; the
// map stand-in draws no markers, so the image is not kept).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {}
}
