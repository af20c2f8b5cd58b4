/*
 * Replaces :name: shortcodes in text with emoji from a static map that is filled once when the
 * class loads. replaceEmojiShortcodes scans the text with a regex, swaps in each known code, and
 * copies every other stretch of the text unchanged.
 */
package tv.shou.android.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns :shortcode: text, as typed on the web and desktop clients, into emoji.
 */
public class EmojiUtils {

    /**
     * A code is lowercase letters, digits, underscore, plus or minus between two colons; group 1
     * is the map key, so ":Smile:" never matches and stays as typed.
     */
    private static final Pattern SHORTCODE = Pattern.compile(":([a-z0-9_+\\-]+):");

    /**
     * Filled only in the static block below and only read afterwards.
     */
    private static final Map<String, String> EMOJI = new HashMap<>();

    static {
        // Pairs of name and emoji; several names map to the same emoji, such as "+1" and
        // "thumbsup", or "poop" and "hankey".
        String[][] table = {
                {"smile", "😄"}, {"smiley", "😃"}, {"grinning", "😀"}, {"grin", "😁"},
                {"laughing", "😆"}, {"satisfied", "😆"}, {"joy", "😂"}, {"rofl", "🤣"},
                {"sweat_smile", "😅"}, {"blush", "😊"}, {"innocent", "😇"}, {"wink", "😉"},
                {"relaxed", "☺️"}, {"slightly_smiling_face", "🙂"}, {"upside_down_face", "🙃"},
                {"heart_eyes", "😍"}, {"kissing_heart", "😘"}, {"kissing", "😗"},
                {"yum", "😋"}, {"stuck_out_tongue", "😛"}, {"stuck_out_tongue_winking_eye", "😜"},
                {"stuck_out_tongue_closed_eyes", "😝"}, {"sunglasses", "😎"}, {"nerd_face", "🤓"},
                {"smirk", "😏"}, {"unamused", "😒"}, {"disappointed", "😞"}, {"pensive", "😔"},
                {"worried", "😟"}, {"confused", "😕"}, {"persevere", "😣"}, {"tired_face", "😫"},
                {"weary", "😩"}, {"cry", "😢"}, {"sob", "😭"}, {"triumph", "😤"}, {"angry", "😠"},
                {"rage", "😡"}, {"scream", "😱"}, {"fearful", "😨"}, {"cold_sweat", "😰"},
                {"flushed", "😳"}, {"astonished", "😲"}, {"open_mouth", "😮"}, {"hushed", "😯"},
                {"sleeping", "😴"}, {"sleepy", "😪"}, {"dizzy_face", "😵"}, {"mask", "😷"},
                {"neutral_face", "😐"}, {"expressionless", "😑"}, {"no_mouth", "😶"},
                {"thinking", "🤔"}, {"thinking_face", "🤔"}, {"hugs", "🤗"}, {"hugging_face", "🤗"},
                {"roll_eyes", "🙄"}, {"zipper_mouth_face", "🤐"}, {"money_mouth_face", "🤑"},
                {"smiling_imp", "😈"}, {"imp", "👿"}, {"skull", "💀"}, {"ghost", "👻"},
                {"alien", "👽"}, {"robot", "🤖"}, {"poop", "💩"}, {"hankey", "💩"},
                {"see_no_evil", "🙈"}, {"hear_no_evil", "🙉"}, {"speak_no_evil", "🙊"},
                {"heart", "❤️"}, {"broken_heart", "💔"}, {"two_hearts", "💕"},
                {"sparkling_heart", "💖"}, {"heartbeat", "💓"}, {"yellow_heart", "💛"},
                {"green_heart", "💚"}, {"blue_heart", "💙"}, {"purple_heart", "💜"},
                {"kiss", "💋"}, {"star", "⭐"}, {"star2", "🌟"}, {"sparkles", "✨"},
                {"zap", "⚡"}, {"fire", "🔥"}, {"boom", "💥"}, {"collision", "💥"},
                {"100", "💯"}, {"tada", "🎉"}, {"confetti_ball", "🎊"}, {"gift", "🎁"},
                {"balloon", "🎈"}, {"trophy", "🏆"}, {"crown", "👑"}, {"gem", "💎"},
                {"moneybag", "💰"}, {"dollar", "💵"}, {"thumbsup", "👍"}, {"+1", "👍"},
                {"thumbsdown", "👎"}, {"-1", "👎"}, {"ok_hand", "👌"}, {"clap", "👏"},
                {"wave", "👋"}, {"raised_hands", "🙌"}, {"pray", "🙏"}, {"muscle", "💪"},
                {"point_up", "☝️"}, {"point_down", "👇"}, {"point_left", "👈"},
                {"point_right", "👉"}, {"v", "✌️"}, {"punch", "👊"}, {"facepunch", "👊"},
                {"fist", "✊"}, {"metal", "🤘"}, {"eyes", "👀"}, {"zzz", "💤"},
                {"sweat_drops", "💦"}, {"dash", "💨"}, {"music", "🎵"}, {"notes", "🎶"},
                {"video_game", "🎮"}, {"game_die", "🎲"}, {"camera", "📷"}, {"tv", "📺"},
                {"movie_camera", "🎥"}, {"iphone", "📱"}, {"computer", "💻"}, {"rocket", "🚀"},
                {"sunny", "☀️"}, {"cloud", "☁️"}, {"umbrella", "☔"}, {"snowflake", "❄️"},
                {"rainbow", "🌈"}, {"cat", "🐱"}, {"dog", "🐶"}, {"pig", "🐷"},
                {"monkey", "🐒"}, {"monkey_face", "🐵"}, {"unicorn", "🦄"}, {"rose", "🌹"},
                {"tulip", "🌷"}, {"four_leaf_clover", "🍀"}, {"cherry_blossom", "🌸"},
                {"pizza", "🍕"}, {"hamburger", "🍔"}, {"fries", "🍟"}, {"popcorn", "🍿"},
                {"doughnut", "🍩"}, {"cookie", "🍪"}, {"cake", "🍰"}, {"birthday", "🎂"},
                {"coffee", "☕"}, {"beer", "🍺"}, {"beers", "🍻"}, {"wine_glass", "🍷"},
                {"strawberry", "🍓"}, {"cherries", "🍒"}, {"watermelon", "🍉"}, {"lemon", "🍋"},
                {"hot_pepper", "🌶️"}, {"jack_o_lantern", "🎃"}, {"check", "✔️"},
                {"white_check_mark", "✅"}, {"x", "❌"}, {"question", "❓"},
                {"exclamation", "❗"}, {"warning", "⚠️"}, {"lol", "😂"},
        };
        for (String[] entry : table) {
            // put replaces an existing key, so a name listed twice would keep its later emoji.
            EMOJI.put(entry[0], entry[1]);
        }
    }

    /**
     * Replaces each known :shortcode: in text with its emoji; unknown ones stay as typed. A null
     * text gives null.
     */
    public static String replaceEmojiShortcodes(Context context, String text) {
        // Text without any colon cannot hold a shortcode, so the same string is returned without
        // building a copy.
        if (text == null || text.indexOf(':') < 0) {
            return text;
        }
        Matcher matcher = SHORTCODE.matcher(text);
        StringBuilder result = new StringBuilder(text.length());
        // copied is how much of text is already in result; from is where the next search starts,
        // and after an unknown code it lags behind the match end.
        int copied = 0;
        int from = 0;
        // find(from) resets the matcher and searches from that index. For ":a:smile:", ":a:"
        // matches first and is unknown, so from becomes 2; the next find matches ":smile:" from 2
        // to 9. The untouched ":a" (0 to 2) is then appended, followed by the emoji, and copied
        // becomes 9.
        while (from < text.length() && matcher.find(from)) {
            String emoji = EMOJI.get(matcher.group(1));
            if (emoji != null) {
                // Everything between the last replacement and this match goes in unchanged before
                // the emoji.
                result.append(text, copied, matcher.start()).append(emoji);
                copied = matcher.end();
                // A replaced code's closing colon is used up, so in ":smile::wink:" the search
                // starts again at the second code's opening colon.
                from = matcher.end();
            } else {
                // The closing colon of an unknown code may open the next one, as in ":a:smile:".
                from = matcher.end() - 1;
            }
        }
        // Adds the tail after the last replaced code, or the whole text when no code was known.
        result.append(text, copied, text.length());
        return result.toString();
    }
}
