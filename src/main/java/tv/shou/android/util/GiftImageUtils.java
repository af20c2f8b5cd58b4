package tv.shou.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;

import tv.shou.android.api.model.Gem;
import tv.shou.android.widget.FlowLayout;
import tv.shou.android.widget.gift.DonateView;

/**
 * Shows the gifts of a gems message as their icons. The message text is the JSON array of gems
 * that was sent, e.g. [{"type":"pizza","count":2},{"type":"beer","count":1}]; each gift shows
 * once per count.
 */
public class GiftImageUtils {

    /** Edge of a gift icon in a gift layout, in dp. */
    private static final float IMAGE_SIZE_DP = 32.0f;
    /** Space around a gift icon in a gift layout, in dp. */
    private static final float IMAGE_MARGIN_DP = 2.0f;
    /** Edge of a gift icon inside text, in dp. */
    private static final float SPAN_SIZE_DP = 18.0f;

    /** Replaces the layout's children with one icon per gift of text. */
    public static void setGiftImages(Context context, FlowLayout layout, String text) {
        layout.removeAllViews();
        int size = DisplayUtils.dpToPx(IMAGE_SIZE_DP);
        int margin = DisplayUtils.dpToPx(IMAGE_MARGIN_DP);
        for (Gem gem : parseGems(text)) {
            for (int i = 0; i < gem.count; i++) {
                ImageView view = new ImageView(context);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setImageResource(DonateView.getGiftIcon(gem.type));
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size, size);
                params.setMargins(margin, margin, margin, margin);
                layout.addView(view, params);
            }
        }
    }

    /** The gifts of text as a row of inline icons, one per gift. */
    public static CharSequence buildGiftSpannable(Context context, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int size = DisplayUtils.dpToPx(SPAN_SIZE_DP);
        for (Gem gem : parseGems(text)) {
            for (int i = 0; i < gem.count; i++) {
                Drawable icon = ContextCompat.getDrawable(context, DonateView.getGiftIcon(gem.type));
                icon.setBounds(0, 0, size, size);
                int start = builder.length();
                // The object replacement character stands for the image.
                builder.append('\uFFFC');
                builder.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), start, start + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /** The gems of a message text; none for a null or empty text. */
    private static Gem[] parseGems(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new Gem[0];
        }
        Gem[] gems = new Gson().fromJson(text, Gem[].class);
        return gems != null ? gems : new Gem[0];
    }
}
