/*
 * Lenient string-to-number parsing that returns 0 instead of throwing, plus a length-first string
 * comparison. parseInt and parseLong read leading '-' signs, then leading digits, stopping at the
 * first non-digit. parseFloat and parseDouble pass the text to the JDK parsers and map blank or
 * unparsable input to 0.
 */
package common.util;

public final class MathU {

    public static boolean parseBoolean(String value) {
        // Only "true" in any letter case gives true; null and any other text give false.
        return "true".equalsIgnoreCase(value);
    }

    /**
     * @return the value of the leading digits, 0 if value is null, empty or has no leading digits
     */
    public static int parseInt(String pValue) {
        int startIndex = 0;
        boolean negative = false;
        int radix = 10;
        int result = 0;

        if (pValue == null || pValue.length() < 1)
            return 0;

        // A leading '+' or whitespace is not a digit, so "+7" and " 7" both give 0, as does a
        // string of signs only, such as "-".
        int length = pValue.length();
        // an odd count of leading '-' makes the value negative
        for (int i = 0; i < length; i++) {
            char firstChar = pValue.charAt(i);
            if (firstChar == '-') {
                negative = !negative;
                startIndex++;
            } else {
                break;
            }
        }

        // Digits build a negative value (result * 10 - digit) and the sign is flipped at the end;
        // for "--12x" two signs leave negative false, '1' and '2' give -12, 'x' stops the loop,
        // and -(-12) returns 12.
        while (startIndex < length) {
            char c = pValue.charAt(startIndex++);
            int digit = c - '0';
            if (digit < 0 || digit > 9) {
                break;
            }

            result *= radix;

            result -= digit;
        }

        return negative ? result : -result;
    }

    /**
     * Same rules as parseInt, but with long arithmetic.
     */
    public static long parseLong(String pValue) {
        long lStartIndex = 0;
        boolean lNegative = false;
        long lRadix = 10;
        long lResult = 0;

        if( pValue == null || pValue.length() < 1)
            return 0;

        long lLength = pValue.length();
        // an odd count of leading '-' makes the value negative
        for (int i = 0; i < lLength; i ++) {
            char firstChar = pValue.charAt(i);
            if (firstChar == '-') {
                lNegative = !lNegative;
                lStartIndex ++;
            } else {
                break;
            }
        }

        while (lStartIndex < lLength) {
            char c = pValue.charAt((int)lStartIndex++);
            int digit = c - '0';
            if (digit < 0 || digit > 9) {
                break;
            }
            lResult *= lRadix;
            lResult -= digit;
        }
        return lNegative ? lResult : -lResult;
    }

    public static float parseFloat(String value) {
        // Whitespace-only text gives 0; other text goes to Float.parseFloat, which accepts
        // surrounding whitespace, NaN, Infinity and a trailing f or d suffix, and any
        // NumberFormatException gives 0.
        if (value != null && value.trim().length() != 0) {
            try {
                return Float.parseFloat(value);
            } catch (Exception e) {
                return 0f;
            }
        }
        return 0f;
    }

    public static double parseDouble(String value) {
        // Same rules as parseFloat, using Double.parseDouble.
        if (value != null && value.trim().length() != 0) {
            try {
                return Double.parseDouble(value);
            } catch (Exception e) {
                return 0d;
            }
        }
        return 0d;
    }

    /**
     * Compares two trimmed strings, the shorter one first, then character by character.
     *
     * @return -1 if left is less, 1 if left is greater, 0 if equal
     */
    public static int compareString(String pLeft, String pRight) {
        if (pLeft == null)
            pLeft = "";
        else
            pLeft = pLeft.trim();
        if (pRight == null)
            pRight = "";
        else
            pRight = pRight.trim();

        // Null counts as empty and length decides first, so "b" is less than "aa" and "10" is
        // greater than "9"; equal lengths then compare UTF-16 char values, making "B" less than
        // "a".
        if (pLeft.length() < pRight.length())
            return -1;

        if (pLeft.length() > pRight.length())
            return 1;

        for (int i = 0; i < pLeft.length(); i ++) {
            if (pLeft.charAt(i) < pRight.charAt(i))
                return -1;
            if (pLeft.charAt(i) > pRight.charAt(i))
                return 1;
        }

        return 0;
    }
}
