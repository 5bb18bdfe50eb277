/*
 * Wraps text in an HTML font tag, optionally inside bold, with the given color and turns it into a
 * Spanned through Html.fromHtml.
 */
package common.util;

import android.text.Html;
import android.text.Spanned;

public final class TextU {

    public static Spanned getColoredString(String str, int color) {
        // The mask drops the alpha byte, so 0xFF336699 becomes #336699; str is inserted as-is, so
        // any markup in it is parsed too.
        String hexColor = String.format("#%06X", (0xFFFFFF & color));
        String colorText = "<font color=\"%s\">%s</font>";

        return Html.fromHtml(String.format(BaseStatic.numberFormatLocale, colorText, hexColor, str));
    }

    public static Spanned getColoredBoldString(String str, int color) {
        String hexColor = String.format("#%06X", (0xFFFFFF & color));
        String bold = "<b><font color=\"%s\">%s</font></b>";
        return Html.fromHtml((String.format(BaseStatic.numberFormatLocale, bold, hexColor, str)));
    }
}
