/*
 * Background task that fetches the elevation for a latitude and longitude. doInBackground sends an
 * HTTP GET to the Google Maps elevation JSON endpoint and returns the raw response text, and
 * onPostExecute hands that text to the callback on the UI thread.
 */
package service.location;

import android.os.AsyncTask;

import common.util.BaseStatic;
import common.util.BaseU;
import common.util.I;

public class GetAltitudeTask extends AsyncTask<String, Integer, String> {

    private double lat;
    private double lon;

    private I callback;

    public GetAltitudeTask(double lat, double lon, I callback) {
        this.lat = lat;
        this.lon = lon;

        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // %f writes each coordinate with six decimals, so a latitude of 48.85 becomes 48.850000.
        String url = String.format(BaseStatic.numberFormatLocale,
                "http://maps.googleapis.com/maps/api/elevation/json?locations=%f,%f", this.lat, this.lon);
        return BaseU.httpGet(url);
    }

    @Override
    protected void onPostExecute(String result) {
        if (this.callback != null) {
            this.callback.run(result);
        }
    }
}
