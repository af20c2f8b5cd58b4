/*
 * Tagged wrappers over android.util.Log; verbose, debug, info and error run their message and
 * arguments through format, while errorWithThrowable logs a throwable's message with its stack
 * trace.
 */
package tv.shou.android.util;

import android.util.Log;

/**
 * Log helpers with a tag. A message with arguments is formatted as String.format does.
 */
public class Logger {

    public static void verbose(String tag, String message, Object... args) {
        Log.v(tag, format(message, args));
    }

    public static void debug(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public static void info(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void error(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    public static void errorWithThrowable(String tag, Throwable throwable) {
        // String.valueOf logs a missing message as "null".
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    private static String format(String message, Object... args) {
        // Without arguments the message is logged as is, so "50% done" needs no escaping.
        return args.length == 0 ? String.valueOf(message) : String.format(message, args);
    }
}
