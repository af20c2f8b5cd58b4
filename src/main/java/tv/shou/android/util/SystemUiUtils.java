package tv.shou.android.util;

import android.app.Activity;
import android.view.View;

/**
 * Switches the system bars of an activity's window. Each call replaces the window's whole set of
 * system UI flags.
 */
public class SystemUiUtils {

    /**
     * Hides the status bar and the navigation bar and lays the content out under both. The bars
     * come back for a moment on a swipe from the edge and hide again by themselves.
     */
    public static void enableImmersiveMode(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Hides the status bar only and lays the content out under it. The navigation bar stays.
     */
    public static void enableFullscreen(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
