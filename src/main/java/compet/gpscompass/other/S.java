/*
 * Holds app-wide static state and helpers on top of BaseStatic. boot loads the press animations,
 * the app locale and the cached pro flag. obtainCustomAttrs copies the current theme's colours
 * into static fields. Both should run before those fields are read, since injectZoomableClick and
 * Info.decorate use them. The other helpers format text and angles, store bitmaps in an images
 * folder under internal storage, add a press animation to buttons, and load compass ring models
 * from the database or from bundled JSON assets.
 */
package compet.gpscompass.other;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.location.places.Place;

import common.bitmap.BitmapU;
import common.database.BaseModelEx;
import common.util.BaseStatic;
import common.util.MathU;
import common.util.ViewU;

import compet.gpscompass.R;
import compet.gpscompass.database.CompassManager;
import compet.gpscompass.database.RingManager;
import compet.gpscompass.database.RingModel;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import service.location.LocationEx;

public class S extends BaseStatic {

    public static final String[] onMapIcons = { "ic_sensor", "ic_map", "ic_rotate" };
    public static final String[] onPictureIcons = {"ic_sensor", "ic_picture", "ic_rotate"};

    public static Animation animSmaller, animBigger;
    public static boolean isPro;
    public static int colorLayout, colorPrimary, colorPrimaryDark, colorOpposite, colorAccent;
    public static Boolean useTrueNorth;

    public static void boot(Activity act) {
        BaseStatic.boot(act);
        animSmaller = AnimationUtils.loadAnimation(act, R.anim.smaller);
        animBigger = AnimationUtils.loadAnimation(act, R.anim.bigger);
        // The app-language preference value becomes the locale held in the inherited static field.
        String appLang = getSettingValue(act, R.string.pref_key_app_lang);
        S.locale = new Locale(appLang);

        // Load is pro
        isPro = MathU.parseBoolean(U.loadCache($.SKU_BUY_PRO));
    }

    public static void obtainCustomAttrs(Activity act) {
        int[] attrsResId = {
                R.attr.dy_layout_background,
                R.attr.dy_opposite_background,
                R.attr.colorPrimary,
                R.attr.colorPrimaryDark,
                R.attr.colorAccent
        };
        TypedValue typed = new TypedValue();
        TypedArray attrs = act.obtainStyledAttributes(typed.data, attrsResId);
        // The indexes passed to getColor follow the order of attrsResId, and an attribute the
        // theme lacks gives 0.
        S.colorLayout = attrs.getColor(0, 0);
        S.colorOpposite = attrs.getColor(1, 0);
        S.colorPrimary = attrs.getColor(2, 0);
        S.colorPrimaryDark = attrs.getColor(3, 0);
        S.colorAccent = attrs.getColor(4, 0);
        // A TypedArray must be recycled once its values have been read.
        attrs.recycle();
    }

    /**
     * Null and strings shorter than 20 characters come back unchanged. Otherwise a space at the
     * middle index is replaced by a newline. Failing that, the first space from mid-2 to mid+2 is
     * replaced. Failing that, a newline is inserted at mid and no character is removed. Because
     * the length is at least 20, mid is at least 10, so the scan stays inside the string. Example:
     * 21 characters give mid 10; if index 10 is a letter and index 8 is a space, the break goes at
     * 8.
     */
    public static String makeTwoLine(String longString) {
        if (longString == null || longString.length() < 20) {
            return longString;
        }

        int len = longString.length();
        int mid = len >> 1;

        if (longString.charAt(mid) == ' ') {
            return longString.substring(0, mid) + "\n" + longString.substring(mid + 1, len);
        }

        for (int i = mid - 2; i <= mid + 2; i++) {
            if (longString.charAt(i) == ' ') {
                return longString.substring(0, i) + "\n" + longString.substring(i + 1, len);
            }
        }

        return longString.substring(0, mid) + "\n" + longString.substring(mid, len);
    }

    public static LocationEx placeToAddress(Place place) {
        LocationEx loc = new LocationEx();
        loc.setLatLng(place.getLatLng());
        loc.address = place.getAddress() == null ? null : place.getAddress().toString();
        return loc;
    }

    public static String toSemiColor(String longHexString) {
        // Inserts "80" after the first character, so "#3366CC" becomes "#803366CC", the same
        // colour with alpha 0x80. The input is expected to have exactly one prefix character
        // before the colour digits.
        return new StringBuilder(longHexString).insert(1, "80").toString();
    }

    public static String makeOneDecimalDegrees(String degrees) {
        return makeOneDecimalDegrees(MathU.parseDouble(degrees));
    }

    /**
     * The angle is first mapped into [0, 360), but rounding to one decimal can still give "360.0".
     * For example, 359.96 rounds to "360.0", so a leading 360 is rewritten to "0.0".
     */
    public static String makeOneDecimalDegrees(double degrees) {
        degrees = makeValidAngle(degrees);
        String result = String.format(numberFormatLocale, "%.1f", degrees);
        if (result.startsWith("360")) {
            result = result.replace("360", "0");
        }
        return result;
    }

    public static int getAppTheme(Context c) {
        String value = getSettingValue(c, R.string.pref_key_app_theme);
        // The preference value names a style, and it is looked up against R.style to get the theme
        // id.
        return U.getResourceId(value, R.style.class);
    }

    public static File getImageStoreDir(Context c) {
        String path = U.getInternalDir(c).getAbsolutePath() + "/images/";
        File dir = new File(path);
        // Creates the folder when it is missing, so callers can write into it directly.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A null bitmap is ignored. The size is logged only when U.debug is set.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return;
        }
        if (U.debug) {
            U.log(null, "save bitmap size: %d", BitmapU.size(bitmap));
        }
        BitmapU.save(bitmap, getImageFilePath(context, fileName));
    }

    public static Bitmap loadBitmap(Context context, String fileName) {
        if (U.debug) {
            // When debugging, lists every file already in the image folder before loading.
            U.log(null, "list imgs: " + Arrays.toString(getImageStoreDir(context).list()));
        }
        return BitmapU.load(getImageFilePath(context, fileName));
    }

    public static String getImageFilePath(Context context, String fileName) {
        return getImageStoreDir(context).getAbsolutePath() + "/" + fileName;
    }

    /**
     * Scales a size by the screen density inherited from BaseStatic. For example, 14 at density
     * 2.0 gives 28.
     */
    public static float calcTextSize(int size) {
        return size * density;
    }

    public static int toSemiColor(int color) {
        // Keeps the red, green and blue bytes and forces alpha to 128. For example, 0xFF3366CC
        // becomes 0x803366CC.
        return Color.argb(128, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }

    /**
     * Null or blank input becomes a single space, not an empty string, and other input is trimmed.
     */
    public static String makeValidWord(String word) {
        if (word == null || word.trim().length() == 0) {
            return " ";
        }
        return word.trim();
    }

    public static void injectZoomableClick(View button) {
        if (button == null) {
            return;
        }
        // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this listener. The
        // view shrinks on press and grows back on up, cancel or outside, and its animation is
        // cleared once the grow animation ends.
        button.setOnTouchListener((v, e) -> {
            int maskedAction = e.getActionMasked();
            switch (maskedAction) {
                case MotionEvent.ACTION_DOWN:
                    ViewU.startAnimation(v, animSmaller, $.ANIM_TIME_SHORTEST, null);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    ViewU.startAnimation(v, animBigger, $.ANIM_TIME_SHORTEST, (animation) -> v.clearAnimation());
                    int width = v.getWidth();
                    int height = v.getHeight();
                    int x = (int) e.getX();
                    int y = (int) e.getY();
                    // Touch coordinates are relative to the view, so a release within 0..width and
                    // 0..height counts as a click. Because the listener consumes the press, the
                    // click has to be triggered here by hand.
                    if (maskedAction == MotionEvent.ACTION_UP && !(x < 0 || x > width || y < 0 || y > height)) { // inside button
                        v.performClick();
                    }
                    return false;
            }
            return false;
        });
    }

    /**
     * Reads the ring id list of the selected compass row and fetches those rings. Any exception
     * along the way makes this return null instead of throwing.
     */
    public static List<BaseModelEx> loadRingModels() {
        try {
            List<String> ringIds = CompassManager.getIns().querySelectedRow().getRingIdList();
            return RingManager.getIns().queryWithIdList(null, ringIds);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses a bundled JSON asset into ring models and applies the current language to each one.
     * It returns null when parsing yields nothing. load24SonCompass does the same with another
     * asset.
     */
    public static List<BaseModelEx> loadBatTrachCompass(Context c) {
        String json = U.assetToString(c, "laban_bat_trach.json");
        RingModel[] models = U.jsonToObject(json, RingModel[].class);
        if (models != null) {
            for (RingModel model : models) {
                model.applyLanguage(lang);
            }
        }
        return models == null ? null : Arrays.asList(models);
    }

    public static List<BaseModelEx> load24SonCompass(Context c) {
        String json = U.assetToString(c, "laban_24_son.json");
        RingModel[] models = U.jsonToObject(json, RingModel[].class);
        if (models != null) {
            for (RingModel model : models) {
                model.applyLanguage(lang);
            }
        }
        return models == null ? null : Arrays.asList(models);
    }

    /**
     * Maps any angle into [0, 360). For example, 725 % 360 gives 5. For -725, Java's remainder is
     * -5, which becomes 355 after adding 360, and -30 becomes 330.
     */
    public static double makeValidAngle(double oldAngle) {
        double result = oldAngle;
        if (result >= 360 || result <= -360) {
            result = result % 360;
        }
        if (result >= 360) {
            result -= 360;
        }
        if (result < 0) {
            result += 360;
        }
        return result;
    }
}
