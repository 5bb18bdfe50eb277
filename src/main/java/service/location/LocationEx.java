package service.location;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A place: its position (null until set or fixed), address text, altitude and the altitude's
 * resolution. Two locations are equal when their positions are, whatever the address says.
 */
public class LocationEx {
    public LatLng latLng;
    public String address;
    public double alt;
    public double resolution;

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public void setLatLng(double lat, double lng) {
        // Builds a new LatLng; address, altitude and resolution keep their old values.
        this.latLng = new LatLng(lat, lng);
    }

    /** From a GPS fix. */
    public void updateLocation(Location location) {
        setLatLng(location.getLatitude(), location.getLongitude());
    }

    /** From a camera move: the position is the camera target. */
    public void updateLocation(CameraPosition position) {
        // The target is taken as is; address, altitude and resolution are left unchanged.
        this.latLng = position.target;
    }

    @Override
    public boolean equals(Object o) {
        // A location without a position equals only itself, even another location without one;
        // hashCode gives both 0, which is still consistent.
        return o == this || o instanceof LocationEx && latLng != null && latLng.equals(((LocationEx) o).latLng);
    }

    @Override
    public int hashCode() {
        return latLng == null ? 0 : latLng.hashCode();
    }
}
