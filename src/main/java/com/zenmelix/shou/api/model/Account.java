/*
 * Parcelable carrier for account and sign-up data: profile text, base64 images, auth fields,
 * coins, device info and an archive flag. writeToParcel and the private Parcel constructor must
 * handle the fields in exactly the same order and with the same types, since a Parcel has no field
 * names.
 */
package com.zenmelix.shou.api.model;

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

    public int coins_amount;
    public String gcm_registration_id;
    public String identity;
    public boolean archive_casts;
    public String current_password;

    public Device device;

    /**
     * archive_casts defaults to true for new accounts; the other fields start at Java defaults.
     */
    public Account() {
        archive_casts = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the wire format. Adding a field means adding it at the same position in
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
        dest.writeInt(this.coins_amount);
        dest.writeString(this.gcm_registration_id);
        dest.writeString(this.identity);
        // The boolean is written as a single byte, 1 or 0, because it is read back with readByte.
        dest.writeByte(this.archive_casts ? (byte) 1 : (byte) 0);
        dest.writeString(this.current_password);
        // device may be null; writeParcelable records null and readParcelable returns it as null.
        dest.writeParcelable(this.device, 0);
    }

    private Account(Parcel in) {
        // This default is always overwritten by the byte read below, so the parceled value wins.
        this.archive_casts = true;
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
        this.coins_amount = in.readInt();
        this.gcm_registration_id = in.readString();
        this.identity = in.readString();
        this.archive_casts = in.readByte() != 0;
        this.current_password = in.readString();
        this.device = in.readParcelable(Device.class.getClassLoader());
    }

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
