package tv.shou.android.util;

import android.content.Context;
import android.widget.TextView;

/**
 * Shows or clears the verified badge at the end of a name.
 */
public class VerifiedBadgeHelper {

    /**
     * True shows the verified badge, false removes any badge, as TextBadges.setBadgeByFlag.
     */
    public static void apply(Context ctx, TextView tv, boolean isVerified) {
        TextBadges.setBadgeByFlag(ctx, tv, isVerified);
    }
}
