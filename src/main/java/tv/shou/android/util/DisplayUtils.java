package tv.shou.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Display helpers: unit conversions by the screen's density.
 * The display's metrics, size and class are kept in statics that refreshDisplayMetrics updates.
 */
public class DisplayUtils {

    /**
     * The default display's metrics. Until refreshDisplayMetrics runs they are the system's.
     */
    public static DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * The area of the default display that apps get, in pixels, in the current orientation.
     * Until refreshDisplayMetrics runs it is the system metrics' width and height.
     */
    public static Point screenSize = new Point();

    /**
     * The height of the action bar in pixels, from the theme's actionBarSize.
     */
    public static int actionBarSize;

    /**
     * The status bar height in pixels, as the activity that last read it found it.
     */
    public static int statusBarHeight;

    private static boolean tablet;

    static {
        displayMetrics.setTo(Resources.getSystem().getDisplayMetrics());
        screenSize.set(displayMetrics.widthPixels, displayMetrics.heightPixels);
        tablet = Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Density-independent pixels to whole pixels, rounded. */
    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    /** Scaled pixels to whole pixels by the context's font scale and density, rounded. */
    public static int spToPx(Context ctx, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                ctx.getResources().getDisplayMetrics()));
    }

    /**
     * True when the last configuration seen (by refreshDisplayMetrics, or the system's before
     * that) has a smallest screen width of at least 600dp.
     */
    public static boolean isTablet() {
        return tablet;
    }

    /**
     * Reads the default display's metrics and size, the action bar height of the context's
     * theme, and the screen class of the configuration into the statics above. The action bar
     * height keeps its previous value when the theme has no actionBarSize.
     */
    public static void refreshDisplayMetrics(Context ctx, Configuration configuration) {
        tablet = configuration.smallestScreenWidthDp >= 600;
        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(displayMetrics);
        display.getSize(screenSize);
        TypedValue value = new TypedValue();
        if (ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            actionBarSize = TypedValue.complexToDimensionPixelSize(value.data,
                    ctx.getResources().getDisplayMetrics());
        }
    }

    /** Hides the soft keyboard from the window the view is attached to. */
    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
