package tv.shou.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import tv.shou.android.R;

/**
 * LinkMovementMethod that does not crash when no app can open a tapped link: it shows a toast
 * instead. One instance is shared; it keeps the application context for the toast.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {

    private static SafeLinkMovementMethod instance;

    private final Context context;

    private SafeLinkMovementMethod(Context context) {
        this.context = context;
    }

    public static synchronized SafeLinkMovementMethod getInstance(Context context) {
        if (instance == null) {
            instance = new SafeLinkMovementMethod(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.toast_no_app_for_link, Toast.LENGTH_SHORT).show();
            return true;
        }
    }
}
