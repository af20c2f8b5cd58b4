/*
 * Compact user embedded in a message. Three factories read the same five fields from different
 * column prefixes of one flattened row: user_*, recipient_user_*, and cast_user_*.
 */
package com.zenmelix.shou.api.model;

import android.database.Cursor;

public class MessageUser {
    public String id;
    public String username;
    public String display_name;
    public String avatar_url;
    public boolean is_verified;

    public static MessageUser getUser(Cursor cursor){
        MessageUser user = new MessageUser();
        user.id = cursor.getString(cursor.getColumnIndex("user_id"));
        user.username = cursor.getString(cursor.getColumnIndex("user_name"));
        user.display_name = cursor.getString(cursor.getColumnIndex("user_display_name"));
        user.avatar_url = cursor.getString(cursor.getColumnIndex("user_avatar"));
        // Only the exact value 1 counts as verified, so 0, 2 or a null column (read as 0) give
        // false.
        user.is_verified = cursor.getInt(cursor.getColumnIndex("user_verify")) == 1;
        return user;
    }

    public static MessageUser getRecipientUser(Cursor cursor){
        MessageUser user = new MessageUser();
        user.id = cursor.getString(cursor.getColumnIndex("recipient_user_id"));
        user.username = cursor.getString(cursor.getColumnIndex("recipient_user_name"));
        user.display_name = cursor.getString(cursor.getColumnIndex("recipient_user_display_name"));
        user.avatar_url = cursor.getString(cursor.getColumnIndex("recipient_user_avatar"));
        user.is_verified = cursor.getInt(cursor.getColumnIndex("recipient_user_verify")) == 1;
        return user;
    }

    /**
     * Reads no verify column, so users built here always have is_verified false.
     */
    public static MessageUser getCastUser(Cursor cursor){
        MessageUser user = new MessageUser();
        user.id = cursor.getString(cursor.getColumnIndex("cast_user_id"));
        user.username = cursor.getString(cursor.getColumnIndex("cast_user_name"));
        user.display_name = cursor.getString(cursor.getColumnIndex("cast_user_display_name"));
        user.avatar_url = cursor.getString(cursor.getColumnIndex("cast_user_avatar"));
        return user;
    }
}
