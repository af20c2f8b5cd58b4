/*
 * Passes a rotation and its timestamp between components as a Parcelable: the int is written
 * before the double and read back in that order through CREATOR.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The screen rotation of a cast, with the timestamp that pairs it with the cast's app.
 */
public class Orientation implements Parcelable {
    public int rotation;
    public double timestamp;

    public Orientation() {
    }

    protected Orientation(Parcel in) {
        // The int must be read before the double, as writeToParcel writes them; if the order were
        // swapped, the bytes would be read as the wrong type.
        this.rotation = in.readInt();
        this.timestamp = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rotation);
        dest.writeDouble(this.timestamp);
    }

    public static final Parcelable.Creator<Orientation> CREATOR = new Parcelable.Creator<Orientation>() {
        @Override
        public Orientation createFromParcel(Parcel source) {
            return new Orientation(source);
        }

        @Override
        public Orientation[] newArray(int size) {
            return new Orientation[size];
        }
    };
}
