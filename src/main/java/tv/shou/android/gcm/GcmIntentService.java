/*
 * Receives push messages, stores them through NotificationProvider, and turns those addressed to
 * the signed-in account into system notifications. onMessageReceived builds a Message from the
 * payload and fills it with account data. It then picks a path by whether the account is the
 * recipient or the sender. Recipient messages are saved, then routed through settings checks to
 * one notify method, which tags the notification with a request code from 1 to 10.
 * buildNotification attaches click and delete broadcasts whose actions and extras match what
 * NotificationReceiver reads, and loadAvatarAndNotify adds the text, fetches the sender avatar and
 * posts the notification once the image loads or fails.
 */
package tv.shou.android.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

import java.util.Collections;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.NotificationEvent;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Message;
import tv.shou.android.api.model.Notification;
import tv.shou.android.api.model.User;
import tv.shou.android.util.Logger;
import tv.shou.android.util.TimeAgoFormatter;
import tv.shou.android.provider.NotificationProvider;
import tv.shou.android.service.ScreenWorkerService;
import tv.shou.android.SettingsStore;
import tv.shou.android.db.KeyValueStore;

public class GcmIntentService extends GcmListenerService
{
    private static final String TAG = "[GcmIntentService]";

    /**
     * Created once in onCreate and shared by every message handled by this service instance; the
     * query handler runs provider inserts and updates on a worker thread.
     */
    private NotificationManager     notificationManager;
    private UserAPI                 userAPI;
    private AsyncQueryHandler       queryHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        userAPI = new UserAPI();
        notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
        // AsyncQueryHandler is abstract, so an empty anonymous subclass is made; no completion
        // callbacks are overridden, so the results of its inserts and updates are not observed.
        queryHandler = new AsyncQueryHandler( getContentResolver() ) { };
    }

    /**
     * Stores a message in the notification table unless it is unknown, writing requestCode along
     * with it, then updates the following status. The insert is queued on the query handler, so it
     * may finish after this method returns.
     */
    private void saveNotification( final Message message, int requestCode, final User account ) {
        if( !message.isUnknown() ) {
            final Message fillMessage = message.fillUpMessage( account );
            ContentValues   values = NotificationProvider.toContentValues( fillMessage, requestCode );
            queryHandler.startInsert( -1, null, NotificationProvider.notificationsUri, values );
            NotificationProvider.updateFollowingStatus( queryHandler, fillMessage, userAPI.getAccount() );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMessageReceived( String from, Bundle data ) {
        Logger.verbose( TAG, "From: " + from );
        Message message = new Message( data );
        // Logs how long ago the message was created, as formatted by TimeAgoFormatter, as a
        // measure of push delivery delay.
        ShouApplication.logEventWithString(this, "notification_receive_delay", "time", TimeAgoFormatter.formatTimeAgo(message.created_at));
        Logger.verbose( TAG, new Gson().toJson( message ) );

        final User account = userAPI.getAccount();
        final Message fillMessage = message.fillUpMessage( account );

        // Messages addressed to this account are saved and may be shown; messages this account
        // sent are only stored (branch below); any other message is ignored.
        if( TextUtils.equals( fillMessage.recipient.id, account.id ) ) {
            // Saved before the recording and settings checks, so the message is stored even when
            // no notification is shown.
            saveNotification( fillMessage, 0, account );

            // while recording, likes are dropped and follows only go to the in-app bus
            if( ScreenWorkerService.getRecordingType(getBaseContext()) == 2 ) {
                if( fillMessage.isLike() ) {
                    return;
                } else if( fillMessage.isFollow() ) {
                    BusHolder.getBus().post( buildFollowEvent( fillMessage ) );
                    return;
                }
            }

            // Only the first matching type runs, each gated by its own setting: share casts reuse
            // the text setting, and all moment and comment types share the moment setting. A
            // message matching no enabled branch, such as gems, is saved without a notification.
            if( fillMessage.isText() && SettingsStore.isTextEnabled( this ) ) {
                Logger.verbose( TAG, "text: " + fillMessage.text );
                notifyText( fillMessage );
            } else if( fillMessage.isLive() && SettingsStore.isNewBroadcastsEnabled( this ) ) {
                Logger.verbose( TAG, "live: " + fillMessage.text );
                notifyLive( fillMessage );
            } else if( fillMessage.isFollow() && SettingsStore.isNewFollowersEnabled( this ) ) {
                Logger.verbose( TAG, "follow: " + fillMessage.text );
                notifyFollow( fillMessage );
            } else if( fillMessage.isLike() && SettingsStore.isLikesEnabled( this ) ) {
                Logger.verbose( TAG, "like: " + fillMessage.text );
                notifyLike( fillMessage );
            } else if( fillMessage.isShareCast() && SettingsStore.isTextEnabled( this ) ) {
                Logger.verbose( TAG, "share_cast: " + fillMessage.text );
                notifyShareCast( fillMessage );
            } else if( fillMessage.isMomentLike() && SettingsStore.isMomentEnabled( this ) ) {
                Logger.verbose( TAG, "moment_like: " + fillMessage.text );
                notifyMomentLike( fillMessage );
            } else if( fillMessage.isMomentUpload() && SettingsStore.isMomentEnabled( this ) ) {
                Logger.verbose( TAG, "moment_upload: " + fillMessage.text );
                notifyMomentUpload( fillMessage );
            } else if( fillMessage.isMomentShare() && SettingsStore.isMomentEnabled( this ) ) {
                Logger.verbose( TAG, "moment_share: " + fillMessage.text );
                notifyMomentShare( fillMessage );
            } else if( fillMessage.isComment() && SettingsStore.isMomentEnabled( this ) ) {
                Logger.verbose( TAG, "comment: " + fillMessage.text );
                notifyComment( fillMessage );
            } else if( fillMessage.isCommentLike() && SettingsStore.isMomentEnabled( this ) ) {
                Logger.verbose( TAG, "comment_like: " + fillMessage.text );
                notifyCommentLike( fillMessage );
            }
        } else if( TextUtils.equals( fillMessage.user.id, account.id ) ) {
            // Messages sent by this account are stored only for these eight types; comments,
            // comment likes and share casts from this account are not stored here.
            if( fillMessage.isText() || fillMessage.isLive() || fillMessage.isFollow() || fillMessage.isLike()
                || fillMessage.isGems() || fillMessage.isMomentUpload() || fillMessage.isMomentShare() || fillMessage.isMomentLike() ) {
                NotificationProvider.insertMessages( this, Collections.singletonList( fillMessage ) );
                NotificationProvider.updateFollowingStatus( queryHandler, fillMessage, account );
            }
        }
    }

    /**
     * Derives the notification id from the conversation id's String hash, so a later message in
     * the same conversation replaces the earlier notification. A hash of 0 becomes 1, while "a"
     * yields 97; negative hashes pass through unchanged.
     */
    private int getNotificationId( Message message ) {
        int hashCode = message.conversation_id.hashCode();
        if( hashCode == 0 ) ++hashCode;
        return hashCode;
    }

    /**
     * Builds the in-app event posted for a follow while recording; only type, display name and
     * created_at are set, and created_at is the time of receipt, not the message's own timestamp.
     */
    private NotificationEvent buildFollowEvent( Message message ) {
        Notification notification = new Notification();
        notification.type = message.type;
        notification.user_display_name = message.getDisplayName();
        notification.created_at = System.currentTimeMillis();
        return new NotificationEvent( null, notification );
    }

    /**
     * Defaults end up 0 while recording type 2 is active or the key_watch_live flag is set;
     * otherwise they are 1 when the ringtone setting is on and 0 when it is off.
     */
    private void setNotificationFlags( NotificationCompat.Builder nb ) {
        int flags = 0;

        if( ScreenWorkerService.getRecordingType( getBaseContext() ) == 2
            || new KeyValueStore().getBoolean("key_watch_live", false) ) {
            nb.setDefaults( 0 );
        } else if( SettingsStore.isRingtoneEnabled( this ) ) {
            flags = 1;
        }

        nb.setDefaults( flags );
    }

    /**
     * Each notify method differs only in the request code it passes: 1 to 10 for text, live,
     * follow, like, share cast, moment like, moment upload, moment share, comment and comment
     * like. NotificationReceiver switches on the same numbers to pick what a click does.
     */
    private void notifyText( Message message ) {
        loadAvatarAndNotify( message, buildNotification( message, 1 ) );
    }

    private void notifyLive( Message message ) {
        loadAvatarAndNotify( message, buildNotification( message, 2 ) );
    }

    private void notifyFollow( Message message ) {
        loadAvatarAndNotify( message, buildNotification( message, 3 ) );
    }

    private void notifyLike( Message message ) {
        loadAvatarAndNotify( message, buildNotification( message, 4 ) );
    }

    private void notifyShareCast(Message message) {
        loadAvatarAndNotify( message, buildNotification( message, 5 ) );
    }

    private void notifyMomentLike( Message message ) {
        loadAvatarAndNotify( message, buildNotification( message, 6 ) );
    }

    private void notifyMomentUpload( Message message ) {
        loadAvatarAndNotify( message, buildNotification( message, 7 ) );
    }

    private void notifyMomentShare( Message message ) {
        loadAvatarAndNotify( message, buildNotification( message, 8 ) );
    }

    private void notifyComment( Message message ) {
        loadAvatarAndNotify( message, buildNotification( message, 9 ) );
    }

    private void notifyCommentLike( Message message ) {
        loadAvatarAndNotify( message, buildNotification( message, 10 ) );
    }

    /**
     * Builds the parts common to every type; title, text, defaults and large icon are added later
     * in loadAvatarAndNotify. The group key is this class's name, so all of these notifications
     * share one group.
     */
    private NotificationCompat.Builder buildNotification(Message message, int requestCode) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder( this );
        builder.setSmallIcon( getNotificationIcon(message) );
        builder.setWhen( System.currentTimeMillis() );
        builder.setGroup( getClass().getName() );
        builder.setColor( 0xFFF06292 );
        builder.setAutoCancel(true);

        //~ set notification click
        Intent  clickIntent = new Intent("NOTIFICATION_CLICKED");
        // The explicit package limits delivery to this app's receivers. The extras carry
        // everything the receiver needs, since the Message itself is not passed.
        clickIntent.setPackage(getPackageName());
        clickIntent.putExtra( "requestCode", requestCode );
        clickIntent.putExtra( "id", message.user.id );
        clickIntent.putExtra( "username", message.user.username );
        clickIntent.putExtra( "conversation_id", message.conversation_id );
        clickIntent.putExtra( "message_id", message.id );
        clickIntent.putExtra( "created_at", message.created_at );
        clickIntent.putExtra( "type", message.type );

        if(message.cast != null) {
            clickIntent.putExtra( "token", message.cast.token );
            clickIntent.putExtra( "userId", message.cast.user.id );
        }

        // When a message has both a cast and a moment, this block runs second and overwrites token
        // and userId with the moment's id and owner.
        if(message.moment != null) {
            clickIntent.putExtra( "token", message.moment.id );
            clickIntent.putExtra( "userId", message.moment.user.id );
        }

        // Same recording / key_watch_live check as setNotificationFlags: priority is 0 in that
        // case and 1 otherwise.
        if( ScreenWorkerService.getRecordingType(getBaseContext()) == 2
            || new KeyValueStore().getBoolean("key_watch_live", false) ) {
            builder.setPriority(0);
        } else {
            builder.setPriority(1);
        }

        // The request code is the conversation-based id. With FLAG_UPDATE_CURRENT, a newer message
        // in the same conversation rewrites the extras of the existing click PendingIntent,
        // because extras do not tell PendingIntents apart.
        PendingIntent pendingClickIntent = PendingIntent.getBroadcast(this, getNotificationId(message), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent( pendingClickIntent );

        //~ set notification delete
        Intent  deletedIntent = new Intent("NOTIFICATION_DELETED");
        // The delete intent carries only requestCode, user id and conversation id, so for
        // deletions the receiver reads null message_id, type and created_at.
        deletedIntent.setPackage(getPackageName());
        deletedIntent.putExtra("requestCode", requestCode);
        deletedIntent.putExtra("id", message.user.id);
        deletedIntent.putExtra("conversation_id", message.conversation_id);

        // Keyed by the type's request code, not the conversation, so all notifications of one type
        // share a single delete PendingIntent holding the extras of the one built last.
        PendingIntent pendingDeletedIntent = PendingIntent.getBroadcast(this, requestCode, deletedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent( pendingDeletedIntent );

        return builder;
    }

    private int getNotificationIcon(Message message) {
        // The first matching check wins; the cast icon is also the result for a type that matches
        // none of them.
        int smallIc = R.drawable.ic_action_cast;
        if (message.isLive() || message.isShareCast()) {
            smallIc = R.drawable.ic_action_cast;
        } else if (message.isFollow()) {
            smallIc = R.drawable.ic_notification_follow;
        } else if (message.isLike() || message.isMomentLike() || message.isCommentLike()) {
            smallIc = R.drawable.ic_notification_like;
        } else if(message.isText()) {
            smallIc = R.drawable.ic_notification_text;
        } else if(message.isGems()) {
            smallIc = R.drawable.ic_notification_gems;
        } else if (message.isMomentUpload() || message.isMomentShare()) {
            smallIc = R.drawable.ic_notification_moment;
        } else if (message.isComment()) {
            smallIc = R.drawable.ic_notification_comment;
        }
        return smallIc;
    }

    private void loadAvatarAndNotify(final Message message, final NotificationCompat.Builder builder) {
        // Text and defaults are set synchronously; the builder is then captured and finished in
        // the image callbacks.
        builder.setTicker( message.getContentTitle(this, false) );
        builder.setContentTitle((CharSequence) message.getContentTitle(this, false));
        builder.setContentText(message.getContentText(this));

        setNotificationFlags(builder);

        // the avatar is fetched as large icon; the launcher icon is used when it fails
        new Handler( Looper.getMainLooper() ).post( new Runnable() {
            @Override public void run() {
                // The avatar is requested resized to the system large-icon dimensions, so the
                // decoded bitmap is no bigger than the icon needs.
                int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
                int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
                ImageRequest imageRequest =
                    ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(message.user.avatar_url))
                        .setResizeOptions(new ResizeOptions(width, height))
                        .build();
                // The data source is captured so the success callback can close it once the bitmap
                // has been used.
                final DataSource source = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
                DataSubscriber subscriber = new BaseBitmapDataSubscriber() {
                    @Override
                    public void onNewResultImpl(Bitmap bitmap) {
                        // Intermediate results are skipped; the notification is posted only when
                        // the source has finished and a bitmap arrived, under the
                        // conversation-based id, so a repeat replaces the earlier one.
                        if( source.isFinished() && null != bitmap ) {
                            builder.setLargeIcon( bitmap );
                            notificationManager.notify(getNotificationId(message), builder.build());
                            source.close();
                        }
                    }

                    @Override
                    public void onFailureImpl(DataSource dataSource) {
                        if( null != dataSource ) {
                            dataSource.close();
                        }
                        // A failed load still posts the notification, using the launcher icon as
                        // the large icon, after closing the failed source.
                        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                        notificationManager.notify(getNotificationId(message), builder.build());
                    }

                };
                // CallerThreadExecutor runs the callbacks on whichever thread delivers the result,
                // so notify may be called off the main thread.
                source.subscribe(subscriber, CallerThreadExecutor.getInstance());
            }
        });

    }
}
