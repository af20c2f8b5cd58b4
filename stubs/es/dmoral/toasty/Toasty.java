/*
 * Stand-in for the Toasty library (not on Maven Central): a toast for a warning, a piece of
 * information or an error, shown as a plain Toast with the kind before the text.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {

    public static Toast warning(Context context, CharSequence message) {
        return Toast.makeText(context, "\u26a0 " + message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message) {
        return Toast.makeText(context, "\u2716 " + message, Toast.LENGTH_LONG);
    }
}
