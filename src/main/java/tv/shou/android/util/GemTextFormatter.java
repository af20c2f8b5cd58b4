package tv.shou.android.util;

import android.content.Context;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import tv.shou.android.api.model.Gem;

/**
 * Writes the gifts of a gems message as words. The message text is the JSON array of gems that
 * was sent, e.g. [{"type":"pizza","count":2},{"type":"four_leaf_clover","count":1}], which reads
 * "Pizza ×2, Four leaf clover ×1". Gems of one type are added up, in the order they first come.
 */
public class GemTextFormatter {

    public static CharSequence format(Context context, String text) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        Gem[] gems = new Gson().fromJson(text, Gem[].class);
        if (gems == null) {
            return "";
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Gem gem : gems) {
            Integer count = counts.get(gem.type);
            counts.put(gem.type, (count == null ? 0 : count) + gem.count);
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(giftName(entry.getKey())).append(" ×").append(entry.getValue());
        }
        return builder.toString();
    }

    /** "four_leaf_clover" reads "Four leaf clover". */
    private static String giftName(String type) {
        if (type == null || type.isEmpty()) {
            return "";
        }
        String words = type.replace('_', ' ');
        return words.substring(0, 1).toUpperCase(Locale.getDefault()) + words.substring(1);
    }
}
