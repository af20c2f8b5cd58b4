/*
 * Stand-in for ExoPlayer 2's Util (ExoPlayer is not served here): the helper the app uses.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;

public final class Util {

    private Util() {
    }

    /**
     * A user agent naming the app, its version, Android's version and the library's, e.g.
     * "Shou/2.0 (Linux;Android 9) ExoPlayerLib/2.5.4".
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            String packageName = context.getPackageName();
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") " + "ExoPlayerLib/" + ExoPlayerLibraryInfo.VERSION;
    }

    /**
     * The kind of media at the uri, by the ending of its last path segment: ".mpd" is DASH,
     * ".ism" or ".isml" Smooth Streaming, ".m3u8" HLS, anything else other.
     */
    public static int inferContentType(Uri uri) {
        String path = uri.getLastPathSegment();
        String name = path == null ? "" : path.toLowerCase();
        if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".ism") || name.endsWith(".isml")) {
            return C.TYPE_SS;
        } else if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        }
        return C.TYPE_OTHER;
    }
}
