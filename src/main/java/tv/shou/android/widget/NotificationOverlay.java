package tv.shou.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import tv.shou.android.R;
import tv.shou.android.api.model.Msg;
import tv.shou.android.api.model.Notification;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.MessageEvent;
import tv.shou.android.events.NotificationEvent;
import tv.shou.android.service.RealtimeService;
import tv.shou.android.util.DisplayUtils;

/**
 * An overlay window at the top of the screen that pops up what arrives in a broadcaster's live
 * room while the screen is broadcast: each chat message, and each follow, share or gift
 * notification, as a short line that goes away after a few seconds. Like and view notifications
 * only carry counts and are not popped. The window takes no touches and no focus, so the app
 * below stays usable.
 */
public class NotificationOverlay {

    /** How long one pop stays on screen. */
    private static final long POP_DURATION_MS = 5000;
    /** At most this many pops show at once; a new one pushes out the oldest. */
    private static final int MAX_POPS = 4;

    private final Context context;
    private final String userId;
    private final WindowManager windowManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout popsView;
    private final WindowManager.LayoutParams params;

    private boolean shown;
    private boolean paused;

    /**
     * @param userId the broadcaster, whose room's messages and notifications are popped
     */
    public NotificationOverlay(Context context, String userId) {
        this.context = context;
        this.userId = userId;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        popsView = new LinearLayout(context);
        popsView.setOrientation(LinearLayout.VERTICAL);
        int padding = DisplayUtils.dpToPx(8.0F);
        popsView.setPadding(padding, padding, padding, padding);

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params = new WindowManager.LayoutParams(
                overlayWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
    }

    /**
     * The width of the screen held upright, so pops do not stretch across a landscape screen.
     */
    private int overlayWidth() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return Math.min(size.x, size.y);
    }

    /**
     * Adds the window, joins the room and starts popping. Calling it again while shown does
     * nothing.
     */
    public void show() {
        if (shown) {
            return;
        }
        shown = true;
        windowManager.addView(popsView, params);
        BusHolder.getBus().register(this);
        RealtimeService.startJoin(context, userId);
    }

    /**
     * Removes the window and leaves the room. The overlay can be shown again afterwards.
     */
    public void hide() {
        shown = false;
        handler.removeCallbacksAndMessages(null);
        popsView.removeAllViews();
        BusHolder.getBus().unregister(this);
        RealtimeService.startLeave(context, userId);
        windowManager.removeView(popsView);
    }

    /**
     * Clears the pops and shows no new ones until {@link #resume()}, for example while the chat
     * panel shows the same messages.
     */
    public void pause() {
        paused = true;
        handler.removeCallbacksAndMessages(null);
        popsView.removeAllViews();
        popsView.setVisibility(View.GONE);
    }

    public void resume() {
        paused = false;
        popsView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the window as wide as the upright screen after a rotation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        params.width = overlayWidth();
        if (shown) {
            windowManager.updateViewLayout(popsView, params);
        }
    }

    @Subscribe
    public void onMessage(MessageEvent event) {
        // Code 1 carries chat; a single new message is popped, a replayed list is not.
        if (event.code == 1 && TextUtils.equals(event.text, userId) && event.message != null) {
            Msg msg = event.message;
            String name = displayName(msg.user_display_name, msg.user_name);
            pop(name, context.getString(R.string.notification_push_text_multi_title, name, msg.text));
        }
    }

    @Subscribe
    public void onNotification(NotificationEvent event) {
        Notification n = event.notification;
        if (n == null || !TextUtils.equals(event.tag, userId)) {
            return;
        }
        String name = displayName(n.user_display_name, n.user_name);
        if (Notification.TYPE_FOLLOW.equals(n.type)) {
            pop(name, context.getString(R.string.notification_push_follow_multi_title, name));
        } else if (Notification.TYPE_SHARE.equals(n.type)) {
            pop(name, context.getString(R.string.notification_overlay_share, name));
        } else if (Notification.TYPE_GEMS.equals(n.type)) {
            pop(name, context.getString(R.string.notification_push_text_multi_title, name, n.gift_text));
        }
    }

    /**
     * The display name, or the username when it is empty.
     */
    private static String displayName(String displayName, String userName) {
        return TextUtils.isEmpty(displayName) ? userName : displayName;
    }

    /**
     * Adds one line, with the sender's name in bold, and removes it after POP_DURATION_MS.
     */
    private void pop(String name, String text) {
        if (!shown || paused) {
            return;
        }
        SpannableStringBuilder line = new SpannableStringBuilder(text);
        int start = name == null ? -1 : text.indexOf(name);
        if (start >= 0) {
            line.setSpan(new StyleSpan(Typeface.BOLD), start, start + name.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        final TextView popView = new TextView(context);
        popView.setText(line);
        popView.setTextColor(Color.WHITE);
        popView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        popView.setMaxLines(2);
        popView.setEllipsize(TextUtils.TruncateAt.END);
        int padding = DisplayUtils.dpToPx(8.0F);
        popView.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x99000000);
        background.setCornerRadius(DisplayUtils.dpToPx(12.0F));
        popView.setBackground(background);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = padding / 2;

        if (popsView.getChildCount() >= MAX_POPS) {
            popsView.removeViewAt(0);
        }
        popsView.addView(popView, lp);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popsView.removeView(popView);
            }
        }, POP_DURATION_MS);
    }
}
