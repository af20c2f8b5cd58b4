/*
 * Bundles a list of users and a list of apps into one Parcelable, handing each element's
 * parcelling to User.CREATOR and App.CREATOR.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Explore implements Parcelable {
  public List<User> users;
  public List<App> apps;

  public Explore() {
  }

  /**
   * Lists are read in the order writeToParcel wrote them, users first; a null list written by
   * writeTypedList comes back as null.
   */
  protected Explore(Parcel in) {
    users = in.createTypedArrayList(User.CREATOR);
    apps = in.createTypedArrayList(App.CREATOR);
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(users);
    dest.writeTypedList(apps);
  }

  public static final Parcelable.Creator<Explore> CREATOR = new Parcelable.Creator<Explore>() {
    @Override
    public Explore createFromParcel(Parcel source) {
      return new Explore(source);
    }

    @Override
    public Explore[] newArray(int size) {
      return new Explore[size];
    }
  };
}
