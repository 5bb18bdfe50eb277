package compet.gpscompass.other;

import android.content.Context;

import com.google.gson.GsonBuilder;

import common.util.BaseU;

public class U extends BaseU {

    /**
     * Must run before any cache or JSON helper is used. Only @Expose fields take part in JSON.
     */
    public static void boot(Context app) {
        // The cache helpers read from this private preferences file, so boot must come first.
        sSharedPref = app.getSharedPreferences($.SP_NAME, Context.MODE_PRIVATE);
        sGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }
}
