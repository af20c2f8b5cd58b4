package tv.shou.android.util;

import android.content.Context;

/**
 * Status bar measurements.
 */
public class StatusBarUtils {

    /**
     * The platform's status bar height in pixels, or 0 when the platform has no
     * status_bar_height dimen.
     */
    public static int getStatusBarHeight(Context ctx) {
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? ctx.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
