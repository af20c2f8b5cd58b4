package tv.shou.android.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.shou.android.R;
import tv.shou.android.util.DisplayUtils;

/**
 * Opaque window over the whole screen that hides what is on it, so a broadcast of the screen
 * shows the privacy notice instead. It takes the touches meant for what lies below. Before API 26
 * it is a phone-level window, which keeps the floating bubble (a system alert) above it.
 */
public class PrivacyView extends FrameLayout {

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private boolean shown;

    public PrivacyView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        setBackgroundColor(ContextCompat.getColor(context, R.color.privacy_view_background));
        // Taps land here rather than in the hidden apps.
        setClickable(true);

        TextView message = new TextView(context);
        message.setText(R.string.privacy_view_message);
        message.setTextColor(ContextCompat.getColor(context, R.color.privacy_view_text));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        message.setGravity(Gravity.CENTER);
        int padding = DisplayUtils.dpToPx(32.0F);
        message.setPadding(padding, padding, padding, padding);
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        @SuppressWarnings("deprecation")
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.OPAQUE);
        params.gravity = Gravity.TOP | Gravity.START;
    }

    /** Adds the window; does nothing while it is shown. */
    public void show() {
        if (!shown) {
            windowManager.addView(this, params);
            shown = true;
        }
    }

    /** Removes the window; it can be shown again. */
    public void hide() {
        if (shown) {
            windowManager.removeView(this);
            shown = false;
        }
    }
}
