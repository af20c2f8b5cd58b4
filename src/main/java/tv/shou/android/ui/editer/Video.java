package tv.shou.android.ui.editer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video on the device that the editor opens: its media store id, its file path and its length
 * in milliseconds (0 while not known yet). Parcelable, so it travels in a fragment's arguments.
 */
public class Video implements Parcelable {

    public int id;

    public String path;

    public long duration;

    public Video() {
    }

    public Video(String path) {
        this.path = path;
    }

    protected Video(Parcel in) {
        id = in.readInt();
        path = in.readString();
        duration = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
