/*
 * Stand-in for ToastUtils of package ui.toast.util (a library not served here): makes the toast
 * that the caller shows.
 */
package ui.toast.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static Toast makeToast(Context context, CharSequence text) {
        return Toast.makeText(context, text, Toast.LENGTH_LONG);
    }
}
