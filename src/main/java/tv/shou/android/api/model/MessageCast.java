/*
 * Holds a cast's title, token, snapshot URL and owner; the Cursor constructor reads cast_-prefixed
 * columns and gets the owner from MessageUser.getCastUser.
 */
package tv.shou.android.api.model;

import android.database.Cursor;

public class MessageCast {
  public String title;
  public String token;
  public String snapshot_url;

  public MessageUser user;

  public MessageCast(Cursor cursor) {
    title = cursor.getString(cursor.getColumnIndex("cast_title"));
    token = cursor.getString(cursor.getColumnIndex("cast_token"));
    snapshot_url = cursor.getString(cursor.getColumnIndex("cast_snapshot"));
    user = MessageUser.getCastUser(cursor);
  }
  public MessageCast() {}
}
