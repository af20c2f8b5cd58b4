/*
 * Account data model that can be sent inside a Parcel; the Parcel constructor reads fields back in
 * exactly the order writeToParcel writes them. UserAPI uses its email, phone and confirmation
 * flags to update the stored account.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Account implements Parcelable {
    public String email;
    public String username;
    public String password;
    public String display_name;
    public String biography;
    public String avatar_base64;
    public String cover_base64;
    public String auth_token;
    public String auth_type;
    public String auth_extra;
    public String gcm_registration_id;
    public String identity;
    public String verification_id;

    /**
     * coins_amount and gems_amount are separate counters, each written and read as an int.
     */
    public int coins_amount;

    public String current_password;

    public Device device;

    public String phone;
    public boolean is_phone_confirmed;

    public boolean is_email_confirmed;
    public int gems_amount;
    public boolean is_account_confirmed;

    public boolean is_notification_sound_enabled;
    public boolean is_like_notification_enabled;
    public boolean is_live_notification_enabled;

    public boolean is_text_notification_enabled;
    public boolean is_follow_notification_enabled;
    public boolean is_moment_upload_notification_enabled;
    public boolean is_comment_notification_enabled;

    public Account() {
    }

    @Override
    public int describeContents() {
        // Zero declares that no file descriptors are carried in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format: any field added, removed or moved here must change in
        // the same place in Account(Parcel), or every later field reads garbage.
        dest.writeString(this.email);
        dest.writeString(this.username);
        dest.writeString(this.password);
        dest.writeString(this.display_name);
        dest.writeString(this.biography);
        dest.writeString(this.avatar_base64);
        dest.writeString(this.cover_base64);
        dest.writeString(this.auth_token);
        dest.writeString(this.auth_type);
        dest.writeString(this.auth_extra);
        dest.writeString(this.gcm_registration_id);
        dest.writeString(this.identity);
        dest.writeString(this.verification_id);
        dest.writeInt(this.coins_amount);
        dest.writeString(this.current_password);
        // Device is nested as its own parcelable and gets the caller's flags; a null device
        // round-trips as null.
        dest.writeParcelable(this.device, flags);
        dest.writeString(this.phone);
        // Booleans travel as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.is_phone_confirmed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_email_confirmed ? (byte) 1 : (byte) 0);
        dest.writeInt(this.gems_amount);
        dest.writeByte(this.is_account_confirmed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_notification_sound_enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_like_notification_enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_live_notification_enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_text_notification_enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_follow_notification_enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_moment_upload_notification_enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_comment_notification_enabled ? (byte) 1 : (byte) 0);
    }

    /**
     * Mirror of writeToParcel: same fields, same order, same types.
     */
    protected Account(Parcel in) {
        this.email = in.readString();
        this.username = in.readString();
        this.password = in.readString();
        this.display_name = in.readString();
        this.biography = in.readString();
        this.avatar_base64 = in.readString();
        this.cover_base64 = in.readString();
        this.auth_token = in.readString();
        this.auth_type = in.readString();
        this.auth_extra = in.readString();
        this.gcm_registration_id = in.readString();
        this.identity = in.readString();
        this.verification_id = in.readString();
        this.coins_amount = in.readInt();
        this.current_password = in.readString();
        // Device's class loader is needed so the nested object can be rebuilt.
        this.device = in.readParcelable(Device.class.getClassLoader());
        this.phone = in.readString();
        this.is_phone_confirmed = in.readByte() != 0;
        this.is_email_confirmed = in.readByte() != 0;
        this.gems_amount = in.readInt();
        this.is_account_confirmed = in.readByte() != 0;
        this.is_notification_sound_enabled = in.readByte() != 0;
        this.is_like_notification_enabled = in.readByte() != 0;
        this.is_live_notification_enabled = in.readByte() != 0;
        this.is_text_notification_enabled = in.readByte() != 0;
        this.is_follow_notification_enabled = in.readByte() != 0;
        this.is_moment_upload_notification_enabled = in.readByte() != 0;
        this.is_comment_notification_enabled = in.readByte() != 0;
    }

    /**
     * Android finds this static CREATOR by name to rebuild Account objects and arrays.
     */
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel source) {
            return new Account(source);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
