/*
 * Puts a role badge at the end of a TextView as a compound drawable, or removes it. Every public
 * method passes its arguments, or the defaults of 16dp size and 8dp padding, on to
 * setBadgeSizedPadded. The flag variants map true to role 2 and false to -1.
 */
package tv.shou.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import tv.shou.android.R;

/**
 * Attaches role badges to text views.
 */
public class TextBadges {
    public static void setBadgeByFlag(Context ctx, TextView tv, boolean isTrue) {
        // True shows role 2, and false passes -1, which clears the badge.
        setBadge(ctx, tv, isTrue ? 2 : -1);
    }

    public static void setBadgeByFlagSized(Context ctx, TextView tv, boolean isTrue, float dpSize, float dpSpace) {
        setBadgeSizedPadded(ctx, tv, isTrue ? 2 : -1, dpSize, dpSpace);
    }
    /**
     * Sets the badge based on the role type.
     * @param ctx Context
     * @param tv TextView that contains the badge
     * @param role Role type. -1 removes the icon.
     */
    public static void setBadge(Context ctx, TextView tv, int role) {
        setBadgeSizedPadded(ctx, tv, role, 16.0f, 8.0f);
    }

    public static void setBadgeSized(Context ctx, TextView tv, int role, float sizeDP) {
        setBadgeSizedPadded(ctx, tv, role, sizeDP, 8.0f);
    }

    /**
     * Roles 0, 1 and 2 pick an icon. Any other value leaves icon null and so clears the end
     * drawable. The padding is applied even then.
     */
    public static void setBadgeSizedPadded(Context ctx, TextView tv, int role, float sizeDP, float paddingDp) {
        Drawable icon = null;
        tv.setCompoundDrawablePadding(DisplayUtils.dpToPx(paddingDp));
        int iconSize = DisplayUtils.dpToPx(sizeDP);
        switch(role) {
            case 0: // moderator
                icon = android.support.v4.content.ContextCompat.getDrawable(ctx, R.drawable.ic_moderator);
                // Bounds must be set by hand because the relative setter uses each drawable's own
                // bounds.
                icon.setBounds( 0, 0, iconSize, iconSize);
                break;
            case 1: // broadcaster
                icon = android.support.v4.content.ContextCompat.getDrawable(ctx, R.drawable.ic_broadcaster);
                icon.setBounds( 0, 0, iconSize, iconSize);
                break;
            case 2: // verified
                icon = android.support.v4.content.ContextCompat.getDrawable(ctx, R.drawable.ic_verified);
                icon.setBounds( 0, 0, iconSize, iconSize);
                break;
            default: // no badge
                break;
        }
        // The end slot is on the right in LTR and on the left in RTL. Passing null for the other
        // three slots removes any start, top or bottom drawables.
        android.support.v4.widget.TextViewCompat.setCompoundDrawablesRelative(tv, null, null, icon, null);
    }
}
