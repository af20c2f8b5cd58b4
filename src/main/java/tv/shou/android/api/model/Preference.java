/*
 * Holds capture and encoding settings with built-in defaults and passes them between components as
 * a Parcelable.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Preference implements Parcelable {
  /**
   * These initial values apply to new Preference() instances; the Parcel constructor overwrites
   * every field, so parcelled copies carry the sender's values.
   */
  public int video_source_engine = 2;
  public int video_encoding_engine = 1;
  public int video_resolution = 480;
  public int video_bitrate = 1024;
  public boolean video_swap_uv = false;
  public int audio_source = 0;

  public Preference() {
  }

  /**
   * Reads in writeToParcel's order; video_swap_uv comes from a byte, where any non-zero value
   * means true.
   */
  private Preference(Parcel in) {
    video_source_engine = in.readInt();
    video_encoding_engine = in.readInt();
    video_resolution = in.readInt();
    video_bitrate = in.readInt();
    video_swap_uv = in.readByte() != 0;
    audio_source = in.readInt();
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(video_source_engine);
    dest.writeInt(video_encoding_engine);
    dest.writeInt(video_resolution);
    dest.writeInt(video_bitrate);
    // Booleans travel as one byte: 1 for true, 0 for false.
    dest.writeByte(video_swap_uv ? (byte) 1 : (byte) 0);
    dest.writeInt(audio_source);
  }

  public static final Parcelable.Creator<Preference> CREATOR =
      new Parcelable.Creator<Preference>() {
        @Override public Preference createFromParcel(Parcel source) {
          return new Preference(source);
        }

        @Override public Preference[] newArray(int size) {
          return new Preference[size];
        }
      };
}
