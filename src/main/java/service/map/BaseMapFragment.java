package service.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import common.util.I;

/**
 * Map fragment that asks for its map as soon as its view exists and passes camera moves on to one
 * listener. Calls made before the map is ready are dropped.
 */
public class BaseMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    public interface Inf {
        void onMapReady(GoogleMap googleMap);
        void onCameraChangeListener(CameraPosition position);
        void onCameraMoveListener(CameraPosition position);
    }

    private GoogleMap mGoogleMap;
    private Inf mListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asked once the view exists; until onMapReady sets mGoogleMap, every camera call below
        // returns early.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mGoogleMap = map;
        map.setOnCameraMoveListener(() -> {
            // mListener is read on each event, so a listener set later still receives camera
            // moves.
            if (mListener != null) mListener.onCameraMoveListener(map.getCameraPosition());
        });
        map.setOnCameraIdleListener(() -> {
            // Move events keep coming while the camera moves; idle comes once it stops, and only
            // that reaches onCameraChangeListener.
            if (mListener != null) mListener.onCameraChangeListener(map.getCameraPosition());
        });
        // A listener set after the map became ready never gets onMapReady, so setListener must
        // come before the view is created.
        if (mListener != null) mListener.onMapReady(map);
    }

    public void setListener(Inf listener) {
        mListener = listener;
    }

    /**
     * Turns the map to the bearing; a null target keeps the current camera target.
     */
    public void rotateMap(double bearing, LatLng target) {
        if (mGoogleMap == null) return;
        CameraPosition cur = mGoogleMap.getCameraPosition();
        // The bearing is narrowed to float as CameraPosition takes it; zoom and tilt stay as they
        // are.
        moveCamera(target == null ? cur.target : target, cur.zoom, cur.tilt, (float) bearing);
    }

    /**
     * Replaces the old marker (may be null) with one at the position and returns it to be kept;
     * before the map is ready the old marker is returned.
     */
    public Marker setMarker(Marker oldMarker, Bitmap icon, LatLng position) {
        if (mGoogleMap == null) return oldMarker;
        // A null old marker is allowed; only an existing one is removed from the map.
        if (oldMarker != null) oldMarker.remove();
        return mGoogleMap.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(icon)));
    }

    public void moveCamera(LatLng target) {
        if (mGoogleMap == null) return;
        CameraPosition cur = mGoogleMap.getCameraPosition();
        moveCamera(target, cur.zoom, cur.tilt, cur.bearing);
    }

    public void zoom(boolean zoomIn) {
        if (mGoogleMap == null) return;
        CameraPosition cur = mGoogleMap.getCameraPosition();
        // One zoom level per call, e.g. 15 becomes 16 in and 14 out.
        moveCamera(cur.target, cur.zoom + (zoomIn ? 1 : -1), cur.tilt, cur.bearing);
    }

    public void setMapType(int type) {
        if (mGoogleMap != null) mGoogleMap.setMapType(type);
    }

    /**
     * 3D view tilts the camera by 45 degrees; off looks straight down.
     */
    public void enable3D(boolean enable) {
        if (mGoogleMap == null) return;
        CameraPosition cur = mGoogleMap.getCameraPosition();
        moveCamera(cur.target, cur.zoom, enable ? 45 : 0, cur.bearing);
    }

    /**
     * Hiding the map leaves its space blank under the overlays.
     */
    public void showMap(boolean show) {
        if (getView() != null) getView().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The callback gets the map's Bitmap, or null when the map is not ready.
     */
    public void getSnapshot(I callback) {
        if (mGoogleMap == null) {
            callback.run(null);
        } else {
            // The bitmap arrives later through the map's snapshot callback, not during this call.
            mGoogleMap.snapshot(callback::run);
        }
    }

    private void moveCamera(LatLng target, float zoom, float tilt, float bearing) {
        // moveCamera jumps to the position with no animation; callers check mGoogleMap first
        // because this does not.
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, zoom, tilt, bearing)));
    }
}
