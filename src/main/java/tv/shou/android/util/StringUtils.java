package tv.shou.android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers: short counts, blank checks and number extraction.
 */
public class StringUtils {

    private static final Pattern NUMBER = Pattern.compile("\\d+(?:[.,]\\d+)*");

    /**
     * A count in short form. Below 1000 it is the plain number ("999"). From 1000 it is the count
     * in thousands ("K"), from a million in millions ("M"), from a billion in billions ("B"), with
     * one decimal cut off (not rounded), and the decimal is left out when it is 0. For example
     * 1000 gives "1K", 1250 "1.2K", 999999 "999.9K", 1500000 "1.5M".
     */
    public static String formatCount(long count) {
        long unit;
        String suffix;
        if (count >= 1000000000L) {
            unit = 1000000000L;
            suffix = "B";
        } else if (count >= 1000000L) {
            unit = 1000000L;
            suffix = "M";
        } else if (count >= 1000L) {
            unit = 1000L;
            suffix = "K";
        } else {
            return String.valueOf(count);
        }
        long tenths = count / (unit / 10);
        long whole = tenths / 10;
        long decimal = tenths % 10;
        return decimal == 0 ? whole + suffix : whole + "." + decimal + suffix;
    }

    /**
     * True for null, the empty string, or a string of whitespace only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * The first number in the text, digits with any ',' or '.' between them kept, for example
     * "1,000" from "Get 1,000 coins". The empty string when the text has no digit.
     */
    public static String firstMatch(String text) {
        Matcher matcher = NUMBER.matcher(text);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * Returns the string as given. The app's hidden strings stay hidden: their decoding is left
     * out of this source on purpose.
     */
    public static String decode(String encoded, int key) {
        return encoded;
    }
}
