/*
 * Carries a token and device id; action and platform default to "delete" and "GCM".
 */
package tv.shou.android.api.model;

public class NotificationAction {
  public String action = "delete";
  public String platform = "GCM";
  public String token;
  public String device_id;
}
