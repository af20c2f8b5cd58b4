/*
 * Handles the click and delete broadcasts that GcmIntentService attaches to its notifications. The
 * request code selects the message type: 1 text, 2 live, 3 follow, 4 like, 5 tip, 6 share_cast. On
 * a click it opens a screen, marks that type read, cancels the notification with the same ID and
 * tracks the click. On a delete it only marks the stored messages of that type read. Codes outside
 * 1 to 6 are ignored.
 */
package com.zenmelix.shou.gcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenmelix.shou.MessageActivity;
import com.zenmelix.shou.MessageDetailsActivity;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.model.Message;
import com.zenmelix.shou.provider.NotificationProvider;
import com.zenmelix.shou.route.user.ProfileActivity;

import java.util.List;

public class NotificationReceiver extends BroadcastReceiver {

  private NotificationManager notificationManager;

  @Override public void onReceive(Context context, Intent intent) {
    String intentAction = intent.getAction();
    // A broadcast without a request code falls back to 2 and is handled as a live notification.
    int requestCode = intent.getIntExtra("requestCode", 2);

    String id = intent.getStringExtra("id");
    String username = intent.getStringExtra("username");
    String conversation_id = intent.getStringExtra("conversation_id");
    String token = intent.getStringExtra("token");

    // Extra is the stored message count sent with the click. Its default of 0 sends the user to
    // MessageActivity rather than a detail screen.
    int extra = intent.getIntExtra("extra", 0);

    // The manager is looked up from the given context on every broadcast, since a receiver
    // instance gets no other setup.
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    switch (requestCode) {
      case 1:
        if ("NOTIFICATION_CLICKED".equals(intentAction)) {
          // Extra is 1 only when a single message was shown, and only then were id, username and
          // conversation id attached, so the detail screen gets real values.
          if (extra == 1) {
            MessageDetailsActivity.start(context, id, username, conversation_id);
          } else {
            MessageActivity.startWithNewTask(context);
          }

          NotificationProvider.markTypeAsRead(context, "text");
          // ID 1 is the text notification's ID in GcmIntentService, so this removes it once
          // opened.
          notificationManager.cancel(1);

          ShouApplication.trackEvent(context.getApplicationContext(), "Detect report", "Gcm click", "Text", requestCode);
        } else if ("NOTIFICATION_DELETED".equals(intentAction)) {
          // Dismissing needs no cancel because the user already removed the notification. It
          // fetches the text messages and marks exactly those as read.
          List<Message> messages = NotificationProvider.getMessagesByType(context, "text");
          NotificationProvider.markAsRead(context, messages);
        }
        break;
      case 2:
        if ("NOTIFICATION_CLICKED".equals(intentAction)) {
          if (extra == 1) {
            // Live and share-cast clicks open the sender's profile with the live action and the
            // cast token. The token is null when the message had no cast.
            ProfileActivity.startWithAction(context, id, token, "com.ox7.shou.action.video.live");
          } else {
            MessageActivity.startWithNewTask(context);
          }

          NotificationProvider.markTypeAsRead(context, "live");
          notificationManager.cancel(2);

          ShouApplication.trackEvent(context.getApplicationContext(), "Detect report", "Gcm click", "Live", requestCode);
        } else if ("NOTIFICATION_DELETED".equals(intentAction)) {
          List<Message> messages = NotificationProvider.getMessagesByType(context, "live");
          NotificationProvider.markAsRead(context, messages);
        }
        break;
      case 3:
        if ("NOTIFICATION_CLICKED".equals(intentAction)) {
          if (extra == 1) {
            // Follow, like and tip clicks open the sender's profile by id and username.
            ProfileActivity.startWithUserOrToken(context, id, username);
          } else {
            MessageActivity.startWithNewTask(context);
          }

          NotificationProvider.markTypeAsRead(context, "follow");
          notificationManager.cancel(3);

          ShouApplication.trackEvent(context.getApplicationContext(), "Detect report", "Gcm click", "Follow", requestCode);
        } else if ("NOTIFICATION_DELETED".equals(intentAction)) {
          List<Message> messages = NotificationProvider.getMessagesByType(context, "follow");
          NotificationProvider.markAsRead(context, messages);
        }
        break;
      case 4:
        if ("NOTIFICATION_CLICKED".equals(intentAction)) {
          if (extra == 1) {
            ProfileActivity.startWithUserOrToken(context, id, username);
          } else {
            MessageActivity.startWithNewTask(context);
          }

          NotificationProvider.markTypeAsRead(context, "like");
          notificationManager.cancel(4);

          ShouApplication.trackEvent(context.getApplicationContext(), "Detect report", "Gcm click", "Like", requestCode);
        } else if ("NOTIFICATION_DELETED".equals(intentAction)) {
          List<Message> messages = NotificationProvider.getMessagesByType(context, "like");
          NotificationProvider.markAsRead(context, messages);
        }
        break;
      case 5:
        if ("NOTIFICATION_CLICKED".equals(intentAction)) {
          if (extra == 1) {
            ProfileActivity.startWithUserOrToken(context, id, username);
          } else {
            MessageActivity.startWithNewTask(context);
          }

          NotificationProvider.markTypeAsRead(context, "tip");
          notificationManager.cancel(5);

          ShouApplication.trackEvent(context.getApplicationContext(), "Detect report", "Gcm click", "Tip", requestCode);
        } else if ("NOTIFICATION_DELETED".equals(intentAction)) {
          List<Message> messages = NotificationProvider.getMessagesByType(context, "tip");
          NotificationProvider.markAsRead(context, messages);
        }
        break;
      case 6:
        if ("NOTIFICATION_CLICKED".equals(intentAction)) {
          if (extra == 1) {
            ProfileActivity.startWithAction(context, id, token, "com.ox7.shou.action.video.live");
          } else {
            MessageActivity.startWithNewTask(context);
          }

          NotificationProvider.markTypeAsRead(context, "share_cast");
          notificationManager.cancel(6);

          ShouApplication.trackEvent(context.getApplicationContext(), "Detect report", "Gcm click", "share", requestCode);
        } else if ("NOTIFICATION_DELETED".equals(intentAction)) {
          List<Message> messages = NotificationProvider.getMessagesByType(context, "share_cast");
          NotificationProvider.markAsRead(context, messages);
        }
        break;
      // Unknown request codes do nothing, so a stray broadcast opens nothing and marks nothing
      // read.
      default:
        break;
    }
  }
}
