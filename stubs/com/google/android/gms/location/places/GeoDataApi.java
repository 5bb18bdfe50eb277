// Stand-in for Google Play services' com.google.android.gms.location.places.GeoDataApi, handing on to
// the device's android.location.Geocoder. A geocoder error gives a failed status.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class GeoDataApi {
    private static final Status FAILED = new Status(CommonStatusCodes.NETWORK_ERROR);

    GeoDataApi() {}

    /** Up to five geocoder matches for the query; the bounds and filter are not used. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<>(() -> {
            List<AutocompletePrediction> list = new ArrayList<>();
            try {
                for (Address a : geocode(client, query, 5)) list.add(new AutocompletePrediction(query, text(a)));
            } catch (IOException e) {
                return new AutocompletePredictionBuffer(FAILED, list);
            }
            return new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, list);
        });
    }

    /** The id is a prediction's full address text, looked up again by name. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return new PendingResult<>(() -> {
            List<Place> list = new ArrayList<>();
            try {
                for (String id : placeIds) {
                    for (Address a : geocode(client, id, 1)) list.add(new Place(new LatLng(a.getLatitude(), a.getLongitude()), text(a)));
                }
            } catch (IOException e) {
                return new PlaceBuffer(FAILED, list);
            }
            return new PlaceBuffer(Status.RESULT_SUCCESS, list);
        });
    }

    private static List<Address> geocode(GoogleApiClient client, String name, int max) throws IOException {
        List<Address> found = new Geocoder(client.getContext()).getFromLocationName(name, max);
        return found == null ? new ArrayList<>() : found;
    }

    /** The first address line, or the feature name when the address has no lines. */
    private static String text(Address a) {
        return a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : String.valueOf(a.getFeatureName());
    }
}
