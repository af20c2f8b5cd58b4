package tv.shou.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import io.vec.ngl.media.MediaOutput;

import tv.shou.android.api.model.User;
import tv.shou.android.db.KeyValueStore;

/**
 * The user's settings. Those the settings screens edit ("pref_key_..." list and check
 * preferences) live in the default SharedPreferences, as strings for list preferences. The video
 * settings the server gives with the account (source engine, resolution, bitrate, swap_uv) are
 * read from the KeyValueStore where UserAPI.saveAccount keeps them, and so are the switches the
 * broadcast screens flip while streaming ("key_...").
 */
public class SettingsStore {

    private static final String KEY_VIDEO_SOURCE_ENGINE = "pref_key_video_source_engine";
    private static final String KEY_VIDEO_ENCODING_ENGINE = "pref_key_video_encoding_engine";
    private static final String KEY_VIDEO_RESOLUTION = "pref_key_video_resolution";
    private static final String KEY_VIDEO_BITRATE = "pref_key_video_bitrate";
    private static final String KEY_VIDEO_SWAP_UV = "pref_key_video_swap_uv";
    private static final String KEY_VIDEO_QUALITY = "pref_key_video_quality";
    private static final String KEY_VIDEO_ORIENTATION = "pref_key_video_orientation";
    private static final String KEY_VIDEO_OUTPUT_FORMAT = "pref_key_video_output_format";
    private static final String KEY_RECORD_VIDEO_RESOLUTION = "pref_key_record_video_resolution";
    private static final String KEY_RECORD_VIDEO_BITRATE = "pref_key_record_video_bitrate";

    private static final String KEY_NOTIFICATIONS_TEXT = "pref_key_notifications_text";
    private static final String KEY_NOTIFICATIONS_NEW_BROADCASTS = "pref_key_notifications_new_broadcasts";
    private static final String KEY_NOTIFICATIONS_NEW_FOLLOWERS = "pref_key_notifications_new_followers";
    private static final String KEY_NOTIFICATIONS_LIKES = "pref_key_notifications_likes";
    private static final String KEY_NOTIFICATIONS_MOMENTS = "pref_key_notifications_moments";
    private static final String KEY_NOTIFICATIONS_RINGTONE = "pref_key_notifications_ringthone";
    private static final String KEY_NOTIFICATIONS = "pref_key_notifications_enabled";

    private static final String KEY_AUTO_RESTART = "pref_key_misc_auto_restart";
    private static final String KEY_BUBBLE = "pref_key_misc_bubble";
    private static final String KEY_SERVER_LABEL = "pref_key_misc_server_label";
    private static final String KEY_RECORDING_DIR = "pref_key_misc_recording_dir";

    private static final String KEY_MOBILE_NETWORK_SHOWN = "key_mobile_network_shown";
    private static final String KEY_POP_MESSAGE = "key_pop_message_enabled";

    /** Orientation values of pref_key_video_orientation, as in Configuration. */
    private static final int ORIENTATION_LANDSCAPE = 2;

    /** Container format of a recording when none is chosen: 3, MP4. */
    private static final int DEFAULT_OUTPUT_FORMAT = 3;

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Reads a list preference, which keeps its value as a string. */
    private static int getListInt(Context context, String key, int defaultValue) {
        return Integer.parseInt(preferences(context).getString(key, String.valueOf(defaultValue)));
    }

    // Broadcast screens

    /**
     * Whether the prompt before broadcasting over mobile data is still shown. On until the user
     * ticks "don't show again" in it.
     */
    public static boolean isMobileNetworkShown(Context context) {
        return new KeyValueStore().getBoolean(KEY_MOBILE_NETWORK_SHOWN, true);
    }

    public static void setMobileNetworkShown(Context context, boolean shown) {
        new KeyValueStore().putBoolean(KEY_MOBILE_NETWORK_SHOWN, shown);
    }

    /**
     * Whether incoming messages pop up over the screen while streaming. On by default.
     */
    public static boolean isPopMessageEnabled(Context context) {
        return new KeyValueStore().getBoolean(KEY_POP_MESSAGE, true);
    }

    public static void setPopMessageEnabled(Context context, boolean enabled) {
        new KeyValueStore().putBoolean(KEY_POP_MESSAGE, enabled);
    }

    /**
     * The same setting as isPopMessageEnabled, read by the service that shows the pop-ups.
     */
    public static boolean isMsgPopEnabled(Context context) {
        return isPopMessageEnabled(context);
    }

    /** Whether the floating bubble is shown while recording or streaming. On by default. */
    public static boolean isBubbleEnabled(Context context) {
        return preferences(context).getBoolean(KEY_BUBBLE, true);
    }

    /**
     * Whether a broadcast that failed or broke off is started again after a pause. On by default.
     */
    public static boolean isAutoRestartEnabled(Context context) {
        return preferences(context).getBoolean(KEY_AUTO_RESTART, true);
    }

    /**
     * Shows again (shown true) or hides the prompts that the user can tick away, such as the one
     * before broadcasting over mobile data.
     */
    public static void resetSettings(Context context, boolean shown) {
        setMobileNetworkShown(context, shown);
    }

    /** The label of the live server picked in the broadcast settings, or null for none. */
    public static String getServerLabel(Context context) {
        return preferences(context).getString(KEY_SERVER_LABEL, null);
    }

    /** The folder that recordings go to: the one picked in the settings, or the movies folder. */
    public static String getRecordingDirectory(Context context) {
        return preferences(context).getString(KEY_RECORDING_DIR,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath());
    }

    // Notifications

    /** The settings screen's switch over all notification entries. On by default. */
    public static boolean isNotificationsEnabled(Context context) {
        return preferences(context).getBoolean(KEY_NOTIFICATIONS, true);
    }

    public static void setNotificationsEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply();
    }

    public static boolean isTextEnabled(Context context) {
        return preferences(context).getBoolean(KEY_NOTIFICATIONS_TEXT, true);
    }

    public static boolean isNewBroadcastsEnabled(Context context) {
        return preferences(context).getBoolean(KEY_NOTIFICATIONS_NEW_BROADCASTS, true);
    }

    public static boolean isNewFollowersEnabled(Context context) {
        return preferences(context).getBoolean(KEY_NOTIFICATIONS_NEW_FOLLOWERS, true);
    }

    public static boolean isLikesEnabled(Context context) {
        return preferences(context).getBoolean(KEY_NOTIFICATIONS_LIKES, true);
    }

    /** Covers moment likes, uploads and shares, comments and comment likes. */
    public static boolean isMomentEnabled(Context context) {
        return preferences(context).getBoolean(KEY_NOTIFICATIONS_MOMENTS, true);
    }

    /** Whether notifications play the notification sound. */
    public static boolean isRingtoneEnabled(Context context) {
        return preferences(context).getBoolean(KEY_NOTIFICATIONS_RINGTONE, true);
    }

    /**
     * Takes the settings that come with the account. The notification switches always follow the
     * account. The encoding engine from user.preference, which the broadcast settings screen lets
     * the user change, replaces the one stored on this device only when overwrite is true, or
     * when none is stored yet. A user without a preference leaves the engine as it is.
     */
    public static void applyUserSettings(Context context, User user, boolean overwrite) {
        SharedPreferences.Editor editor = preferences(context).edit();
        editor.putBoolean(KEY_NOTIFICATIONS_TEXT, user.is_text_notification_enabled);
        editor.putBoolean(KEY_NOTIFICATIONS_NEW_BROADCASTS, user.is_live_notification_enabled);
        editor.putBoolean(KEY_NOTIFICATIONS_NEW_FOLLOWERS, user.is_follow_notification_enabled);
        editor.putBoolean(KEY_NOTIFICATIONS_LIKES, user.is_like_notification_enabled);
        editor.putBoolean(KEY_NOTIFICATIONS_RINGTONE, user.is_notification_sound_enabled);
        if (user.preference != null
                && (overwrite || !preferences(context).contains(KEY_VIDEO_ENCODING_ENGINE))) {
            editor.putString(KEY_VIDEO_ENCODING_ENGINE,
                    String.valueOf(user.preference.video_encoding_engine));
        }
        editor.apply();
    }

    // Video

    /** The engine that captures the screen, as given with the account. */
    public static int getVideoSourceEngine(Context context) {
        return new KeyValueStore().getInt(KEY_VIDEO_SOURCE_ENGINE, 2);
    }

    /** The engine that encodes the video, as chosen on the broadcast settings screen. */
    private static int getVideoEncodingEngine(Context context) {
        return getListInt(context, KEY_VIDEO_ENCODING_ENGINE, 1);
    }

    /** Whether videos are made landscape (orientation 2, the default) rather than portrait. */
    private static boolean isLandscapeVideo(Context context) {
        return getListInt(context, KEY_VIDEO_ORIENTATION, ORIENTATION_LANDSCAPE)
                == ORIENTATION_LANDSCAPE;
    }

    /**
     * The rotation in degrees that turns the screen's picture into the chosen video orientation:
     * 0 when the display stands that way, 90 when it stands the other way. displayRotation is a
     * Surface.ROTATION_ value; rotations 90 and 270 turn a phone's portrait display to landscape.
     */
    public static int getOrientationRotation(Context context, int displayRotation) {
        boolean landscapeScreen = displayRotation % 2 == 1;
        return landscapeScreen == isLandscapeVideo(context) ? 0 : 90;
    }

    /**
     * As above, for a screen given by its current size: it stands landscape when it is wider
     * than tall.
     */
    public static int getOrientationRotation(Context context, DisplayMetrics screen) {
        boolean landscapeScreen = screen.widthPixels > screen.heightPixels;
        return landscapeScreen == isLandscapeVideo(context) ? 0 : 90;
    }

    /**
     * The output for a live broadcast to an rtmp address, at the resolution and bitrate given with
     * the account (480 and 1024 kbit/s until one is given).
     */
    public static MediaOutput createRecorder(Context context, DisplayMetrics screen) {
        KeyValueStore store = new KeyValueStore();
        return createOutput(context, screen,
                store.getInt(KEY_VIDEO_RESOLUTION, 480),
                store.getInt(KEY_VIDEO_BITRATE, 1024));
    }

    /**
     * The output for a live broadcast to any other address, at the quality chosen on the live
     * settings screen: "Low" is 360 at 512 kbit/s, "High" 720 at 2048 kbit/s, and "Medium", the
     * default, 480 at 1024 kbit/s.
     */
    public static MediaOutput createQualityRecorder(Context context, DisplayMetrics screen) {
        String quality = preferences(context).getString(KEY_VIDEO_QUALITY, "Medium");
        if ("Low".equals(quality)) {
            return createOutput(context, screen, 360, 512);
        } else if ("High".equals(quality)) {
            return createOutput(context, screen, 720, 2048);
        }
        return createOutput(context, screen, 480, 1024);
    }

    /**
     * The output for a recording to a file, in the container format, resolution and bitrate chosen
     * on the record settings screen (MP4, 720 and 4096 kbit/s by default).
     */
    public static MediaOutput createOutputFormatRecorder(Context context, DisplayMetrics screen) {
        MediaOutput output = createOutput(context, screen,
                getListInt(context, KEY_RECORD_VIDEO_RESOLUTION, 720),
                getListInt(context, KEY_RECORD_VIDEO_BITRATE, 4096));
        output.setFormat(getListInt(context, KEY_VIDEO_OUTPUT_FORMAT, DEFAULT_OUTPUT_FORMAT));
        return output;
    }

    /**
     * An output in the chosen orientation whose short side is resolution pixels (or the screen's,
     * if that is smaller) and whose long side keeps the screen's proportions, both even. A 1080 x
     * 1920 screen at 480 gives 852 x 480 landscape or 480 x 852 portrait.
     */
    private static MediaOutput createOutput(Context context, DisplayMetrics screen,
            int resolution, int bitrateKbps) {
        int screenShort = Math.min(screen.widthPixels, screen.heightPixels);
        int screenLong = Math.max(screen.widthPixels, screen.heightPixels);
        int videoShort = Math.min(resolution, screenShort);
        int videoLong = Math.round((float) screenLong * videoShort / screenShort);
        videoShort -= videoShort % 2;
        videoLong -= videoLong % 2;

        MediaOutput output = new MediaOutput();
        if (isLandscapeVideo(context)) {
            output.setVideoSize(videoLong, videoShort);
        } else {
            output.setVideoSize(videoShort, videoLong);
        }
        output.setVideoBitrate(bitrateKbps * 1000);
        output.setRotation(getOrientationRotation(context, screen));
        output.setEncodingEngine(getVideoEncodingEngine(context));
        output.setSwapUV(new KeyValueStore().getBoolean(KEY_VIDEO_SWAP_UV, false));
        return output;
    }
}
