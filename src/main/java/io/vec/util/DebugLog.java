package io.vec.util;

import android.util.Log;

/**
 * Debug-level log lines with a tag. A message with arguments is formatted as String.format does.
 */
public class DebugLog {

    public static void log(String tag, String message, Object... args) {
        Log.d(tag, args.length == 0 ? String.valueOf(message) : String.format(message, args));
    }
}
