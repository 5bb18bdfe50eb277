/*
 * Application entry point that boots U and writes default values for every settings screen before
 * BaseApplication's own onCreate runs. The remaining overrides only delegate to BaseApplication.
 */
package compet.gpscompass;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import common.gui.BaseApplication;

import compet.gpscompass.other.U;

public class GpsCompassApp extends BaseApplication
{

    public GpsCompassApp() {
    }

    @Override
    public void onCreate() {
        U.boot(this);
        // Defaults are written only for keys that have no stored value yet. Passing readAgain true
        // rereads each XML on every launch, so keys added later still receive their defaults.
        PreferenceManager.setDefaultValues(this, R.xml.pref_settings, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_on_map_settings_gmap, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_on_map_settings_compass, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_on_map_settings_others, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_on_picture_settings_compass, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_on_picture_settings_others, true);
        super.onCreate();
    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
