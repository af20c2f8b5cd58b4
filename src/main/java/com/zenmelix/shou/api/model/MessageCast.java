/*
 * Cast summary embedded in a message. It is either parsed by Gson or read from a cursor's cast_*
 * columns, with its user taken from the cast_user_* columns.
 */
package com.zenmelix.shou.api.model;

import android.database.Cursor;

public class MessageCast {

    public String title;
    public String token;
    public MessageUser user;
    public String snapshot_url;

    public MessageCast(){}

    public MessageCast(Cursor cursor){
        this.title = cursor.getString(cursor.getColumnIndex("cast_title"));
        this.token = cursor.getString(cursor.getColumnIndex("cast_token"));
        this.snapshot_url = cursor.getString(cursor.getColumnIndex("cast_snapshot"));
        this.user = MessageUser.getCastUser(cursor);
    }
}
