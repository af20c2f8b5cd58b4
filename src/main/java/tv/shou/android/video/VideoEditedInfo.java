package tv.shou.android.video;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the editor asks of one clip: the source file and the file to write, the trim range in
 * microseconds, the playback speed, the extra clockwise turn in degrees, the shown and the wanted
 * frame size, the wanted bit rate, and the chosen cover picture. Parcelable, so it travels in a
 * fragment's arguments.
 */
public class VideoEditedInfo implements Parcelable {

    public String originalPath;

    public String attachPath;

    public long startTime;

    public long endTime;

    public float speed = 1.0f;

    public int rotationValue;

    public int originalWidth;

    public int originalHeight;

    public int resultWidth;

    public int resultHeight;

    public int bitrate;

    public Bitmap cover;

    public VideoEditedInfo() {
    }

    protected VideoEditedInfo(Parcel in) {
        originalPath = in.readString();
        attachPath = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        speed = in.readFloat();
        rotationValue = in.readInt();
        originalWidth = in.readInt();
        originalHeight = in.readInt();
        resultWidth = in.readInt();
        resultHeight = in.readInt();
        bitrate = in.readInt();
        cover = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalPath);
        dest.writeString(attachPath);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeFloat(speed);
        dest.writeInt(rotationValue);
        dest.writeInt(originalWidth);
        dest.writeInt(originalHeight);
        dest.writeInt(resultWidth);
        dest.writeInt(resultHeight);
        dest.writeInt(bitrate);
        dest.writeParcelable(cover, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoEditedInfo> CREATOR = new Creator<VideoEditedInfo>() {
        @Override
        public VideoEditedInfo createFromParcel(Parcel in) {
            return new VideoEditedInfo(in);
        }

        @Override
        public VideoEditedInfo[] newArray(int size) {
            return new VideoEditedInfo[size];
        }
    };
}
