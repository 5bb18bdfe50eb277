// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long fastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** The fastest interval alone sets how often fixes may come. */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** Every location provider of the device is used, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
