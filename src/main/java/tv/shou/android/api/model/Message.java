/*
 * Represents one notification-style message, built empty, from text, from a Bundle whose nested
 * user, cast, recipient and moment values arrive as JSON strings, or from a Cursor row whose
 * columns are flattened under prefixes. The is* predicates compare type against fixed strings, and
 * getContentTitle and getContentText choose localized text from them, so a new type needs
 * isUnknown and both text builders updated together. fillUpMessage completes recipient and
 * conversation_id once the sender is set.
 */
package tv.shou.android.api.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;

import tv.shou.android.R;

public class Message {

  public String id;
  public String type;
  public String created_at;
  public String text;

  public int coins_amount;
  public String conversation_id;

  public MessageUser user;
  public MessageCast cast;
  public MessageUser recipient;
  public int status;

  public MessageMoment moment;

  public Message() {
  }

  public Message(String text) {
    this.text = text;
  }

  /**
   * Every Bundle value is read as a string; coins_amount is parsed only when non-empty and stays 0
   * otherwise, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
   */
  public Message(Bundle extras) {
    id = extras.getString("id");
    type = extras.getString("type");
    created_at = extras.getString("created_at");
    text = extras.getString("text");
    String coinsAmount = extras.getString("coins_amount");
    if (!TextUtils.isEmpty(coinsAmount)) {
      coins_amount = Integer.parseInt(coinsAmount);
    }

    conversation_id = extras.getString("conversation_id");

    String userStr = extras.getString("user");
    String castStr = extras.getString("cast");
    String recipientStr = extras.getString("recipient");
    String momentStr = extras.getString("moment");

    // Each nested object is decoded with Gson only when its JSON string is present, so missing
    // keys leave user, cast, recipient or moment null.
    if (!TextUtils.isEmpty(userStr)) {
      user = new Gson().fromJson(userStr, MessageUser.class);
    }

    if (!TextUtils.isEmpty(castStr)) {
      cast = new Gson().fromJson(castStr, MessageCast.class);
    }

    if (!TextUtils.isEmpty(recipientStr)) {
      recipient = new Gson().fromJson(recipientStr, MessageUser.class);
    }

    if (!TextUtils.isEmpty(momentStr)) {
      moment = new Gson().fromJson(momentStr, MessageMoment.class);
    }
  }

  /**
   * Unlike the Bundle path, cast and moment are always constructed here, so they are non-null even
   * when their columns hold nulls; sender and recipient come from separate column groups via
   * MessageUser.
   */
  public Message(Cursor cursor) {
    id = cursor.getString(cursor.getColumnIndex("id"));
    type = cursor.getString(cursor.getColumnIndex("type"));
    created_at = cursor.getString(cursor.getColumnIndex("created_at"));
    text = cursor.getString(cursor.getColumnIndex("text"));
    coins_amount = cursor.getInt(cursor.getColumnIndex("coins_amount"));
    conversation_id = cursor.getString(cursor.getColumnIndex("conversation_id"));
    user = MessageUser.getUser(cursor);
    cast = new MessageCast(cursor);
    recipient = MessageUser.getRecipientUser(cursor);
    status = cursor.getInt(cursor.getColumnIndex("status"));
    moment = new MessageMoment(cursor);
  }

  /**
   * Requires user to be set. recipient is replaced only when absent or lacking an id, and the
   * method returns this so calls can be chained.
   */
  public Message fillUpMessage(User recipient) {
    if (this.recipient == null || TextUtils.isEmpty(this.recipient.id)) {
      this.recipient = new MessageUser(recipient);
    }
    if (TextUtils.isEmpty(conversation_id)) {
      // Joins both ids with the lexicographically larger one first, so either side derives the
      // same key: sender "b" with recipient "a" gives "ba", and sender "a" with recipient "b" also
      // gives "ba".
      conversation_id = user.id.compareTo(this.recipient.id) > 0
          ? user.id + this.recipient.id
          : this.recipient.id + user.id;
    }

    return this;
  }

  public boolean isLive() {
    return "live".equals(type);
  }

  public boolean isFollow() {
    return "follow".equals(type);
  }

  public boolean isLike() {
    return "like".equals(type);
  }

  public boolean isText() {
    return "text".equals(type);
  }

  public boolean isGems() {
    return "gems".equals(type);
  }

  public boolean isShareCast() {
    return "share_cast".equals(type);
  }

  public boolean isMomentLike() {
    return "moment_like".equals(type);
  }

  public boolean isMomentUpload() {
    return "moment_upload".equals(type);
  }

  public boolean isMomentShare() {
    return "share_moment".equals(type);
  }

  public boolean isComment() {
    return "comment".equals(type);
  }

  public boolean isCommentLike() {
    return "comment_like".equals(type);
  }

  /**
   * True when type matches none of the eleven recognised strings, including when type is null,
   * since each check calls equals on the constant.
   */
  public boolean isUnknown() {
    return !isLive()
        && !isFollow()
        && !isLike()
        && !isText()
        && !isGems()
        && !isShareCast()
        && !isMomentLike()
        && !isMomentShare()
        && !isMomentUpload()
        && !isComment()
        && !isCommentLike();
  }

  public String getDisplayName() {
    return TextUtils.isEmpty(user.display_name) ? user.username : user.display_name;
  }

  public String getDisplayName(MessageUser user) {
    return TextUtils.isEmpty(user.display_name) ? user.username : user.display_name;
  }

  /**
   * Without isMultiple this is just the sender's name. With it, live, follow, like, text,
   * share_cast and gems each get a prefixed formatted string, and every other type, moment and
   * comment types included, yields an empty string; live and share_cast read cast.title, so cast
   * must be set for them.
   */
  public String getContentTitle(Context context, boolean isMultiple) {
    return isMultiple ? (isLive()
        ? "👾 " + context.getString(R.string.notification_push_live_multi_title, getDisplayName(),
        cast.title)
        : isFollow() ? "💞 " + context.getString(R.string.notification_push_follow_multi_title,
            getDisplayName())
            : isLike() ? "\u2764\ufe0f " + context.getString(R.string.notification_push_like_multi_title,
                getDisplayName())
                : isText() ? "💬 " + context.getString(R.string.notification_push_text_multi_title,
                    getDisplayName(), text)
                    : isShareCast() ? "👾 " + context.getString(
                        R.string.notification_push_share_cast_multi_title, getDisplayName(),
                        cast.title)
                        : isGems() ? "💰 " + context.getString(R.string.notification_push_cash_content,
                            getDisplayName(), String.valueOf(coins_amount)) : "")
        : getDisplayName();
  }

  /**
   * Checks run in order and the first match wins; live and share_cast show the cast title, text
   * shows the raw text, gems formats the sender's name with coins_amount, and any leftover type
   * falls through to the user_link string built from the sender's username.
   */
  public String getContentText(Context context) {
    return (isLive() || isShareCast()) ? cast.title
        : isLike() ? context.getString(R.string.notification_push_like_description)
            : isFollow() ? context.getString(R.string.notification_push_follow_description)
                : isText() ? text
                    : isGems() ? context.getString(R.string.notification_push_cash_content,
                        getDisplayName(), String.valueOf(coins_amount))
                        : isMomentLike() ? context.getString(R.string.notification_in_push_moment_like)
                            : isMomentUpload() ? context.getString(
                                R.string.notification_in_push_moment_upload)
                                : isMomentShare() ? context.getString(
                                    R.string.notification_push_moment_shared)
                                    : isComment() ? context.getString(
                                        R.string.notification_in_push_comment)
                                    : isCommentLike() ? context.getString(
                                            R.string.notification_in_push_comment_like)
                                            : context.getString(R.string.user_link, user.username);
  }
}
