/*
 * Carries one video item tagged by a type string, together with its media URLs and dimensions,
 * counters, owner User and App, so it can be passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor walk the same 24 fields in the same order. A new field
 * must be added at the same position in both, or every later value is read into the wrong field.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Snippet implements Parcelable {

    /**
     * Nothing in this class checks type against these two values; they are plain strings for
     * callers to compare.
     */
    public static final   String  TYPE_CAST   = "casts";
    public static final   String  TYPE_MOMENT = "moments";



    public String        type;
    public String        id;
    public Image         snapshot;
    public String        video_url;
    public String        web_url;
    public int           video_width;
    public int           video_height;
    public int           video_rotation;
    public long          duration;
    public long          file_size;
    public int           views_count;
    public int           likes_count;
    public int           comments_count;
    public int           shares_count;
    public String        user_id;
    public float         score;
    public String        created_at;
    public String        updated_at;
    public boolean       is_liked_by;
    public String        token;
    public String        title;
    public String[]      last_comments;

    public User          user;
    public App           app;



    /**
     * Leaves every field null, zero or false.
     */
    public Snippet() {
        super();
    }

    /* PARCELABLE */
    // @formatter:off
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel in, int flags) {
        in.writeString(this.type);
        in.writeString(this.id);
        // writeParcelable records the object's class name before its data and writes a null marker
        // for a null snapshot, so readParcelable returns null in that case.
        in.writeParcelable(this.snapshot, flags);
        in.writeString(this.video_url);
        in.writeString(this.web_url);
        in.writeInt(this.video_width);
        in.writeInt(this.video_height);
        in.writeInt(this.video_rotation);
        in.writeLong(this.duration);
        in.writeLong(this.file_size);
        in.writeInt(this.views_count);
        in.writeInt(this.likes_count);
        in.writeInt(this.comments_count);
        in.writeInt(this.shares_count);
        in.writeString(this.user_id);
        in.writeFloat(this.score);
        in.writeString(this.created_at);
        in.writeString(this.updated_at);
        // The flag is stored as one byte, 1 or 0, and the reader treats any non-zero byte as true.
        in.writeByte(this.is_liked_by ? (byte) 1 : (byte) 0);
        in.writeString(this.token);
        in.writeString(this.title);
        // A null last_comments is written as length -1, and createStringArray turns that back into
        // null rather than an empty array.
        in.writeStringArray(this.last_comments);
        in.writeParcelable(this.user, flags);
        in.writeParcelable(this.app, flags);
    }
    protected Snippet(Parcel in) {
        this.type           = in.readString();
        this.id             = in.readString();
        // Each nested object is read with its own class's loader, so that loader must be able to
        // find the class name that writeParcelable wrote.
        this.snapshot       = in.readParcelable(Image.class.getClassLoader());
        this.video_url      = in.readString();
        this.web_url        = in.readString();
        this.video_width    = in.readInt();
        this.video_height   = in.readInt();
        this.video_rotation = in.readInt();
        this.duration       = in.readLong();
        this.file_size      = in.readLong();
        this.views_count    = in.readInt();
        this.likes_count    = in.readInt();
        this.comments_count = in.readInt();
        this.shares_count   = in.readInt();
        this.user_id        = in.readString();
        this.score          = in.readFloat();
        this.created_at     = in.readString();
        this.updated_at     = in.readString();
        this.is_liked_by    = in.readByte() != 0;
        this.token          = in.readString();
        this.title          = in.readString();
        this.last_comments  = in.createStringArray();
        this.user           = in.readParcelable(User.class  .getClassLoader());
        this.app            = in.readParcelable(App .class  .getClassLoader());
    }
    public static final  Parcelable.Creator<Snippet> CREATOR = new Parcelable.Creator<Snippet>() {
        @Override public Snippet createFromParcel(Parcel source) {return new Snippet(source);}
        @Override public Snippet[] newArray(int size) {return new Snippet[size];}
    };
    // @formatter:on
}
