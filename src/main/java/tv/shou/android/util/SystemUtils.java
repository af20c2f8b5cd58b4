/*
 * Static helpers for Android apps that fall into three groups: starting other activities through
 * intents, reading device and platform facts, and reaching into hidden framework fields and
 * classes by reflection. The intent helpers build a view, share, or explicit-component intent and
 * start it from the given context. The device helpers read Build constants, resources,
 * configuration and EGL to answer questions such as the SDK level, whether a layout is large, and
 * the highest OpenGL ES version. getNavigationBarHeight keeps two reflected Field objects in
 * static fields, so the lookup runs once and later calls reuse it.
 */
package tv.shou.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import io.vec.util.DeviceInfo;
import tv.shou.android.R;
import tv.shou.android.api.model.Device;

/**
 * Utils for the system handling.
 */
public class SystemUtils {
    /**
     * Log tag used by the EGL probe in getGlesVersion.
     */
    private static final String tag = SystemUtils.class.getSimpleName();
    /**
     * Set on the first call to getNavigationBarHeight that gets past the size check. Later calls
     * reuse it.
     */
    private static Field attachInfoField;
    /**
     * Taken from the runtime class of the first non-null attach-info object seen, then reused for
     * every later view.
     */
    private static Field stableInsetsField;

    /**
     * Direction comes from the default locale, not from the resolved layout direction of any
     * particular view.
     */
    public static boolean isRtl() {
        return android.support.v4.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * NEW_TASK allows a non-Activity context such as an application context. If no app can handle
     * the URL, the exception is swallowed and nothing happens.
     */
    public static void openUrl(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) { }
    }

    public static void share(Context ctx, String mimeType, String data) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        if("video/*".equals(mimeType)) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(data));
        }
        else if("text/plain".equals(mimeType)) {
            intent.putExtra(Intent.EXTRA_TEXT, data);
        }

        intent.setType(mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) { }
    }

    /**
     * Targets an explicit component. ActivityNotFoundException is not caught here, so it reaches
     * the caller.
     */
    public static void launchApp(Context ctx, String packagename, String classname) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setPackage(packagename);
        i.setComponent(new ComponentName(packagename, classname));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    /**
     * Same explicit-component launch as launchApp, but with ACTION_VIEW and the given data Uri.
     * Start failures also reach the caller.
     */
    public static void openUriInApp(Context ctx, String packagename, String classname, Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(uri);
        i.setPackage(packagename);
        i.setComponent(new ComponentName(packagename, classname));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    /**
     * Calls the hidden StatusBarManager.collapsePanels through reflection. A missing class or
     * method, or a refused call, is printed and otherwise ignored.
     */
    public static final void collapseStatusBar(Context ctx){
        Object statusBarService = ctx.getSystemService("statusbar");
        try {
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusBarManager.getMethod("collapsePanels");
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public static Device getDeviceInfo(Context ctx) {
        Point displaySize = DeviceInfo.getDisplaySize(ctx);
        Device deviceInfo = new Device();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lists every supported ABI in bracketed form, for example "[arm64-v8a, armeabi-v7a]".
            // Older releases give the single CPU_ABI string instead.
            deviceInfo.cpu_abi = Arrays.toString(Build.SUPPORTED_ABIS);
        }
        else {
            deviceInfo.cpu_abi = Build.CPU_ABI;
        }
        deviceInfo.display_width = displaySize.x;
        deviceInfo.display_height = displaySize.y;
        deviceInfo.fingerprint = Build.FINGERPRINT;
        deviceInfo.manufacturer = Build.MANUFACTURER;
        deviceInfo.platform = "Android";
        // Locale.toString form, for example "en_US".
        deviceInfo.platform_locale = Locale.getDefault().toString();
        deviceInfo.platform_release = Build.VERSION.RELEASE;
        deviceInfo.platform_sdk_int = Build.VERSION.SDK_INT;
        deviceInfo.brand = Build.BRAND;
        deviceInfo.product = Build.PRODUCT;
        deviceInfo.hardware = Build.HARDWARE;
        deviceInfo.model = Build.MODEL;
        return deviceInfo;
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isArmCpu() {
        // Only the first three letters of the primary ABI are compared without regard to case. So
        // "armeabi-v7a" and "arm64-v8a" match, and "x86" does not.
        return "ARM".equals(Build.CPU_ABI.substring(0,3).toUpperCase());
    }

    public static boolean isInMultiWindow(Activity ctx) {
        // Multi-window mode exists only from Nougat on, so earlier releases always report false.
        return isAtLeastNougat() ? ctx.isInMultiWindowMode() : false;
    }

    /**
     * Unlike openUrl, this does not add FLAG_ACTIVITY_NEW_TASK.
     */
    public static void openUriDirect(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) { }
    }

    public static boolean isTablet(Context ctx) {
        // The value comes from a boolean resource, so it follows whichever resource qualifiers
        // match the device.
        return ctx.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * In multi-window mode, the layout is large when the width in DisplayUtils.screenSize exceeds
     * 600dp after conversion to pixels. Otherwise, landscape orientation alone counts as large,
     * whatever the screen size.
     */
    public static boolean isLargeLayout(Activity ctx) {
        if(isInMultiWindow(ctx)) {
            if(DisplayUtils.screenSize.x > DisplayUtils.dpToPx(600)) {
                return true;
            } else {
                return false;
            }
        }
        int orientation = ctx.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 unless the decor view's height differs both from the real screen height and from
     * that height minus the status bar. Only then is the bottom of the hidden stable insets read.
     * For example, with a real height of 1920 and a 63px status bar, a decor height of 1920 or
     * 1857 gives 0, while 1731 leads to the reflective read. Null arguments and any reflection
     * error also give 0.
     */
    public static int getNavigationBarHeight(Context ctx, View decorview) {
        int navigationBarHeight = 0;

            if(decorview != null && ctx != null && decorview.getHeight() != DeviceInfo.getRealScreenSize(ctx).y &&
                    decorview.getHeight() != (DeviceInfo.getRealScreenSize(ctx).y - StatusBarUtils.getStatusBarHeight(ctx))) {
                try {
                    if (attachInfoField == null) {
                        attachInfoField = View.class.getDeclaredField("mAttachInfo");
                        attachInfoField.setAccessible(true);
                    }

                    // mAttachInfo is null while the view is detached, and in that case the result
                    // stays 0.
                    Object mAttachInfo = attachInfoField.get(decorview);

                    if (mAttachInfo != null) {
                        if (stableInsetsField == null) {
                            stableInsetsField = mAttachInfo.getClass().getDeclaredField("mStableInsets");
                            stableInsetsField.setAccessible(true);
                        }
                        Rect rect = (Rect) stableInsetsField.get(mAttachInfo);
                        // The bottom stable inset is taken as the navigation bar height.
                        navigationBarHeight = rect.bottom;
                    }
                } catch (Exception e) {
                    Logger.error("uiutil", e.getMessage());
                }
            }

        return navigationBarHeight;
    }

    /**
     * Looks for an occurrence of word followed by a space or by the end of the string. For
     * example, with the list "EGL_AB EGL_A" and the word "EGL_A", the match at 0 is followed by
     * 'B'. The search then resumes at 5, finds index 7, and ends at the string's length, so the
     * result is true.
     */
    private static boolean containsWord(String wordList, String word) {
        int index = wordList.indexOf(word);
        while (index >= 0) {
            // Moves to the character just after the match so the boundary can be checked.
            index = index + word.length();
            if (index == wordList.length() || wordList.charAt(index) == ' ') {
                return true;
            }
            // Searching from the end of the rejected match avoids finding the same position again.
            index = wordList.indexOf(word, index);
        }
        return false;
    }

    /**
     * Returns the highest OpenGL ES version offered by any config on the default display: 3, 2, 1,
     * or 0 if none. Negative values mark failures: -3 if EGL could not initialize, -2 if the
     * config count failed, and -1 if reading the configs failed.
     */
    public static int getGlesVersion() {
        // Bit masks tested against each config's EGL_RENDERABLE_TYPE attribute.
        final int EGL_OPENGL_ES2_BIT = 0x0004;
        final int EGL_OPENGL_ES3_BIT_KHR = 0x0040;
        final int EGL_OPENGL_ES_BIT = 0x0001;

        int glesVersion = 0;

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] num_config = new int[1];
        // A null version array means the EGL version is not returned.
        boolean isEgl = egl.eglInitialize(dpy, null);
        if (isEgl) {
            try {
                String extensions = egl.eglQueryString(dpy, EGL10.EGL_EXTENSIONS);
                // The ES3 bit is trusted only when this extension appears in the space-separated
                // extension list.
                boolean supports3Es = containsWord(extensions, "EGL_KHR_create_context");

                // With a null array, this call only writes the config count into num_config[0].
                if (!egl.eglGetConfigs(dpy, null, 0, num_config)) {
                    Log.e(tag, "Getting number of configs with EGL10#eglGetConfigs failed: " + egl.eglGetError());
                    return -2;
                }

                // The array is sized from the count, and the second call fills it.
                EGLConfig[] configs = new EGLConfig[num_config[0]];

                if (!egl.eglGetConfigs(dpy, configs, num_config[0], num_config)) {
                    Log.e(tag, "Getting configs with EGL10#eglGetConfigs failed: " + egl.eglGetError());
                    return -1;
                }

                int[] value = new int[1];

                for (int i = 0; i < num_config[0]; i++) {
                    if (!egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_RENDERABLE_TYPE, value)) {
                        // A config whose attribute cannot be read is logged and skipped, so the
                        // probe goes on with the rest.
                        Log.w(tag, "Getting config attribute with EGL10#eglGetConfigAttrib failed (" + i + "/" + num_config[0] + "): " + egl.eglGetError());
                    } else {
                        // If the ES3 bit is set but the extension is missing, the config falls
                        // through to the ES2 test. Across configs the maximum is kept. For
                        // example, renderable types 0x1, 0x5 and 0x45 with the extension give 1,
                        // then 2, then 3.
                        if (supports3Es && ((value[0] & EGL_OPENGL_ES3_BIT_KHR) == EGL_OPENGL_ES3_BIT_KHR)) {
                            if (glesVersion < 3) {
                                glesVersion = 3;
                            }
                        } else if ((value[0] & EGL_OPENGL_ES2_BIT) == EGL_OPENGL_ES2_BIT) {
                            if (glesVersion < 2) {
                                glesVersion = 2;
                            }
                        } else if ((value[0] & EGL_OPENGL_ES_BIT) == EGL_OPENGL_ES_BIT) {
                            if (glesVersion < 1) {
                                glesVersion = 1;
                            }
                        }

                    }
                }
            } finally {
                // Running in finally releases the display on the -2 and -1 early returns too.
                egl.eglTerminate(dpy);
            }
        } else {
            Log.e(tag, "Couldn't initialize EGL.");
            return -3;
        }

        return glesVersion;
    }

    /**
     * Reads TextView's hidden cursor drawable resource id and its editor object. It loads that
     * drawable twice, tints both copies with SRC_IN, and writes the pair into the editor's
     * cursor-drawable field. SRC_IN keeps the drawable's shape but replaces its colour. Any
     * Throwable, such as a missing field, is ignored, leaving the cursor as it was.
     */
    public static void setCursorColor(final EditText editText, int color) {
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            int resId = mCursorDrawableRes.getInt(editText);
            Field mEditor = TextView.class.getDeclaredField("mEditor");
            mEditor.setAccessible(true);
            Object editor = mEditor.get(editText);
            Field mCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            mCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = editText.getContext().getResources().getDrawable(resId);
            drawables[1] = editText.getContext().getResources().getDrawable(resId);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            mCursorDrawable.set(editor, drawables);
        } catch (final Throwable ignored) {
        }
    }
}
