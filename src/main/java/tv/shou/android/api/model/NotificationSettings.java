/*
 * Holds one on/off flag per notification kind plus a sound switch; every flag starts false in a
 * new instance.
 */
package tv.shou.android.api.model;

public class NotificationSettings {

  public boolean receive_follow_notification;
  public boolean receive_live_notification;
  public boolean receive_text_notification;
  public boolean receive_like_notification;
  public boolean receive_moment_upload_notification;
  public boolean receive_comment_notification;
  public boolean enable_notification_sound;

  public NotificationSettings() {
  }
}
