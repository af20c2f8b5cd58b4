/*
 * Stand-in for the StyledToast library (not served here): a warning or an error toast, shown as a
 * plain Toast with the kind before the text.
 */
package toast.styled.widget;

import android.content.Context;
import android.widget.Toast;

public class StyledToast {

    public static Toast warning(Context context, CharSequence message) {
        return Toast.makeText(context, "\u26a0 " + message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message) {
        return Toast.makeText(context, "\u2716 " + message, Toast.LENGTH_LONG);
    }
}
