/*
 * Draws a freehand trail on the map: each screen point passed to lineTo is converted to a map
 * coordinate and joined to the previous point by a clickable polyline segment. The map is set only
 * when onMapReady runs, so calls made before that draw nothing.
 */
package compet.gpscompass.fragments.sub;

import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import service.map.BaseMapFragment;

public class MapFragmentEx extends BaseMapFragment {

    private LatLng mPrevPos;
    private GoogleMap mMap;

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        mMap = map;
    }

    public void lineTo(int x, int y) {
        if (mMap == null) { return; }
        // The projection is taken at each call, so it follows the camera's current position.
        LatLng pos = mMap.getProjection().fromScreenLocation(new Point(x, y));
        // On the first point there is no previous one, so that segment starts and ends at the same
        // coordinate.
        LatLng from = mPrevPos == null ? pos : mPrevPos;
        mPrevPos = pos;
        mMap.addPolyline(new PolylineOptions().clickable(true).add(from, pos));
    }
}
