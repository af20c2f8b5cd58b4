/*
 * Holds an account profile as public fields, with nested objects for avatar, cover, cast and
 * preference and lists of casts, apps, followers and moments, and makes the whole graph
 * Parcelable. writeToParcel and the Parcel constructor pass 56 values in one fixed order. Each
 * boolean travels as a single byte and each list as a typed list. A field added to one method must
 * be added at the same position in the other. isChecked is not written to the parcel.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotation only silences warnings about fields that no code reads.
 */
@SuppressWarnings("unused")
public class User implements Parcelable {

    public String id;
    public String authentication_token;
    public String email;
    public String password;
    public String username;
    public String display_name;
    public String gender;
    public String birthday;
    public String biography;
    public String location;
    public String web_url;
    public String playback_url;
    public String created_at;
    public String updated_at;
    public String followed_at;
    public String role;

    public int     views_count;
    public int     casts_count;
    public int     likes_count;
    public int     coins_amount;
    public int     followers_count;
    public int     following_count;

    public long    stream_milliseconds;
    public String  relationship;
    public boolean is_followed_by;
    public boolean is_following;

    public boolean is_live;
    public boolean is_channel_live;
    public boolean is_new;

    public Image   avatar;
    public Cast    cast;
    public Preference preference;
    /**
     * Declared as List, but it is written with writeTypedList and read with createTypedArrayList,
     * so after a parcel round trip it is an ArrayList, or null if it was null.
     */
    public List<Cast> casts;
    public ArrayList<App> apps;
    public ArrayList<User> top_followers;
    public ArrayList<Moment> moments;

    public String  google_id_token;
    public String  google_url;
    public String  facebook_id_token;
    public String  facebook_url;

    public String  firebase_jwt_v2;
    /**
     * Starts true for a User built with the no-argument constructor; a User read from a Parcel
     * takes whatever byte was written.
     */
    public boolean is_cash_enabled = true;

    public boolean is_verified;
    public long    score;

    public Image   cover;
    public boolean is_email_confirmed;
    public String  phone;
    public boolean is_phone_confirmed;
    public int     gems_amount;
    public int     contributed_gems_amount;
    public boolean is_account_confirmed;

    public boolean is_notification_sound_enabled;
    public boolean is_like_notification_enabled;
    public boolean is_live_notification_enabled;
    public boolean is_text_notification_enabled;
    public boolean is_follow_notification_enabled;

    /**
     * transient keeps it out of Java serialization, and writeToParcel skips it, so a User
     * recreated from a Parcel always has isChecked false.
     */
    transient public boolean isChecked;

    /**
     * Leaves every field at its Java default except is_cash_enabled, which starts true.
     */
    public User() {
    }

    /* PARCELABLE */
    // @formatter:off
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel in, int flags) {
        in.writeString(this.id);
        in.writeString(this.authentication_token);
        in.writeString(this.email);
        in.writeString(this.password);
        in.writeString(this.username);
        in.writeString(this.display_name);
        in.writeString(this.gender);
        in.writeString(this.birthday);
        in.writeString(this.biography);
        in.writeString(this.location);
        in.writeString(this.web_url);
        in.writeString(this.playback_url);
        in.writeString(this.created_at);
        in.writeString(this.updated_at);
        in.writeString(this.followed_at);
        in.writeString(this.role);
        in.writeInt(this.views_count);
        in.writeInt(this.casts_count);
        in.writeInt(this.likes_count);
        in.writeInt(this.coins_amount);
        in.writeInt(this.followers_count);
        in.writeInt(this.following_count);
        in.writeLong(this.stream_milliseconds);
        in.writeString(this.relationship);
        // Each boolean is written as 1 or 0 in one byte; on reading, any non-zero byte counts as
        // true.
        in.writeByte(this.is_followed_by ? (byte) 1 : (byte) 0);
        in.writeByte(this.is_following ? (byte) 1 : (byte) 0);
        in.writeByte(this.is_live ? (byte) 1 : (byte) 0);
        in.writeByte(this.is_channel_live ? (byte) 1 : (byte) 0);
        in.writeByte(this.is_new ? (byte) 1 : (byte) 0);
        // writeParcelable writes the class name and then the data, or a null marker, so a null
        // avatar, cast or preference comes back as null.
        in.writeParcelable(this.avatar, flags);
        in.writeParcelable(this.cast, flags);
        in.writeParcelable(this.preference, flags);
        // writeTypedList stores the size and each element without class names, and a null list as
        // -1. The matching createTypedArrayList calls must therefore pass the correct CREATOR for
        // each list.
        in.writeTypedList(this.casts);
        in.writeTypedList(this.apps);
        in.writeTypedList(this.top_followers);
        in.writeTypedList(this.moments);
        in.writeString(this.google_id_token);
        in.writeString(this.google_url);
        in.writeString(this.facebook_id_token);
        in.writeString(this.facebook_url);
        in.writeString(this.firebase_jwt_v2);
        in.writeByte(this.is_cash_enabled ? (byte) 1 : (byte) 0);
        in.writeByte(this.is_verified ? (byte) 1 : (byte) 0);
        in.writeLong(this.score);
        in.writeParcelable(this.cover, flags);
        in.writeByte(this.is_email_confirmed ? (byte) 1 : (byte) 0);
        in.writeString(this.phone);
        in.writeByte(this.is_phone_confirmed ? (byte) 1 : (byte) 0);
        in.writeInt(this.gems_amount);
        in.writeInt(this.contributed_gems_amount);
        in.writeByte(this.is_account_confirmed ? (byte) 1 : (byte) 0);
        in.writeByte(this.is_notification_sound_enabled ? (byte) 1 : (byte) 0);
        in.writeByte(this.is_like_notification_enabled ? (byte) 1 : (byte) 0);
        in.writeByte(this.is_live_notification_enabled ? (byte) 1 : (byte) 0);
        in.writeByte(this.is_text_notification_enabled ? (byte) 1 : (byte) 0);
        in.writeByte(this.is_follow_notification_enabled ? (byte) 1 : (byte) 0);
    }
    /**
     * Reads values back in exactly the order writeToParcel wrote them. A mismatch either shifts
     * later values into the wrong fields or fails on a read of the wrong type.
     */
    protected User(Parcel in) {
        this.id = in.readString();
        this.authentication_token = in.readString();
        this.email = in.readString();
        this.password = in.readString();
        this.username = in.readString();
        this.display_name = in.readString();
        this.gender = in.readString();
        this.birthday = in.readString();
        this.biography = in.readString();
        this.location = in.readString();
        this.web_url = in.readString();
        this.playback_url = in.readString();
        this.created_at = in.readString();
        this.updated_at = in.readString();
        this.followed_at = in.readString();
        this.role = in.readString();
        this.views_count = in.readInt();
        this.casts_count = in.readInt();
        this.likes_count = in.readInt();
        this.coins_amount = in.readInt();
        this.followers_count = in.readInt();
        this.following_count = in.readInt();
        this.stream_milliseconds = in.readLong();
        this.relationship = in.readString();
        this.is_followed_by = in.readByte() != 0;
        this.is_following = in.readByte() != 0;
        this.is_live = in.readByte() != 0;
        this.is_channel_live = in.readByte() != 0;
        this.is_new = in.readByte() != 0;
        this.avatar = in.readParcelable(Image.class.getClassLoader());
        this.cast = in.readParcelable(Cast.class.getClassLoader());
        this.preference = in.readParcelable(Preference.class.getClassLoader());
        this.casts = in.createTypedArrayList(Cast.CREATOR);
        this.apps = in.createTypedArrayList(App.CREATOR);
        // top_followers is read with User.CREATOR itself, so each follower is parcelled with this
        // same layout, including its own nested lists.
        this.top_followers = in.createTypedArrayList(User.CREATOR);
        this.moments = in.createTypedArrayList(Moment.CREATOR);
        this.google_id_token = in.readString();
        this.google_url = in.readString();
        this.facebook_id_token = in.readString();
        this.facebook_url = in.readString();
        this.firebase_jwt_v2 = in.readString();
        // The byte read here replaces the field's initial true, so a parcelled false stays false.
        this.is_cash_enabled = in.readByte() != 0;
        this.is_verified = in.readByte() != 0;
        this.score = in.readLong();
        this.cover = in.readParcelable(Image.class.getClassLoader());
        this.is_email_confirmed = in.readByte() != 0;
        this.phone = in.readString();
        this.is_phone_confirmed = in.readByte() != 0;
        this.gems_amount = in.readInt();
        this.contributed_gems_amount = in.readInt();
        this.is_account_confirmed = in.readByte() != 0;
        this.is_notification_sound_enabled = in.readByte() != 0;
        this.is_like_notification_enabled = in.readByte() != 0;
        this.is_live_notification_enabled = in.readByte() != 0;
        this.is_text_notification_enabled = in.readByte() != 0;
        this.is_follow_notification_enabled = in.readByte() != 0;
    }
    /**
     * Parcel uses CREATOR to rebuild User objects, including the entries of top_followers;
     * newArray only allocates an empty array of the requested size.
     */
    public static final  Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override public User createFromParcel(Parcel source) {return new User(source);}
        @Override public User[] newArray(int size) {return new User[size];}
    };
    // @formatter:on
}
