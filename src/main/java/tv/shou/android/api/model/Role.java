/*
 * Pairs a role name with an id; the constructor takes the role first, and the constants name three
 * roles.
 */
package tv.shou.android.api.model;

public class Role {
  public static final transient String BROADCASTER = "broadcaster";
  public static final transient String MODERATOR = "moderator";
  public static final transient String HATER = "hater";

  public String id;
  public String role;

  public Role(String role, String id) {
    this.role = role;
    this.id = id;
  }
}
