/*
 * Describes a user shown in a message, built either from a full User or from one of four column
 * groups in a Cursor row. Each static factory reads the same shape of data under its own prefix
 * (user_, recipient_user_, cast_user_, moment_user_), so Message, MessageCast and MessageMoment
 * can each pull their user out of one flat row.
 */
package tv.shou.android.api.model;

import android.database.Cursor;

public class MessageUser {
  public String id;
  public String username;
  public String display_name;
  public String avatar_url;
  public boolean is_verified;
  public boolean is_following;

  public MessageUser() {
  }

  /**
   * Takes only the small avatar URL, so user.avatar must be non-null, and always marks the user as
   * followed.
   */
  public MessageUser(User user) {
    this.id = user.id;
    this.username = user.username;
    this.display_name = user.display_name;
    this.avatar_url = user.avatar.small_url;
    this.is_verified = user.is_verified;
    is_following = true;
  }

  public static MessageUser getUser(Cursor cursor) {
    MessageUser user = new MessageUser();
    user.id = cursor.getString(cursor.getColumnIndex("user_id"));
    user.username = cursor.getString(cursor.getColumnIndex("user_name"));
    user.display_name =
        cursor.getString(cursor.getColumnIndex("user_display_name"));
    user.avatar_url = cursor.getString(cursor.getColumnIndex("user_avatar"));
    // The integer column counts as true only when it equals 1; 0, 2 or any other value reads as
    // false.
    user.is_verified =
        cursor.getInt(cursor.getColumnIndex("user_verify")) == 1;
    user.is_following =
        cursor.getInt(cursor.getColumnIndex("user_is_following")) == 1;
    return user;
  }

  public static MessageUser getRecipientUser(Cursor cursor) {
    MessageUser user = new MessageUser();
    user.id = cursor.getString(cursor.getColumnIndex("recipient_user_id"));
    user.username =
        cursor.getString(cursor.getColumnIndex("recipient_user_name"));
    user.display_name =
        cursor.getString(cursor.getColumnIndex("recipient_user_display_name"));
    user.avatar_url =
        cursor.getString(cursor.getColumnIndex("recipient_user_avatar"));
    user.is_verified =
        cursor.getInt(cursor.getColumnIndex("recipient_user_verify")) == 1;
    user.is_following =
        cursor.getInt(cursor.getColumnIndex("recipient_user_is_following"))
            == 1;
    return user;
  }

  /**
   * Only identity and avatar columns are read for this group, so is_verified and is_following keep
   * their false defaults; getMoment behaves the same way.
   */
  public static MessageUser getCastUser(Cursor cursor) {
    MessageUser user = new MessageUser();
    user.id = cursor.getString(cursor.getColumnIndex("cast_user_id"));
    user.username = cursor.getString(cursor.getColumnIndex("cast_user_name"));
    user.display_name =
        cursor.getString(cursor.getColumnIndex("cast_user_display_name"));
    user.avatar_url =
        cursor.getString(cursor.getColumnIndex("cast_user_avatar"));
    return user;
  }

  public static MessageUser getMoment(Cursor cursor) {
    MessageUser user = new MessageUser();
    user.id = cursor.getString(cursor.getColumnIndex("moment_user_id"));
    user.username = cursor.getString(cursor.getColumnIndex("moment_user_name"));
    user.display_name =
        cursor.getString(cursor.getColumnIndex("moment_user_display_name"));
    user.avatar_url =
        cursor.getString(cursor.getColumnIndex("moment_user_avatar"));
    return user;
  }
}
