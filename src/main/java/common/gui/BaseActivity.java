package common.gui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import common.util.BaseConstant;
import common.util.BaseStatic;
import common.util.BaseU;

import java.util.Locale;

/**
 * Applies the app language chosen in the preference named by {@link #prefKeyAppLang()} and asks
 * for the location permission.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** String resource id of the preference key that holds the language code. */
    protected abstract int prefKeyAppLang();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before super.onCreate, so views built during creation already use the chosen
        // locale.
        applyAppLanguage();
        super.onCreate(savedInstanceState);
        // Asks only while fine location is not granted. Coarse is requested with it, and the
        // answer comes back under REQUEST_FINE_LOCATION_CODE.
        if (!BaseU.checkPermission(this, BaseConstant.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this, new String[]{BaseConstant.ACCESS_FINE_LOCATION,
                    BaseConstant.ACCESS_COARSE_LOCATION}, BaseConstant.REQUEST_FINE_LOCATION_CODE);
        }
    }

    /** A blank or missing value means the system language. */
    private void applyAppLanguage() {
        String lang = BaseStatic.getSettingValue(this, prefKeyAppLang());
        // The stored text "null" also counts as unset.
        if (BaseU.isWhite(lang) || "null".equals(lang)) {
            lang = BaseU.getSystemLanguage();
        }
        // Kept so other code can read the language in effect.
        BaseStatic.lang = lang;
        Configuration config = getResources().getConfiguration();
        config.setLocale(new Locale(lang));
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    protected void quit() {
        finish();
    }

    /** Starts the given activity afresh and closes this one, so language and theme take effect. */
    public void restart(Class nextTab) {
        startActivity(new Intent(this, nextTab));
        // Finishing after starting keeps the old instance out of the back stack.
        finish();
    }
}
