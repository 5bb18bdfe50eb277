// Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePrediction,
// made from a geocoder address. The place id is the full address text; the typed query is marked
// with the given style where it occurs.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.Locale;

public final class AutocompletePrediction {
    private final String query;
    private final String fullText;

    AutocompletePrediction(String query, String fullText) {
        this.query = query;
        this.fullText = fullText;
    }

    /** The part before the first comma. */
    public CharSequence getPrimaryText(CharacterStyle style) {
        int comma = fullText.indexOf(',');
        return mark(comma < 0 ? fullText : fullText.substring(0, comma), style);
    }

    /** The part after the first comma, empty when there is none. */
    public CharSequence getSecondaryText(CharacterStyle style) {
        int comma = fullText.indexOf(',');
        return mark(comma < 0 ? "" : fullText.substring(comma + 1).trim(), style);
    }

    public CharSequence getFullText(CharacterStyle style) {
        return mark(fullText, style);
    }

    /**
     * This returns the address text, while real place ids are opaque identifiers.
     */
    public String getPlaceId() {
        return fullText;
    }

    private CharSequence mark(String text, CharacterStyle style) {
        SpannableString s = new SpannableString(text);
        int i = text.toLowerCase(Locale.ROOT).indexOf(query.toLowerCase(Locale.ROOT));
        if (style != null && i >= 0 && !query.isEmpty()) {
            s.setSpan(CharacterStyle.wrap(style), i, i + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }
}
