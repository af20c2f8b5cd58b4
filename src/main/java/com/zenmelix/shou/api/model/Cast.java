/*
 * Parcelable model of a cast: identity, stage, video size and rotation, counters, timestamps,
 * URLs, flags, and nested user, snapshot, app, orientation and device objects. writeToParcel and
 * the protected Parcel constructor must move the fields in the same order and with matching types;
 * booleans travel as single bytes and nested objects as parcelables read with their own class
 * loaders.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Cast implements Parcelable {
    /**
     * The stage field holds one of these values, 0 to 5. A Cast built with the no-argument
     * constructor has stage 0, which equals STAGE_UNKN until something sets it.
     */
    public static final int STAGE_LIVE = 1;
    public static final int STAGE_PROC = 2;
    public static final int STAGE_DONE = 3;
    public static final int STAGE_FAIL = 4;
    public static final int STAGE_CLOU = 5;
    public static final int STAGE_UNKN = 0;

    public String id;
    public String token;
    public String title;
    public boolean live;
    public String address;
    public int stage;

    public int video_width;
    public int video_height;
    public int likes_count;
    public int num_haters;
    public int views_count;
    public int coins_amount;

    public String created_at;
    public String updated_at;

    public String video_url;
    public String web_url;
    public boolean is_liked_by;

    public boolean is_hated_by;
    public int video_rotation;
    public long duration;
    public String ad_holder;

    public User user;
    public Image snapshot;

    public App app;
    public Orientation orientation;
    public Device device;
    public boolean is_private;

    public Cast() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format, and the Parcel constructor reads in exactly the same
     * sequence. A field inserted here, for example between duration and ad_holder, must be
     * inserted there too, or every later field is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.token);
        dest.writeString(this.title);
        // Booleans are written as one byte each, 1 for true and 0 for false, matching readByte()
        // != 0 on the way back.
        dest.writeByte(live ? (byte) 1 : (byte) 0);
        dest.writeString(this.address);
        dest.writeInt(this.stage);

        dest.writeInt(this.video_width);
        dest.writeInt(this.video_height);
        dest.writeInt(this.likes_count);
        dest.writeInt(this.num_haters);
        dest.writeInt(this.views_count);
        dest.writeInt(this.coins_amount);
        dest.writeString(this.created_at);
        dest.writeString(this.updated_at);
        dest.writeString(this.video_url);
        dest.writeString(this.web_url);
        dest.writeByte(this.is_liked_by ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_hated_by ? (byte) 1 : (byte) 0);
        dest.writeInt(this.video_rotation);
        dest.writeLong(this.duration);
        dest.writeString(this.ad_holder);
        // Each nested object may be null; writeParcelable stores the class name so that
        // readParcelable can rebuild it with the given class loader.
        dest.writeParcelable(this.user, 0);
        dest.writeParcelable(this.snapshot, 0);
        dest.writeParcelable(this.app, 0);
        dest.writeParcelable(this.orientation, 0);
        dest.writeParcelable(this.device, 0);
        // is_private is the last value written and must remain the last value read.
        dest.writeByte(is_private?(byte) 1 : (byte) 0);
    }

    protected Cast(Parcel in) {
        this.id = in.readString();
        this.token = in.readString();
        this.title = in.readString();
        this.live = in.readByte() != 0;
        this.address = in.readString();
        this.stage = in.readInt();
        this.video_width = in.readInt();
        this.video_height = in.readInt();
        this.likes_count = in.readInt();
        this.num_haters = in.readInt();
        this.views_count = in.readInt();
        this.coins_amount = in.readInt();
        this.created_at = in.readString();
        this.updated_at = in.readString();
        this.video_url = in.readString();
        this.web_url = in.readString();
        this.is_liked_by = in.readByte() != 0;
        this.is_hated_by = in.readByte() != 0;
        this.video_rotation = in.readInt();
        this.duration = in.readLong();
        this.ad_holder = in.readString();
        this.user = in.readParcelable(User.class.getClassLoader());
        this.snapshot = in.readParcelable(Image.class.getClassLoader());
        this.app = in.readParcelable(App.class.getClassLoader());
        this.orientation = in.readParcelable(Orientation.class.getClassLoader());
        this.device = in.readParcelable(Device.class.getClassLoader());
        // Any non-zero byte reads as true, the same rule as the other boolean fields.
        this.is_private = in.readByte()==0?false:true;
    }

    public static final Creator<Cast> CREATOR = new Creator<Cast>() {
        @Override
        public Cast createFromParcel(Parcel source) {
            return new Cast(source);
        }

        @Override
        public Cast[] newArray(int size) {
            return new Cast[size];
        }
    };
}
