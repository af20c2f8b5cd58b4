/*
 * Model of a push or inbox message, built from a notification Bundle whose nested user, cast and
 * recipient arrive as JSON strings, or from a database cursor with flattened prefixed columns. The
 * is* methods match type against fixed strings, and getContentTitle and getContentText use them to
 * choose notification wording from string resources. Which nested objects exist depends on the
 * constructor used, and the text methods read user and cast without checks.
 */
package com.zenmelix.shou.api.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;

import io.vec.util.StringUtil;

import tv.shou.android.R;

public class Message {
    public String id;
    public String type;
    public String created_at;
    public MessageUser user;
    public String text;
    public MessageUser recipient;
    public int coins_amount;
    public MessageCast cast;
    public String conversation_id;

    public Message(){}

    public Message(String text){
        this.text = text;
    }

    /**
     * Scalar fields are read directly as strings. The nested objects are JSON strings that Gson
     * parses into MessageUser and MessageCast.
     */
    public Message(Bundle bundle){
        id = bundle.getString("id");
        type = bundle.getString("type");
        created_at = bundle.getString("created_at");
        text = bundle.getString("text");
        // The bundle must hold coins_amount as a decimal string; Integer.parseInt throws
        // NumberFormatException for a missing or non-numeric value.
        coins_amount = Integer.parseInt(bundle.getString("coins_amount"));
        conversation_id = bundle.getString("conversation_id");
        String user_info = bundle.getString("user");
        String cast_info = bundle.getString("cast");
        String recipient_info = bundle.getString("recipient");
        Gson gson = new Gson();
        // Nested objects are parsed only when their JSON is non-empty, so from a Bundle the user,
        // cast or recipient can stay null.
        if (!TextUtils.isEmpty(user_info)){
            user = gson.fromJson(user_info,MessageUser.class);
        }
        if (!TextUtils.isEmpty(cast_info)){
            cast = gson.fromJson(cast_info,MessageCast.class);
        }
        if (!TextUtils.isEmpty(recipient_info)){
            recipient = gson.fromJson(recipient_info,MessageUser.class);
        }
    }

    /**
     * Reads the row the cursor currently points at; the cursor must already be positioned on a
     * row.
     */
    public Message(Cursor cursor){
        this.id = cursor.getString(cursor.getColumnIndex("id"));
        this.type = cursor.getString(cursor.getColumnIndex("type"));
        this.created_at = cursor.getString(cursor.getColumnIndex("created_at"));
        this.text = cursor.getString(cursor.getColumnIndex("text"));
        this.coins_amount = cursor.getInt(cursor.getColumnIndex("coins_amount"));
        this.conversation_id = cursor.getString(cursor.getColumnIndex("conversation_id"));
        this.user = MessageUser.getUser(cursor);
        // Here user, cast and recipient are always created, even when their columns are null,
        // unlike the Bundle path.
        this.cast = new MessageCast(cursor);
        this.recipient = MessageUser.getRecipientUser(cursor);
    }

    public boolean isLive(){
        return "live".equals(type);
    }

    public boolean isFollow(){
        return "follow".equals(type);
    }

    public boolean isLike(){
        return "like".equals(type);
    }

    public boolean isText(){
        return "text".equals(type);
    }

    public boolean isTip(){
        return "tip".equals(type);
    }

    public boolean isShareCast(){
        return "share_cast".equals(type);
    }

    /**
     * Falls back to username when display_name is empty; user must be non-null.
     */
    public String getDisplayName(){
        if (StringUtil.isEmpty(user.display_name)){
            return user.username;
        }else {
            return user.display_name;
        }
    }

    public String getDisplayName(MessageUser u){
        if (StringUtil.isEmpty(u.display_name)){
            return u.username;
        }else {
            return u.display_name;
        }
    }

    /**
     * @param context
     * @param group_action if true, builds the title for a grouped notification,
     *                     else the title is the sender's display name
     * @return
     */
    public String getContentTitle(Context context,boolean group_action){
        // In grouped mode only live, follow, like, text and share_cast have a title. A tip or any
        // other type returns the empty string; for example, type tip with group_action true gives
        // "".
        String title = "";
        if (group_action){
            if (isLive()){
                // Live and share_cast titles read cast.title, so cast must be set for those types.
                title = context.getString(R.string.notification_push_live_multi_title,getDisplayName(),cast.title);
            }else if (isFollow()){
                title = context.getString(R.string.notification_push_follow_multi_title, getDisplayName());
            }else if (isLike()){
                title = context.getString(R.string.notification_push_like_multi_title, getDisplayName());
            }else if (isText()){
                title = context.getString(R.string.notification_push_text_multi_title,getDisplayName(),text);
            }else if (isShareCast()){
                title = context.getString(R.string.notification_push_share_cast_multi_title,getDisplayName(),cast.title);
            }
        } else {
            title = getDisplayName();
        }
        return title;
    }

    /**
     * The chain is checked in order. Any type not matched, including null, falls to the user link
     * built from user.username, so user must be non-null in that case.
     */
    public String getContentText(Context context){
        String text = "";
        if (isLive()){
            text = cast.title;
        }else if (isFollow()){
            text = context.getString(R.string.notification_push_follow_description);
        }else if (isLike()){
            text = context.getString(R.string.notification_push_like_description);
        }else if (isText()){
            text = this.text;
        }else if (isTip()){
            // The coin count is passed as the format argument of the cash notification string.
            text = context.getString(R.string.notification_push_cash_content,coins_amount);
        }else if (isShareCast()){
            text = cast.title;
        }else {
            text = context.getString(R.string.user_link, user.username);
        }

        return text;
    }

}
