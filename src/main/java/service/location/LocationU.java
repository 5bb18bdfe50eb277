/*
 * Turns Android `Address` objects, Places `Place` objects and Google web-service JSON into
 * `LocationEx` values, and starts background lookups that report through an `I` callback. The
 * Geocoder searches wrap the caller's callback so that the `Address` list from
 * `GetLocationViaGeoTask` reaches it as a list of `LocationEx`. The Google API search builds up to
 * four request URLs, fetches them one after another on an `AsyncTask`, and delivers a single
 * result. The altitude search parses the elevation JSON handed back by `GetAltitudeTask` and
 * passes an array to the caller.
 */
package service.location;

import android.content.Context;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import common.util.BaseU;
import common.util.I;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationU {

    private static String URL_SEARCH_PLACES_DETAILS = "https://maps.googleapis.com/maps/api/place/details/json?";
    private static String URL_SEARCH_NEARBY = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?";

    public static LocationEx address2locationEx(Address value) {
        if (value != null) {
            String address = "";
            LocationEx location = null;
            // With no address lines the max index is -1, so the address stays "" rather than null.
            if (value.getMaxAddressLineIndex() >= 0) {
                address = value.getAddressLine(0);
            }
            location = new LocationEx();
            location.setLatLng(value.getLatitude(), value.getLongitude());
            location.address = address;
            return location;
        }
        return null;
    }

    /**
     * Returns null for a null place; unlike `address2locationEx`, a place without an address
     * yields a null address, not "".
     */
    public static LocationEx place2locationEx(Place place) {
        if (place != null) {
            LocationEx location = new LocationEx();
            location.setLatLng(place.getLatLng());
            location.address = place.getAddress() == null ? null : place.getAddress().toString();
            return location;
        }
        return null;
    }

    private static LocationEx[] jsonAutoCompleteToLocationEx(String json) {
        return null;
    }

    // On a parse error inside the loop the partly filled array is returned.
    private static LocationEx[] jsonPlaceToLocationEx(String json) {
        // A null or unparseable body, or a "results" value that is not an array, throws before
        // allocation and leaves result null.
        LocationEx[] result = null;
        try {
            JSONObject jObject = new JSONObject(json);
            JSONArray arr = (JSONArray) jObject.get("results");
            result = new LocationEx[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                JSONObject object = arr.getJSONObject(i);
                // Coordinates come from `results[i].geometry.location`, and the place's "name" is
                // used as its address text.
                double lat = object.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                double lng = object.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                result[i] = new LocationEx();
                result[i].setLatLng(lat, lng);
                result[i].address = object.getString("name");
            }
        } catch (Exception ex) {
            if (BaseU.debug) BaseU.logex(LocationU.class, ex);
        }
        return result;
    }

    // On a parse error inside the loop the partly filled array is returned.
    private static LocationEx[] jsonGeoToLocationEx(String json) {
        LocationEx[] result = null;
        try {
            JSONObject jObject = new JSONObject(json);
            JSONArray arr = (JSONArray) jObject.get("results");
            result = new LocationEx[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                JSONObject object = arr.getJSONObject(i);
                double lat = object.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                double lng = object.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                result[i] = new LocationEx();
                result[i].setLatLng(lat, lng);
                // Geocode results carry "formatted_address" instead of a name, which is the only
                // difference from the place parser.
                result[i].address = object.getString("formatted_address");
            }
        } catch (Exception ex) {
            if (BaseU.debug) BaseU.logex(LocationU.class, ex);
        }
        return result;
    }

    /**
     * A null `LatLng` reports null to the callback at once and starts no task.
     */
    public static void searchAddressAsyncWithGeocoder(Context context, LatLng location, final I complete) {
        if (location == null) {
            if (complete != null) complete.run(null);
        } else {
            searchAddressAsyncWithGeocoder(context, location.latitude, location.longitude, complete);
        }
    }

    public static void searchAddressAsyncWithGeocoder(Context context, double lat, double lng, final I complete) {
        // Wraps the caller's callback. A null value from the task still yields an empty list, so
        // `complete` is handed a list, never null, from this path.
        I callback = (Object value) -> {
            List<LocationEx> locations = new ArrayList<>();
            if (value != null) {
                // The task's value is assumed to be a `List<Address>`; any other type fails this
                // cast.
                List<Address> addresses = (List<Address>) value;
                for (Address item : addresses) {
                    locations.add(LocationU.address2locationEx(item));
                }
            }
            if (complete != null) complete.run(locations);
        };
        new GetLocationViaGeoTask(context, lat, lng, callback).execute();
    }

    /**
     * Forward geocoding from free text; the result conversion matches the coordinate overload
     * above.
     */
    public static void searchAddressAsyncWithGeocoder(Context context, String text, final I complete) {
        I callback = (Object value) -> {
            List<LocationEx> locations = new ArrayList<>();
            if (value != null) {
                List<Address> addresses = (List<Address>) value;
                for (Address item : addresses) {
                    locations.add(LocationU.address2locationEx(item));
                }
            }
            if (complete != null) complete.run(locations);
        };
        new GetLocationViaGeoTask(context, text, callback).execute();
    }

    // Hides the API key in URLs written to the log.
    private static String maskKey(String url, String apiKey) {
        return apiKey == null || apiKey.isEmpty() ? url : url.replace(apiKey, "***");
    }

    /**
     * Each enabled source gets its own URL built from a fresh "key=…&radius=500" suffix. Example:
     * `useGeo` with address "Main St" and center (1.5, 2.25) gives
     * `geocode/json?key=K&radius=500&address=Main%20St&sensor=false&latlng=1.500000,2.250000`.
     * Disabled sources keep an empty URL and are not requested.
     */
    public static void searchAddressAsyncWithGoogleApi(
            final String apiKey, final LatLng center, String address,
            final boolean useGeo, final boolean usePlace, final boolean useText, final boolean useAuto,
            final I complete) {
        // The text is percent-encoded (spaces become %20) so it can sit in a query string; a blank
        // or null address skips this and adds no address parameter.
        if (!BaseU.isWhite(address)) address = Uri.encode(address.trim());
        // `Locale.US` keeps %f using a '.' decimal point whatever the device locale, so the
        // coordinates stay valid in the query string.
        String suffix = String.format(Locale.US, "key=%s&radius=500", apiKey);
        String urlGeo = "", urlPlace = "", urlText = "", urlAuto = "";
        if (useGeo) {
            if (!BaseU.isWhite(address)) {
                suffix += String.format(Locale.US, "&address=%s&sensor=false", address);
            }
            urlGeo = "https://maps.googleapis.com/maps/api/geocode/json?";
            if (center != null) {
                suffix += String.format(Locale.US, "&latlng=%f,%f", center.latitude, center.longitude);
            }
            urlGeo += suffix;
        }
        // Final copies are needed because the anonymous `AsyncTask` below captures these URLs.
        final String fUrlGeo = urlGeo;
        // The suffix is reset so the geocode parameters (address, latlng) do not carry into the
        // place URL; the same reset precedes the text and autocomplete URLs.
        suffix = String.format(Locale.US, "key=%s&radius=500", apiKey);
        if (usePlace) {
            if (!BaseU.isWhite(address)) {
                suffix += String.format(Locale.US, "&name=%s&sensor=false", address);
            }
            urlPlace = "https://maps.googleapis.com/maps/api/place/search/json?";
            if (center != null) {
                suffix += String.format(Locale.US, "&location=%f,%f", center.latitude, center.longitude);
            }
            urlPlace += suffix;
        }
        final String fUrlPlace = urlPlace;
        suffix = String.format(Locale.US, "key=%s&radius=500", apiKey);
        if (useText) {
            if (!BaseU.isWhite(address)) {
                suffix += String.format(Locale.US, "&query=%s&sensor=false", address);
            }
            urlText = "https://maps.googleapis.com/maps/api/place/textsearch/json?";
            if (center != null) {
                suffix += String.format(Locale.US, "&location=%f,%f", center.latitude, center.longitude);
            }
            urlText += suffix;
        }
        final String fUrlText = urlText;
        suffix = String.format(Locale.US, "key=%s&radius=500", apiKey);
        if (useAuto) {
            if (!BaseU.isWhite(address)) {
                suffix += String.format(Locale.US, "&input=%s&sensor=false", address);
            }
            urlAuto = "https://maps.googleapis.com/maps/api/place/autocomplete/json?";
            if (center != null) {
                suffix += String.format(Locale.US, "&location=%f,%f", center.latitude, center.longitude);
            }
            urlAuto += suffix;
        }
        final String fUrlAuto = urlAuto;
        // Sources that are switched off appear as empty strings in this log line.
        if (BaseU.debug) BaseU.log(null, "geo: %s\nplace: %s\ntext: %s\nauto: %s",
                maskKey(fUrlGeo, apiKey), maskKey(fUrlPlace, apiKey), maskKey(fUrlText, apiKey), maskKey(fUrlAuto, apiKey));
        AsyncTask<Object, Integer, LocationEx> task = new AsyncTask<Object, Integer, LocationEx>() {

            @Override
            protected LocationEx doInBackground(Object... params) {
                // Requests run sequentially in the fixed order geo, place, text, auto. Geocode
                // adds only its first hit, while place and text add every hit. Because only
                // `result.get(0)` is returned, the earliest source with any hit wins: if geo finds
                // nothing and place finds three, the first place result is delivered.
                List<LocationEx> result = new ArrayList<>();
                LocationEx[] locs;
                if (useGeo) {
                    String body = BaseU.httpGet(fUrlGeo);
                    locs = jsonGeoToLocationEx(body);
                    if (locs != null && locs.length > 0) result.add(locs[0]);
                }
                if (usePlace) {
                    String body = BaseU.httpGet(fUrlPlace);
                    locs = jsonPlaceToLocationEx(body);
                    if (locs != null) Collections.addAll(result, locs);
                }
                if (useText) {
                    String body = BaseU.httpGet(fUrlText);
                    locs = jsonPlaceToLocationEx(body);
                    if (locs != null) Collections.addAll(result, locs);
                }
                if (useAuto) {
                    String body = BaseU.httpGet(fUrlAuto);
                    locs = jsonAutoCompleteToLocationEx(body);
                    if (locs != null) Collections.addAll(result, locs);
                }
                // An empty list becomes null, so the callback gets either one `LocationEx` or
                // null.
                return result.size() == 0 ? null : result.get(0);
            }

            @Override
            protected void onPostExecute(LocationEx value) {
                // Runs on the UI thread after `doInBackground`, with the single chosen location or
                // null.
                if (complete != null) complete.run(value);
            }

        };
        task.execute();
    }

    /**
     * Unlike the address searches, the callback receives a `LocationEx` array (or null), not a
     * list.
     */
    public static void searchAltitudeAsync(double lat, double lng, final I complete) {
        I callback = new I() {
            @Override
            public void run(Object value) {
                // `GetAltitudeTask` is expected to pass the raw response body as a `String`.
                String json = (String) value;
                LocationEx[] result = null;
                try {
                    JSONObject jObject = new JSONObject(json);
                    JSONArray arr = (JSONArray) jObject.get("results");
                    result = new LocationEx[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject object = arr.getJSONObject(i);
                        // Each result supplies "elevation", its own "location" and "resolution";
                        // the coordinates stored are those echoed in the response, not the lat/lng
                        // arguments.
                        double altitude = object.getDouble("elevation");
                        double lat = object.getJSONObject("location").getDouble("lat");
                        double lng = object.getJSONObject("location").getDouble("lng");
                        double resolution = object.getDouble("resolution");
                        result[i] = new LocationEx();
                        result[i].setLatLng(lat, lng);
                        result[i].alt = altitude;
                        result[i].resolution = resolution;
                    }
                } catch (Exception ex) {
                    // An error mid-loop leaves a partly filled array with null tail entries, which
                    // is still passed on below.
                    if (BaseU.debug) BaseU.logex(this, ex);
                }
                if (complete != null) complete.run(result);
            }
        };
        new GetAltitudeTask(lat, lng, callback).execute();
    }
}
