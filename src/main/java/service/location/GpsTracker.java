/*
 * Tracks device location with the fused location provider and passes each update on to a set of
 * registered Inf listeners. The constructor asks once for the last known location. start() builds
 * and connects a Google API client, and its onConnected callback then requests periodic
 * high-accuracy updates through mLocationCallback. Both requests go ahead only when fine and
 * coarse location permissions are both granted; otherwise they do nothing. Results arrive
 * asynchronously, so only the listeners registered by then receive them. stop() removes the
 * updates and disconnects the client.
 */
package service.location;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import common.util.BaseU;

import java.util.HashSet;
import java.util.Set;

/**
 * GPS tracker using Google API
 */
public class GpsTracker implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    /**
     * Receives three kinds of location event: a single fix, the last known location, and a whole
     * update batch.
     */
    public interface Inf {
        void onLocationChanged(Location location);
        void onLastLocationUpdated(Location location);
        void onLocationResult(LocationResult locationResult);
    }

    /**
     * Updates are requested about every 10 seconds, but they may be delivered as often as every 5
     * seconds when fixes are already available.
     */
    private static final long REQUEST_INTERVAL_TIME = 10000;
    private static final long REQUEST_FASTEST_INTERVAL_TIME = 5000;

    private FragmentActivity mActivity;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Because this is a HashSet, a listener registered twice is stored once and notified once per
     * event.
     */
    private Set<Inf> mListeners = new HashSet<>();
    private FusedLocationProviderClient mLocationClient;

    /**
     * Kept as a field because stop() must pass this same instance to removeLocationUpdates to end
     * the updates it started.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Each fix is handed on first, so the batch's best fix, picked last, is the one kept.
            for (Location location : locationResult.getLocations()) onLocationChanged(location);
            for (Inf inf : mListeners) {
                inf.onLocationResult(locationResult);
            }
        }
    };

    /**
     * Creates the tracker and requests the last known location.
     * @param activity host activity
     */
    public GpsTracker(FragmentActivity activity) {
        mActivity = activity;

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(REQUEST_INTERVAL_TIME);
        mLocationRequest.setFastestInterval(REQUEST_FASTEST_INTERVAL_TIME);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The constructor's last-location request uses this client straight away, before start()
        // has built any Google API client.
        mLocationClient = LocationServices.getFusedLocationProviderClient(activity);

        requestLastLocation();
    }

    public void register(Inf inf) {
        if (inf != null) {
            mListeners.add(inf);
        }
    }

    public void unregister(Inf inf) {
        if (inf != null) {
            mListeners.remove(inf);
        }
    }

    /**
     * Synchronized so that concurrent calls cannot each build a client. Once a client exists it is
     * reused and connect() is called on it again.
     */
    public synchronized void start() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this.mActivity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        mGoogleApiClient.connect();

    }

    public void requestLastLocation() {
        if (BaseU.checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) &&
                BaseU.checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            if (BaseU.debug) BaseU.log(this, "tryObtainLastLocation: OK");

            mLocationClient.getLastLocation()
                    .addOnCompleteListener(mActivity, task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            for (Inf inf : mListeners) {
                                inf.onLastLocationUpdated(task.getResult());
                            }
                        }
                    });

        }
    }

    public void requestLocationUpdates() {
        if(BaseU.checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) &&
                BaseU.checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            if (BaseU.debug) BaseU.log(this, "onConnected: requestLocationUpdates OK");

            // A null looper makes the library deliver callbacks on the calling thread's looper.
            mLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The connection only triggers the request; the updates themselves flow through
        // mLocationClient and mLocationCallback.
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The suspended client is disconnected and dropped, so the next start() builds a fresh one.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = null;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (BaseU.debug) BaseU.log(this, "onConnectionFailed !!");
        connectionResult.hasResolution();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Also called by mLocationCallback once for each fix in a batch, so listeners get these
        // events from both sources.
        for (Inf inf : mListeners) {
            inf.onLocationChanged(location);
        }
    }

    /**
     * Release resources
     */
    public void stop() {
        mLocationClient.removeLocationUpdates(mLocationCallback);
        // The client is disconnected but kept, so a later start() reconnects the same object
        // instead of building a new one.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }
}
