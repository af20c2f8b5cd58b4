/*
 * Receives GCM push messages, stores those sent to or by the signed-in account through
 * NotificationProvider, and raises one system notification per message type when the user's
 * settings allow it. onMessageReceived decides whether to store the message and which send method
 * to call. Each send method reads back the stored messages of that type, builds a notification
 * whose click and delete broadcasts carry the type's request code and the stored count, and passes
 * it to showNotification. The request codes 1 to 6 also serve as notification IDs, so a newer
 * message of a type replaces that type's earlier notification, and NotificationReceiver cancels by
 * the same IDs.
 */
package com.zenmelix.shou.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.zenmelix.shou.Navigator;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Message;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.provider.NotificationProvider;
import com.squareup.picasso.Picasso;

import io.vec.util.DebugLog;
import io.vec.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.shou.android.R;

public class GcmIntentService extends GcmListenerService {

  /**
   * Both fields are set once in onCreate and shared by every message this service handles.
   */
  private NotificationManager notificationManager;
  private UserAPI userAPI;

  @Override public void onCreate() {
    super.onCreate();

    userAPI = new UserAPI(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  /**
   * The recipient id is compared to the signed-in account first, then the sender id, so a message
   * the account sends to itself takes only the recipient branch.
   */
  @Override public void onMessageReceived(String from, Bundle data) {
    DebugLog.log("[GcmIntentService]", "From: " + from);

    ShouApplication.trackEvent(getApplicationContext(), "Detect report", "Gcm receive", null);

    Message message = new Message(data);
    User user = userAPI.getAccount();

    // Storing happens before notifying, so the per-type list the send methods read from
    // NotificationProvider can already include this message.
    if (TextUtils.equals(message.recipient.id, user.id)) {

      if (message.isText() || message.isLive() || message.isFollow() || message.isLike()
              || message.isTip() || message.isShareCast()) {
        NotificationProvider.insertMessage(this, message);
      }

      // At most one branch runs. Share casts are gated by the message setting, not by a setting of
      // their own. A type whose setting is off is still stored above but gets no notification.
      if (Navigator.isPushNotificationEnabled(this)) {
        if (message.isText() && Navigator.isMessageNotificationEnabled(this)) {
          DebugLog.log("[GcmIntentService]", "text: " + message.text);
          sendTextNotification(message);
        } else if (message.isLive() && Navigator.isLiveNotificationEnabled(this)) {
          DebugLog.log("[GcmIntentService]", "live: " + message.text);
          sendLiveNotification(message);
        } else if (message.isFollow() && Navigator.isFollowNotificationEnabled(this)) {
          DebugLog.log("[GcmIntentService]", "follow: " + message.text);
          sendFollowNotification(message);
        } else if (message.isLike() && Navigator.isLikeNotificationEnabled(this)) {
          DebugLog.log("[GcmIntentService]", "like: " + message.text);
          sendLikeNotification(message);
        } else if (message.isTip() && Navigator.isTipNotificationEnabled(this)) {
          DebugLog.log("[GcmIntentService]", "tip: " + message.text);
          sendTipNotification(message);
        } else if (message.isShareCast() && Navigator.isMessageNotificationEnabled(this)) {
          DebugLog.log("[GcmIntentService]", "share_cast: " + message.text);
          sendShareCastNotification(message);
        }
      }
    } else if (TextUtils.equals(message.user.id, user.id)) {
      if (message.isText() || message.isLive() || message.isFollow() || message.isLike()
              || message.isTip()) {
        NotificationProvider.insertMessages(this, Arrays.asList(message));
      }
    }
  }

  /**
   * Maps a message type to its notification ID, with 1 for any type not listed. The values match
   * the request codes the send methods pass in: a like gives 4, the same code sendLikeNotification
   * uses and the ID NotificationReceiver cancels for likes.
   */
  private int getNotificationId(Message message) {

    int notificationId = 1;

    if ( message.isText()) {
      notificationId =  1;
    } else if (message.isFollow()) {
      notificationId =  3;
    } else if (message.isLike()) {
      notificationId =  4;
    } else if (message.isLive()) {
      notificationId =  2;
    } else if (message.isTip()) {
      notificationId =  5;
    } else if (message.isShareCast()) {
      notificationId =  6;
    }

    return notificationId;
  }

  /**
   * Builds the defaults bitmask from the three preferences. For example, vibrate and sound on with
   * lights off gives DEFAULT_VIBRATE | DEFAULT_SOUND. All three off gives 0.
   */
  private void applyNotificationSettings(NotificationCompat.Builder builder) {
    int flag = 0;

    if (Navigator.isNotificationVibrateEnabled(this)) {
      flag |= NotificationCompat.DEFAULT_VIBRATE;
    }

    if (Navigator.isNotificationSoundEnabled(this)) {
      flag |= NotificationCompat.DEFAULT_SOUND;
    }

    if (Navigator.isNotificationLightsEnabled(this)) {
      flag |= NotificationCompat.DEFAULT_LIGHTS;
    }

    builder.c(flag);
  }

  /**
   * The six send methods differ only in request code and title resource. The extra argument is the
   * stored count of that type, or 1 when the provider returns null. With three stored likes, extra
   * is 3, so the click intent carries no sender fields and NotificationReceiver opens
   * MessageActivity.
   */
  private void sendTextNotification(Message message) {
    List<Message> messages = NotificationProvider.getMessagesByType(getBaseContext(), message.type);

    NotificationCompat.Builder builder = buildNotification(message, false, 1,
            (messages == null) ? 1 : messages.size());

    showNotification(message, builder, messages, R.string.notification_push_text_big_title, 1);
  }

  private void sendLiveNotification(Message message) {
    List<Message> messages = NotificationProvider.getMessagesByType(getBaseContext(), message.type);

    NotificationCompat.Builder builder = buildNotification(message, false, 2,
            (messages == null) ? 1 : messages.size());

    showNotification(message, builder, messages, R.string.notification_push_live_big_title, 2);
  }

  private void sendFollowNotification(Message message) {
    List<Message> messages = NotificationProvider.getMessagesByType(getBaseContext(), message.type);

    NotificationCompat.Builder builder = buildNotification(message, false, 3,
            (messages == null) ? 1 : messages.size());

    showNotification(message, builder, messages, R.string.notification_push_follow_big_title, 3);
  }

  private void sendLikeNotification(Message message) {
    List<Message> messages = NotificationProvider.getMessagesByType(getBaseContext(), message.type);

    NotificationCompat.Builder builder = buildNotification(message, false, 4,
            (messages == null) ? 1 : messages.size());

    showNotification(message, builder, messages, R.string.notification_push_like_big_title, 4);
  }

  private void sendTipNotification(Message message) {
    List<Message> messages = NotificationProvider.getMessagesByType(getBaseContext(), message.type);

    NotificationCompat.Builder builder = buildNotification(message, false, 5,
            (messages == null) ? 1 : messages.size());

    showNotification(message, builder, messages, R.string.notification_push_cash_big_title, 5);
  }

  private void sendShareCastNotification(Message message) {
    List<Message> messages = NotificationProvider.getMessagesByType(getBaseContext(), message.type);

    NotificationCompat.Builder builder = buildNotification(message, false, 6,
            (messages == null) ? 1 : messages.size());

    showNotification(message, builder, messages, R.string.notification_push_share_cast_big_title, 6);
  }

  /**
   * Every caller here passes cancelOnClick as false, so each notification gets click and delete
   * broadcasts aimed only at this app's package.
   */
  private NotificationCompat.Builder buildNotification(Message message, boolean cancelOnClick,
                                                       int requestCode, int extra) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    builder.a(R.drawable.ic_action_cast);
    builder.setWhen(System.currentTimeMillis());
    builder.d(0xfff06292);

    if (cancelOnClick) {
      builder.a(true);
    } else {
      Intent i = new Intent("NOTIFICATION_CLICKED");
      i.setPackage(getPackageName());
      i.putExtra("requestCode", requestCode);
      i.putExtra("extra", extra);

      // Sender id, username, conversation id and cast token are attached only for a single
      // message, because only then does one sender identify the target screen.
      if (extra == 1) {
        i.putExtra("id", message.user.id);
        i.putExtra("username", message.user.username);
        i.putExtra("conversation_id", message.conversation_id);

        if (message.cast != null) {
          i.putExtra("token", message.cast.token);
        }
      }

      // The per-type request code keeps a separate PendingIntent for each type.
      // FLAG_UPDATE_CURRENT replaces the extras of an existing one, so a later message with a new
      // count or sender updates what a click delivers.
      builder.a(PendingIntent.getBroadcast(this, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT));

      // The delete broadcast has a different action from the click broadcast, so it does not match
      // and overwrite the click PendingIntent even though it uses the same request code.
      i = new Intent("NOTIFICATION_DELETED");
      i.setPackage(getPackageName());
      i.putExtra("requestCode", requestCode);

      builder.b(PendingIntent.getBroadcast(this, requestCode, i, 0));
    }

    return builder;
  }

  /**
   * A null list is treated as a list holding just this message. One message uses its own title and
   * text. Several messages get a counted title, their display names joined with " , ", and one
   * inbox line per message.
   */
  private void showNotification(final Message message, final NotificationCompat.Builder builder, List<Message> messages, int resId, final int requestCode) {
    if (messages == null) {
      messages = new ArrayList<>();
      messages.add(message);
    }

    builder.c(message.getContentTitle(this, false));

    if (messages.size() == 1) {
      builder.a(message.getContentTitle(this, false));
      builder.b(message.getContentText(this));
    } else {
      // The count is passed as a string, so three messages give getString(resId, "3").
      builder.a(getString(resId, messages.size() + ""));

      String[] array = new String[messages.size()];
      for (int i = 0, size = messages.size(); i < size; ++i) {
        array[i] = messages.get(i).getDisplayName();
      }
      builder.b(TextUtils.join(" , ", array));

      NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
      for (Message msg : messages) {
        style.b(msg.getContentTitle(this, true));
      }
      style.a(getString(resId, messages.size() + ""));
      builder.b(messages.size());
      builder.setStyle(style);
    }

    applyNotificationSettings(builder);

    // The avatar is fetched only for a single message with a non-empty avatar URL. Grouped
    // notifications and messages without an avatar keep the launcher icon.
    if (!StringUtil.isEmpty(message.user.avatar_url) && messages.size() <= 1) {
      builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

      // Show the notification right away, then let Picasso swap in the avatar once it is loaded.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override public void run() {
          // The built Notification is kept so Picasso can update its contentView and re-post it
          // under the same ID once the image arrives.
          Notification notification = builder.a();
          notificationManager.notify(requestCode, builder.a());

          // Picasso's resize takes width then height, so the width dimension is passed first to
          // fit the platform's large icon slot.
          int dimension = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
          int dimension2 = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);

          Picasso.with(GcmIntentService.this)
                  .load(message.user.avatar_url)
                  .resize(dimension2 , dimension)
                  .into(notification.contentView, android.R.id.icon, getNotificationId(message), notification);
        }
      });
    } else {
      // Without an avatar, the launcher icon stays and the notification is posted straight away
      // under the type's ID.
      builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
      notificationManager.notify(getNotificationId(message), builder.a());
    }
  }
}
