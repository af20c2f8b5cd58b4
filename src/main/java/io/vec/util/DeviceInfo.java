package io.vec.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import tv.shou.android.api.model.Device;
import tv.shou.android.util.SystemUtils;

/**
 * Facts about the device: its screen sizes and rotation, its class (tablet, large screen), its
 * network, and a description of the hardware and platform.
 */
public class DeviceInfo {

    /**
     * The size of the display as this context's resources see it, in pixels: its display
     * metrics' width and height. It follows the current orientation.
     */
    public static Point getDisplaySize(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The area of the default display that apps get, in pixels, without the system bars that
     * the system keeps for itself. It follows the current orientation.
     */
    public static Point getScreenSize(Context ctx) {
        Point size = new Point();
        getDefaultDisplay(ctx).getSize(size);
        return size;
    }

    /**
     * The whole default display in pixels, system bars included. It follows the current
     * orientation.
     */
    public static Point getRealScreenSize(Context ctx) {
        Point size = new Point();
        getDefaultDisplay(ctx).getRealSize(size);
        return size;
    }

    /**
     * The rotation of the default display from its natural orientation: one of
     * Surface.ROTATION_0, ROTATION_90, ROTATION_180 or ROTATION_270.
     */
    public static int getDisplayRotation(Context ctx) {
        return getDefaultDisplay(ctx).getRotation();
    }

    /**
     * The real metrics of the default display: its full width and height in pixels in the
     * current orientation (system bars included), and its density. These are the figures a
     * capture of the whole screen is sized by.
     */
    public static DisplayMetrics getScreenInfo(Context ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        getDefaultDisplay(ctx).getRealMetrics(metrics);
        return metrics;
    }

    /**
     * A tablet is a device whose smallest screen width is at least 600dp.
     */
    public static boolean isTablet(Context ctx) {
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * A large screen is one whose screen layout size is large or extra large.
     */
    public static boolean isLargeScreen(Context ctx) {
        int size = ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The device description the server is sent: hardware, platform and display.
     */
    public static Device getDeviceInfo(Context ctx) {
        return SystemUtils.getDeviceInfo(ctx);
    }

    /**
     * The same device description as getDeviceInfo.
     */
    public static Device get(Context ctx) {
        return getDeviceInfo(ctx);
    }

    /**
     * The device description as text, one "name: value" pair a line, each line starting with a
     * line break. For example "\nManufacturer: Google\nModel: Pixel\n...".
     */
    public static String describe(Context ctx) {
        Device device = getDeviceInfo(ctx);
        StringBuilder sb = new StringBuilder();
        sb.append("\nManufacturer: ").append(device.manufacturer);
        sb.append("\nBrand: ").append(device.brand);
        sb.append("\nModel: ").append(device.model);
        sb.append("\nProduct: ").append(device.product);
        sb.append("\nHardware: ").append(device.hardware);
        sb.append("\nCPU ABI: ").append(device.cpu_abi);
        sb.append("\nPlatform: ").append(device.platform).append(' ').append(device.platform_release)
                .append(" (API ").append(device.platform_sdk_int).append(')');
        sb.append("\nLocale: ").append(device.platform_locale);
        sb.append("\nDisplay: ").append(device.display_width).append('x').append(device.display_height);
        sb.append("\nFingerprint: ").append(device.fingerprint);
        return sb.toString();
    }

    private static Display getDefaultDisplay(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }
}
