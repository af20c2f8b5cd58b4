/*
 * App data model that can be parcelled; writeToParcel and App(Parcel) must move the same fields in
 * the same order. Icon and poster images are nested parcelables read back through Image's class
 * loader.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class App implements Parcelable {

    public String id;
    public String label;
    public String name;
    public String platform;
    public String package_name;
    public double timestamp;

    public String created_at;
    public String updated_at;
    public String detail_url;
    public String group_as;

    public int casts_count;
    public int users_count;

    public Image icon;
    public Image poster;

    public App() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.label);
        dest.writeString(this.name);
        dest.writeString(this.platform);
        dest.writeString(this.package_name);
        // timestamp is a double, so it must be read with readDouble at the same position.
        dest.writeDouble(this.timestamp);
        dest.writeString(this.created_at);
        dest.writeString(this.updated_at);
        dest.writeString(this.detail_url);
        dest.writeString(this.group_as);
        dest.writeInt(this.casts_count);
        dest.writeInt(this.users_count);
        // Nested images are written with flags 0 rather than the caller's flags.
        dest.writeParcelable(this.icon, 0);
        dest.writeParcelable(this.poster, 0);
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; reordering either side corrupts
     * every later field.
     */
    protected App(Parcel in) {
        this.id = in.readString();
        this.label = in.readString();
        this.name = in.readString();
        this.platform = in.readString();
        this.package_name = in.readString();
        this.timestamp = in.readDouble();
        this.created_at = in.readString();
        this.updated_at = in.readString();
        this.detail_url = in.readString();
        this.group_as = in.readString();
        this.casts_count = in.readInt();
        this.users_count = in.readInt();
        this.icon = in.readParcelable(Image.class.getClassLoader());
        this.poster = in.readParcelable(Image.class.getClassLoader());
    }

    /**
     * Static CREATOR that Android looks up by name when unparcelling App objects.
     */
    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel source) {
            return new App(source);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };
}
