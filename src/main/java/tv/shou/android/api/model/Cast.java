/*
 * Broadcast video data model that can be parcelled. Its stage field takes one of six int
 * constants, and it carries nested user, app, device, orientation and snapshot objects plus two
 * lists. writeToParcel and Cast(Parcel) must keep the same field order, which differs from the
 * declaration order.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Cast implements Parcelable {
    /**
     * Values 0 to 5 for the stage field; an unset stage reads as STAGE_UNKN (0).
     */
    public static final int STAGE_UNKN = 0;
    public static final int STAGE_LIVE = 1;
    public static final int STAGE_PROC = 2;
    public static final int STAGE_DONE = 3;
    public static final int STAGE_FAIL = 4;
    public static final int STAGE_CLOU = 5;
    public String id;
    public String token;
    public String title;
    public boolean live;
    public String address;
    public int stage;
    public int likes_count;
    public int video_width;
    public int video_height;
    public int views_count;
    public int coins_amount;
    public String created_at;
    public String updated_at;
    public boolean is_liked_by;
    public boolean is_hated_by;
    public int video_rotation;
    public long duration;
    public Image snapshot;
    public String video_url;
    public boolean is_private;
    public App app;
    public Orientation orientation;
    public Device device;
    public User user;
    public String web_url;
    public String ad_holder;
    public List<User> top_followers;
    public List<App> apps;
    public int num_haters;

    public Cast() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.token);
        out.writeString(this.title);
        out.writeByte(this.live ? (byte) 1 : (byte) 0);
        out.writeString(this.address);
        // Parcel order does not follow declaration order: num_haters comes right after likes_count
        // here, so match this sequence, not the field list.
        out.writeInt(this.stage);
        out.writeInt(this.video_width);
        out.writeInt(this.video_height);
        out.writeInt(this.likes_count);
        out.writeInt(this.num_haters);
        out.writeInt(this.views_count);
        out.writeInt(this.coins_amount);
        out.writeString(this.created_at);
        out.writeString(this.updated_at);
        out.writeString(this.video_url);
        out.writeString(this.web_url);
        out.writeByte(this.is_liked_by ? (byte) 1 : (byte) 0);
        out.writeByte(this.is_hated_by ? (byte) 1 : (byte) 0);
        out.writeInt(this.video_rotation);
        out.writeLong(this.duration);
        out.writeString(this.ad_holder);
        // Nested objects are written with flags 0; a null one round-trips as null.
        out.writeParcelable(this.user, 0);
        out.writeParcelable(this.snapshot, 0);
        out.writeParcelable(this.app, 0);
        out.writeParcelable(this.orientation, 0);
        out.writeParcelable(this.device, 0);
        out.writeByte(this.is_private ? (byte) 1 : (byte) 0);
        // A null list is written as -1 and read back as null by createTypedArrayList, so null
        // survives the trip rather than becoming empty.
        out.writeTypedList(this.apps);
        out.writeTypedList(this.top_followers);
    }

    /**
     * Each read mirrors one write in writeToParcel at the same position and with the same type.
     */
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
        this.is_private = in.readByte() != 0;
        // read in the same order as written: apps first, then top_followers
        this.apps = in.createTypedArrayList(App.CREATOR);
        this.top_followers = in.createTypedArrayList(User.CREATOR);
    }

    /**
     * Static CREATOR that Android looks up by name; App.CREATOR and User.CREATOR play the same
     * role for the nested lists.
     */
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
