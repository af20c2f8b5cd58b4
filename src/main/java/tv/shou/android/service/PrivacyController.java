package tv.shou.android.service;

import android.content.Context;

/**
 * Turns the privacy protection of a running broadcast on and off: the stream hides the screen
 * while it is on, and the bubble shows the state.
 */
public class PrivacyController {

    public static void enable(Context context) {
        ScreenBroadcasts.blockScreen(context);
    }

    public static void disable(Context context) {
        ScreenBroadcasts.resumeScreen(context);
    }
}
