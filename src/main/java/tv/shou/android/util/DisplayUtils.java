package tv.shou.android.util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Display helpers: unit conversions by the screen's density.
 */
public class DisplayUtils {

    /** Density-independent pixels to whole pixels, rounded. */
    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }
}
