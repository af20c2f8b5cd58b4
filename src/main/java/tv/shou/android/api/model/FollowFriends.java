/*
 * Holds an array of ids, stored as passed to the constructor.
 */
package tv.shou.android.api.model;

public class FollowFriends {
  public String[] ids;

  public FollowFriends(String[] ids) {
    this.ids = ids;
  }
}
