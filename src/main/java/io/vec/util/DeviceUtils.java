package io.vec.util;

import android.content.Context;

/**
 * Device class checks.
 */
public class DeviceUtils {

    /**
     * True on a screen of large or extra large layout size, as DeviceInfo.isLargeScreen.
     */
    public static boolean isLargeScreen(Context ctx) {
        return DeviceInfo.isLargeScreen(ctx);
    }
}
