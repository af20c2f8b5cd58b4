/*
 * Holds a moment's id, snapshot URL and owner; the Cursor constructor reads moment_-prefixed
 * columns and gets the owner from MessageUser.getMoment.
 */
package tv.shou.android.api.model;

import android.database.Cursor;

public class MessageMoment {
  public String snapshot_url;
  public String id;

  public MessageUser user;

  public MessageMoment(Cursor cursor) {
    snapshot_url = cursor.getString(cursor.getColumnIndex("moment_snapshot"));
    id = cursor.getString(cursor.getColumnIndex("moment_id"));
    user = MessageUser.getMoment(cursor);
  }

  public MessageMoment() {}
}
