/*
 * Represents an activity notification (like, view, follow, share or gems) with the acting user,
 * timestamp and counts; compareTo lets lists be sorted with gems first and otherwise newest first.
 * It is Parcelable, but the transient spannableStringBuilder is not written, so it is null after a
 * parcel round trip and must be rebuilt.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

public class Notification implements Parcelable, Comparable<Notification> {
  public static final String TYPE_LIKE = "like";
  public static final String TYPE_VIEW = "view";
  public static final String TYPE_FOLLOW = "follow";
  public static final String TYPE_SHARE = "share";
  public static final String TYPE_GEMS = "gems";
  public String type;
  public long created_at;
  public String user_id;
  public String user_name;
  public String user_display_name;
  public int shares_count;
  public String gift_text;
  public int views_count;
  public int likes_count;
  public transient SpannableStringBuilder spannableStringBuilder;
  public Notification() {
  }

  /**
   * Gems sort before other types. Otherwise the newer created_at comes first: 200 beats 100. Equal
   * timestamps return 0. type must be non-null.
   */
  @Override
  public int compareTo(Notification other) {
    // Only when the types differ does gems win outright; two notifications of the same type, two
    // gems included, fall through to the timestamp comparison.
    if (!type.equals(other.type)) {
      if (type.equals(TYPE_GEMS)) return -1;
      if (other.type.equals(TYPE_GEMS)) return 1;
    }

    return Long.compare(other.created_at, created_at);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.user_id);
    dest.writeString(this.user_name);
    dest.writeString(this.user_display_name);
    dest.writeString(this.type);
    dest.writeLong(this.created_at);
    dest.writeInt(this.shares_count);
    dest.writeString(this.gift_text);
    dest.writeInt(this.views_count);
    dest.writeInt(this.likes_count);
  }

  protected Notification(Parcel in) {
    this.user_id = in.readString();
    this.user_name = in.readString();
    this.user_display_name = in.readString();
    this.type = in.readString();
    this.created_at = in.readLong();
    this.shares_count = in.readInt();
    this.gift_text = in.readString();
    this.views_count = in.readInt();
    this.likes_count = in.readInt();
  }

  public static final Parcelable.Creator<Notification> CREATOR =
      new Parcelable.Creator<Notification>() {
        @Override public Notification createFromParcel(Parcel source) {
          return new Notification(source);
        }

        @Override public Notification[] newArray(int size) {
          return new Notification[size];
        }
      };
}
