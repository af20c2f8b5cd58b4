/*
 * Handles the click and delete broadcasts that GcmIntentService attaches to its notifications.
 * onReceive reads the extras and logs an analytics event for clicks that carry created_at. It then
 * switches on requestCode to open a screen for a click. For most types it first sets the status of
 * matching notification rows to 0 through markConversationRead.
 */
package tv.shou.android.gcm;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import tv.shou.android.ShouApplication;
import tv.shou.android.util.TimeAgoFormatter;
import tv.shou.android.provider.NotificationProvider;
import tv.shou.android.ui.moment.MomentActivity;
import tv.shou.android.ui.msg.MessageDetailsActivity;
import tv.shou.android.ui.profile.ProfileActivity;

public class NotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( final Context context, Intent intent ) {
        String action = intent.getAction();
        // A missing requestCode defaults to 2, the live path. token and userId hold a cast's token
        // and owner or, when the message had a moment, the moment id and its owner.
        int requestCode = intent.getIntExtra( "requestCode", 2 );
        String userId = intent.getStringExtra( "id" );
        String messageId = intent.getStringExtra( "message_id" );
        String username = intent.getStringExtra( "username" );
        String conversationId = intent.getStringExtra( "conversation_id" );
        String castToken = intent.getStringExtra( "token" );
        String createdAt = intent.getStringExtra( "created_at" );

        String momentUserId = intent.getStringExtra( "userId" );

        String type = intent.getStringExtra( "type" );
        // Delete broadcasts carry no created_at, so only clicks are logged, with the message type
        // and its age as formatted by TimeAgoFormatter.
        if(createdAt != null && "NOTIFICATION_CLICKED".equals(action)) {
            ShouApplication.logEventWithParams(context, "notification_click", new String[]{"type", "time"}, new String[]{type, TimeAgoFormatter.formatTimeAgo(createdAt)});
        }

        // Cases follow GcmIntentService's codes. 1 (text) opens the conversation, 2 and 5 open the
        // profile with the cast token, 3 opens the profile by username only, 4 opens nothing, 6
        // opens the profile, and 7 to 10 open the moment screen. Every case except 1 calls
        // markConversationRead with message_id first; codes outside 1 to 10 do nothing.
        switch( requestCode ) {
            case 1: {
                if( "NOTIFICATION_CLICKED".equals( action ) ) {
                    MessageDetailsActivity.startNewTask( context, userId, username, conversationId );
                } else if( "NOTIFICATION_DELETED".equals( action ) ) {
                }
            }
            break;
            case 2: {
                if( "NOTIFICATION_CLICKED".equals( action ) ) {
                    markConversationRead(context, messageId);
                    ProfileActivity.startNewTaskWithToken(context, userId, castToken, "com.ox7.shou.action.video.live");
                } else if( "NOTIFICATION_DELETED".equals( action ) ) {
                }
            }
            break;
            case 3: {
                if( "NOTIFICATION_CLICKED".equals( action ) ) {
                    markConversationRead(context, messageId);
                    ProfileActivity.startNewTask( context, null, username );
                } else if( "NOTIFICATION_DELETED".equals( action ) ) {
                }
            }
            break;
            case 4: {
                if( "NOTIFICATION_CLICKED".equals( action ) ) {
                    markConversationRead(context, messageId);
                } else if( "NOTIFICATION_DELETED".equals( action ) ) {
                }
            }
            break;
            case 5: {
                if( "NOTIFICATION_CLICKED".equals( action ) ) {
                    markConversationRead(context, messageId);
                    ProfileActivity.startNewTaskWithToken(context, userId, castToken, "com.ox7.shou.action.video.live");
                } else if( "NOTIFICATION_DELETED".equals( action ) ) {
                }
            }
            break;
            case 6: {
                if( "NOTIFICATION_CLICKED".equals( action ) ) {
                    markConversationRead(context, messageId);
                    ProfileActivity.startNewTask(context, userId, username);
                } else if( "NOTIFICATION_DELETED".equals( action ) ) {
                }
            }
            break;
            case 7: {
                if( "NOTIFICATION_CLICKED".equals( action ) ) {
                    markConversationRead(context, messageId);
                    MomentActivity.startFromNotificationNewTask(context, momentUserId, castToken);
                } else if( "NOTIFICATION_DELETED".equals( action ) ) {
                }
            }
            break;
            case 8: {
                if( "NOTIFICATION_CLICKED".equals( action ) ) {
                    markConversationRead(context, messageId);
                    MomentActivity.startFromNotificationNewTask(context, momentUserId, castToken);
                } else if( "NOTIFICATION_DELETED".equals( action ) ) {
                }
            }
            break;
            case 9: {
                if( "NOTIFICATION_CLICKED".equals( action ) ) {
                    markConversationRead(context, messageId);
                    MomentActivity.startFromNotificationNewTask(context, momentUserId, castToken);
                } else if( "NOTIFICATION_DELETED".equals( action ) ) {
                }
            }
            break;
            case 10: {
                if( "NOTIFICATION_CLICKED".equals( action ) ) {
                    markConversationRead(context, messageId);
                    MomentActivity.startFromNotificationNewTask(context, momentUserId, castToken);
                } else if( "NOTIFICATION_DELETED".equals( action ) ) {
                }
            }
            break;
        }
    }

    /**
     * Sets status to 0 on every notification row whose conversation_id equals the argument. The
     * update is queued on a new AsyncQueryHandler so onReceive does not wait; the empty subclass
     * is required because AsyncQueryHandler is abstract, and the update's result is not observed.
     */
    private void markConversationRead( Context context, String conversationId ) {
        ContentValues values = new ContentValues();
        values.put( "status", Integer.valueOf( 0 ) );
        new AsyncQueryHandler( context.getContentResolver() ) {}.startUpdate(
            -1, null, NotificationProvider.notificationsUri,
            values,
            "conversation_id = ? ", new String[]{ conversationId }
        );
    }
}
