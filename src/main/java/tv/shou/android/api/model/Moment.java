/*
 * Models a video moment with its media, dimensions, engagement counts, timestamps, like state, web
 * link and owner, and moves it between components as a Parcelable. Identity is the id alone:
 * equals and hashCode ignore every other field, so two copies of the same moment with different
 * counts still match in sets and maps.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Moment implements Parcelable {
  public String id;
  public String video_url;
  public Image snapshot;

  public int video_width;
  public int video_height;
  public int duration;
  public int file_size;

  public int views_count;
  public int likes_count;
  public int comments_count;
  public int shares_count;

  public String created_at;
  public String updated_at;

  public boolean is_liked_by;

  public String web_url;

  public User user;

  public Moment() {}

  /**
   * Reads in writeToParcel's exact order; snapshot and user are nested Parcelables loaded with
   * their own class loaders, and is_liked_by comes back from a byte where any non-zero value means
   * true.
   */
  protected Moment(Parcel in) {
    id = in.readString();
    video_url = in.readString();
    snapshot = in.readParcelable(Image.class.getClassLoader());
    video_width = in.readInt();
    video_height = in.readInt();
    duration = in.readInt();
    file_size = in.readInt();
    views_count = in.readInt();
    likes_count = in.readInt();
    comments_count = in.readInt();
    shares_count = in.readInt();

    created_at = in.readString();
    updated_at = in.readString();

    is_liked_by = in.readByte() != 0;

    web_url = in.readString();

    user = in.readParcelable(User.class.getClassLoader());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Moment)) return false;
    Moment that = (Moment) o;
    return this.id.equals(that.id);
  }

  @Override
  public int hashCode() {
    // A null id hashes to 0 instead of throwing.
    return id == null ? 0 : id.hashCode();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(video_url);
    dest.writeParcelable(snapshot, flags);
    dest.writeInt(video_width);
    dest.writeInt(video_height);
    dest.writeInt(duration);
    dest.writeInt(file_size);
    dest.writeInt(views_count);
    dest.writeInt(likes_count);
    dest.writeInt(comments_count);
    dest.writeInt(shares_count);

    dest.writeString(created_at);
    dest.writeString(updated_at);

    // Booleans travel as one byte, 1 for true and 0 for false.
    dest.writeByte((byte) (is_liked_by ? 1 : 0));

    dest.writeString(web_url);

    dest.writeParcelable(user, flags);
  }

  public static final Parcelable.Creator<Moment> CREATOR = new Parcelable.Creator<Moment>() {
    @Override
    public Moment createFromParcel(Parcel in) {
      return new Moment(in);
    }

    @Override
    public Moment[] newArray(int size) {
      return new Moment[size];
    }
  };
}
