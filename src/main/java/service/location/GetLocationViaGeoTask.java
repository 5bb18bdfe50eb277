/*
 * Geocodes in the background. One constructor sets a place name for a forward lookup, and the
 * other sets a latitude and longitude for a reverse lookup. doInBackground asks the Geocoder for
 * up to three matching addresses. The resulting list, or null, is passed to the callback on the UI
 * thread.
 */
package service.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import common.util.BaseU;
import common.util.I;

import java.util.List;

public class GetLocationViaGeoTask extends AsyncTask<String, Integer, List<Address>> {
    /**
     * Boxed so that null shows the name constructor was used and no coordinates were given.
     */
    private Double lat;
    private Double lng;
    private String name;

    private Geocoder geocoder;
    private I callback;

    public GetLocationViaGeoTask(Context context, double lat, double lng, I callback) {
        geocoder = new Geocoder(context);
        this.lat = lat;
        this.lng = lng;
        this.callback = callback;
    }

    public GetLocationViaGeoTask(Context context, String locationName, I callback) {
        geocoder = new Geocoder(context);
        this.name = locationName;
        this.callback = callback;
    }

    @Override
    protected List<Address> doInBackground(String... params) {
        // Stays null when the lookup throws or neither input was set, and the callback then
        // receives null.
        List<Address> list = null;
        try {
            if (name != null) {
                list = geocoder.getFromLocationName(this.name, 3);
            } else if (lat != null && lng != null) {
                list = geocoder.getFromLocation(this.lat, this.lng, 3);
            }
        } catch (Exception ex) {
            if (BaseU.debug) BaseU.logex(this, ex);
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<Address> addressList) {
        if (this.callback != null) {
            this.callback.run(addressList);
        }
    }
}
