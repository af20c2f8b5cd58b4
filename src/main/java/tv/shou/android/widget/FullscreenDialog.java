package tv.shou.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog whose window can cover the whole screen, made by {@link FullscreenDialogBuilder}. It
 * tells its {@link DialogListener} when the soft keyboard opens or closes over it, and can show a
 * blurred picture of the screen behind it instead of a plain dim.
 */
public class FullscreenDialog extends Dialog {

    /**
     * Told when the soft keyboard opens or closes while the dialog shows. Each change is told
     * once.
     */
    public interface DialogListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    /** Factor the screen behind is shrunk by; drawing it back at full size blurs it. */
    private static final int BLUR_SCALE = 8;

    private final Activity activity;
    private final boolean fullscreen;
    private final boolean blurBackground;
    private DialogListener dialogListener;
    private boolean keyboardShown;

    private FullscreenDialog(Context context, boolean showKeyboard, boolean fullscreen,
                             boolean blurBackground) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.fullscreen = fullscreen;
        this.blurBackground = blurBackground;

        Window window = getWindow();
        // Pan, not resize: the content keeps its size and places itself above the keyboard, while
        // the visible frame still shrinks, which is how the keyboard is noticed below.
        int softInput = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        if (showKeyboard) {
            softInput |= WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        }
        window.setSoftInputMode(softInput);

        final View decorView = window.getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        checkKeyboard(decorView);
                    }
                });
    }

    /**
     * The keyboard counts as open when it hides more than a quarter of the window. For a 1920 px
     * window whose visible frame ends at 1000, 920 px are hidden, so it is open.
     */
    private void checkKeyboard(View decorView) {
        if (!isShowing()) {
            return;
        }
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = decorView.getRootView().getHeight();
        boolean shown = rootHeight - visible.bottom > rootHeight / 4;
        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (dialogListener != null) {
                if (shown) {
                    dialogListener.onKeyboardShown();
                } else {
                    dialogListener.onKeyboardHidden();
                }
            }
        }
    }

    private void applyWindowLayout() {
        Window window = getWindow();
        if (fullscreen) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (!blurBackground) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.5F);
        }
    }

    /**
     * With a blurred background, the screen behind is drawn afresh each time the dialog shows, so
     * it matches what is under the dialog now.
     */
    @Override
    public void show() {
        if (blurBackground && activity != null) {
            getWindow().setBackgroundDrawable(blurredScreen(activity.getWindow().getDecorView()));
        }
        keyboardShown = false;
        super.show();
    }

    /**
     * Draws the view at 1/8 of its size and darkens it a little; the window stretches it back to
     * full size with filtering, which blurs it.
     */
    private BitmapDrawable blurredScreen(View screen) {
        int width = Math.max(1, screen.getWidth() / BLUR_SCALE);
        int height = Math.max(1, screen.getHeight() / BLUR_SCALE);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1.0F / BLUR_SCALE, 1.0F / BLUR_SCALE);
        screen.draw(canvas);
        canvas.drawColor(0x66000000);
        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
        drawable.setFilterBitmap(true);
        return drawable;
    }

    /**
     * Collects the dialog's settings; build() makes the dialog. The settings not given keep the
     * Dialog defaults (cancelable, not fullscreen, dimmed background).
     */
    public static class FullscreenDialogBuilder {
        private final Context context;
        private final boolean showKeyboard;
        private View view;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private boolean fullscreen;
        private boolean blurBackground;
        private DialogListener dialogListener;
        private DialogInterface.OnDismissListener onDismissListener;

        /**
         * @param showKeyboard whether the soft keyboard opens each time the dialog shows
         */
        public FullscreenDialogBuilder(Context context, boolean showKeyboard) {
            this.context = context;
            this.showKeyboard = showKeyboard;
        }

        public FullscreenDialogBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public FullscreenDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public FullscreenDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public FullscreenDialogBuilder setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }

        public FullscreenDialogBuilder setDialogListener(DialogListener dialogListener) {
            this.dialogListener = dialogListener;
            return this;
        }

        public FullscreenDialogBuilder setBlurBackground(boolean blurBackground) {
            this.blurBackground = blurBackground;
            return this;
        }

        public FullscreenDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public FullscreenDialog build() {
            FullscreenDialog dialog = new FullscreenDialog(context, showKeyboard, fullscreen, blurBackground);
            dialog.setContentView(view);
            dialog.applyWindowLayout();
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.dialogListener = dialogListener;
            dialog.setOnDismissListener(onDismissListener);
            return dialog;
        }
    }
}
