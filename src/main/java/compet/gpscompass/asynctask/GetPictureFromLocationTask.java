package compet.gpscompass.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;

import compet.gpscompass.R;

import common.bitmap.BitmapU;
import common.util.BaseStatic;
import common.util.BaseU;
import common.util.I;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a static map picture of a place on a background thread and hands the bitmap, or null on
 * any failure, to the callback on the UI thread.
 */
public class GetPictureFromLocationTask extends AsyncTask<Void, Integer, Bitmap> {
    private final int size;
    private final LatLng latLng;
    private final String mapType;
    private final String apiKey;
    private final I callback;

    /**
     * @param mapType roadmap, satellite, terrain or hybrid
     */
    public GetPictureFromLocationTask(Context ctx, LatLng latLng, String mapType, I callback) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // The picture is square, as wide as the shorter screen side; the service gives at most 640.
        this.size = Math.min(640, Math.min(dm.widthPixels, dm.heightPixels));
        this.latLng = latLng;
        this.mapType = mapType;
        // Read here, while a Context is at hand, since the background thread gets none.
        this.apiKey = ctx.getString(R.string.google_maps_key);
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            // Coordinates are written with six decimals in BaseStatic.numberFormatLocale.
            String url = String.format(BaseStatic.numberFormatLocale,
                    "https://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=19&size=%dx%d&maptype=%s&key=%s",
                    latLng.latitude, latLng.longitude, size, size, mapType, apiKey);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Milliseconds: up to 10 s to connect and 20 s of silence while reading.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(10000);
            // Any answer other than 200 gives null, not an error picture.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? BitmapU.load(conn.getInputStream()) : null;
        } catch (Exception e) {
            if (BaseU.debug) BaseU.logex(this, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        callback.run(result);
    }
}
