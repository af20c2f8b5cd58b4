package io.vec.util;

import java.util.Locale;

/**
 * Formats sizes and names for display and for the file system.
 */
public class FormatUtils {

    private static final String[] SIZE_UNITS = {"KB", "MB", "GB", "TB"};

    /**
     * A byte count in binary units (1 KB = 1024 bytes) with one decimal: below 1024 it is whole
     * bytes, "512 B"; above, the largest unit that keeps the value at least 1, "1.5 KB",
     * "12.3 MB", "2.0 GB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit]);
    }

    /**
     * Makes a name safe for a file name: each character that file systems reserve
     * (\ / : * ? " < > |), each whitespace and each control character becomes '_'. For example
     * "Clash: Royale" gives "Clash__Royale".
     */
    public static String toFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\s\\p{Cntrl}]", "_");
    }
}
