/*
 * Holds process-wide display metrics, text sizes and locale settings in static fields, plus a
 * preference lookup. boot fills the display and text-size fields from BaseU.getDisplayMetrics and
 * a newly created Button, so those fields stay unset until boot has run.
 */
package common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Button;

import compet.gpscompass.other.U;

import java.util.Locale;

public class BaseStatic
{
	public static Locale locale;
	public static Locale numberFormatLocale = Locale.US;    // US: comma for grouping, dot for decimal separator
	public static String lang = BaseConstant.LANG_ENGLISH;
	public static int[] displaySize;
	public static float density, scaledDensity, textsizeNormal, textsizeSmall, textsizeTiny, textsizeBig, textsizeBigger, textsizeHuge, textsizeGigantic;
	public static int screenDensity, colorTransparent;

	protected static void boot(Activity act) {
		DisplayMetrics dm = BaseU.getDisplayMetrics();
		displaySize = new int[]{dm.widthPixels, dm.heightPixels};
		density = dm.density;
		scaledDensity = dm.scaledDensity;
		screenDensity = dm.densityDpi;
		// The default button text size in pixels divided by scaledDensity gives sp. For example,
		// 42 px at 3.0 gives 14, so tiny is 7 and huge is 28.
		textsizeNormal = new Button(act).getTextSize() / scaledDensity;
		textsizeTiny = .5f * textsizeNormal;
		textsizeSmall = .75f * textsizeNormal;
		textsizeBig = 1.1f * textsizeNormal;
		textsizeBigger = 1.25f * textsizeNormal;
		textsizeHuge = 2f * textsizeNormal;
		textsizeGigantic = 4f * textsizeNormal;
		colorTransparent = Color.parseColor("#00000000");
	}

	public static String getSettingValue(Context app, int keyId) {
		String key = app.getString(keyId);
		// The concatenation turns a missing key into the string "null", and a stored value of any
		// type into its string form.
		String ret = "" + PreferenceManager.getDefaultSharedPreferences(app).getAll().get(key);

		if (U.debug) {
			U.log(BaseStatic.class, key + ", " + ret);
		}

		return ret;
	}
}
