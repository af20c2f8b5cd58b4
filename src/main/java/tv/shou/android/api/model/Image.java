/*
 * Passes an image's three URLs between components as a Parcelable: writeToParcel writes small,
 * medium and large in that order, and the Parcel constructor, reached through CREATOR, reads them
 * back in the same order.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image that the server keeps in three sizes, each by its URL.
 */
public class Image implements Parcelable {
    public String small_url;
    public String medium_url;
    public String large_url;

    public Image() {
    }

    protected Image(Parcel in) {
        // Reads must follow the order that writeToParcel writes in, and a URL written as null
        // comes back as null.
        this.small_url = in.readString();
        this.medium_url = in.readString();
        this.large_url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.small_url);
        dest.writeString(this.medium_url);
        dest.writeString(this.large_url);
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
