/*
 * Shows the message list in a single fragment. MessageFragment fetches messages from MessageAPI
 * and stores them through NotificationProvider.insertMessages, while the list itself is filled
 * from a cursor over NotificationProvider.LIST_URI using the filter string, so network data
 * reaches the screen only through the provider. Each row shows the other party of the message,
 * chosen by getMessageUser, with an icon and text that depend on the message type; tapping a row
 * opens MessageDetailsActivity for that conversation.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.b.b_2;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.api.MessageAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Message;
import com.zenmelix.shou.api.model.MessageUser;
import com.zenmelix.shou.base.BaseListFragment;
import com.zenmelix.shou.base.SingleFragmentActivity;
import com.zenmelix.shou.provider.NotificationProvider;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import e.f_2;

import io.vec.util.CursorOnSubscribe;
import io.vec.util.DateUtil;
import io.vec.util.DimenUtils;
import io.vec.util.TimeAgo;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;

public class MessageActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new MessageFragment();
    }

    public static class MessageFragment extends BaseListFragment<Message> implements
            AdapterView.OnItemClickListener {

        private MessageAPI messageAPI;
        private UserAPI userAPI;
        private TimeAgo timeFormatter;
        private f_2 subscription = e.h.d_2.a();

        /**
         * SQLite condition for rows whose type is 'live' and whose created_at falls on or before
         * the date seven days back; date('now','-7 day') yields a date string, so the comparison
         * is textual.
         */
        private String filter = "type='live' AND created_at <= date('now','-7 day')";

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The formatter and both APIs must exist before loadMessages runs and before any row
            // is drawn, since getView uses userAPI and timeFormatter.
            timeFormatter = new TimeAgo(getActivity());

            messageAPI = new MessageAPI(getActivity());
            userAPI = new UserAPI(getActivity());

            // The divider #1f000000 is black at alpha 0x1f, which is 31/255 or about 12% opacity,
            // and it is drawn 1 px high.
            mListView.setOnItemClickListener(this);
            ((ListView) mListView).setDivider(new ColorDrawable(Color.parseColor("#1f000000")));
            ((ListView) mListView).setDividerHeight(1);

            setEmptyImage(R.drawable.ic_no_notification);
            setEmptyText(R.string.activity_no_message);
            // Retry hides the error view and repeats the network fetch.
            setRetryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setErrorViewHide();
                    loadMessages();
                }
            });

            loadMessages();
            // The network fetch starts before the cursor stream is handed to fetchList; list rows
            // come from NotificationProvider, not directly from loadMessages.
            fetchList(e.a_2.a(new CursorOnSubscribe(getActivity(), NotificationProvider.LIST_URI, null, null, null, null, filter, true) {
                @Override
                protected Object readCursor(Cursor cursor) {
                    return readMessages(cursor);
                }

                // Each cursor row becomes one Message; the cursor is closed after reading, and a
                // null cursor gives an empty list.
                protected List<Message> readMessages(Cursor cursor) {
                    List<Message> messages = new ArrayList<>();

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            messages.add(new Message(cursor));
                        }
                        cursor.close();
                    }

                    return messages;
                }
            }));
        }

        private void loadMessages() {
            // The fetched list is only written to NotificationProvider, and errors are dropped, so
            // a failed fetch leaves the provider's existing rows in place. subscription is
            // replaced on each call, so onDestroyView reaches only the latest one.
            subscription = e.a.a.a_2.a(this, messageAPI.messages())
                    .a(new e.c.b_2<List<Message>>() {
                        @Override
                        public void call(List<Message> messages) {
                            saveMessages(messages);
                        }

                        public void saveMessages(List<Message> messages) {
                            NotificationProvider.insertMessages(getActivity(), messages);
                        }
                    }, new e.c.b_2<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            onLoadError(throwable);
                        }

                        public void onLoadError(Throwable throwable) {
                            // Errors are ignored.
                        }
                    });
        }

        @Override
        public void onRefresh() {
            super.onRefresh();

            // A refresh repeats the network fetch after the base class's own refresh work.
            loadMessages();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and a new layout is inflated only when convertView is null, so
            // every view below is set again for each item: the avatar, both texts, the type icon,
            // the verified badge and the time.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_notification_item, parent, false);
            }

            ImageView avatarView = (ImageView) findAdapterViewById(convertView, R.id.icon);
            TextView usernameView = (TextView) findAdapterViewById(convertView, R.id.name);
            TextView messageView = (TextView) findAdapterViewById(convertView, R.id.message);
            TextView createdAtView = (TextView) findAdapterViewById(convertView, R.id.createdat);

            Message item = getItem(position);
            // user is the other party of the message, which is not always its sender.
            final MessageUser user = getMessageUser(item);

            setVerifiedIcon(usernameView, user.is_verified);

            Picasso.with(getActivity())
                    .load(user.avatar_url)
                    .placeholder(R.drawable.person_image_empty)
                    .into(avatarView);
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileActivity.startWithUserOrToken(getActivity(), user.id, user.username);
                }
            });

            // One icon per type, checked in this order: like, follow, tip, live or share cast,
            // then anything else; each icon is sized to its minimum width and height.
            Drawable drawable;
            if (item.isLike()) {
                drawable = b_2.a(getActivity(), R.drawable.notification_like);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            } else if (item.isFollow()) {
                drawable = b_2.a(getActivity(), R.drawable.notification_follow);
            } else if (item.isTip()) {
                drawable = b_2.a(getActivity(), R.drawable.notification_tip);
            } else if (item.isLive() || item.isShareCast()) {
                drawable = b_2.a(getActivity(), R.drawable.notification_broadcast);
            } else {
                drawable = b_2.a(getActivity(), R.drawable.notification_msg);
            }
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            TextViewCompat.a(messageView, null, null, drawable, null);

            // Text messages are checked first. Follow, tip and like use the _me strings only when
            // item.user.id is the current user; for example, a tip sent by the current user shows
            // coins_amount through notification_push_cash_content_me. Every other case falls back
            // to the message's own title and content text.
            if (item.isText()) {
                usernameView.setText(item.getDisplayName(user));
                messageView.setText(item.text);
            } else if (item.isFollow() && userAPI.isMe(item.user.id)) {
                usernameView.setText(item.getDisplayName(user));
                messageView.setText(getString(R.string.notification_push_follow_description_me, item.getDisplayName(user)));
            } else if (item.isTip() && userAPI.isMe(item.user.id)) {
                usernameView.setText(item.getDisplayName(user));
                messageView.setText(getString(R.string.notification_push_cash_content_me, item.coins_amount));
            } else if (item.isLike() && userAPI.isMe(item.user.id)) {
                usernameView.setText(item.getDisplayName(user));
                messageView.setText(getString(R.string.notification_push_like_description_me, item.getDisplayName(user)));
            } else {
                usernameView.setText(item.getContentTitle(getActivity(), false));
                messageView.setText(item.getContentText(getActivity()));
            }

            createdAtView.setText(timeFormatter.format(DateUtil.parse(item.created_at)));

            return convertView;
        }

        /**
         * Returns the recipient when the current user sent the message and the sender otherwise,
         * so the row, the avatar click and the row click all point to the other person.
         */
        public MessageUser getMessageUser(Message message) {
            MessageUser user;
            if (userAPI.isMe(message.user.id)) {
                user = message.recipient;
            } else {
                user = message.user;
            }
            return user;
        }

        /**
         * Padding is set on every call, and the icon is 16 dp square even though its variable is
         * named px24.
         */
        private void setVerifiedIcon(TextView textView, boolean is_verified) {
            textView.setCompoundDrawablePadding(DimenUtils.dpToPx(getContext(), 8));
            int px24 = DimenUtils.dpToPx(getContext(), 16);
            Drawable icon = null;
            if (is_verified) {
                icon = b_2.a(getContext(), R.drawable.ic_verified);
                icon.setBounds(0, 0, px24, px24);
            }

            TextViewCompat.a(textView, null, null, icon, null);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Message item = getItem(position);
            MessageUser user = getMessageUser(item);

            MessageDetailsActivity.start(getActivity(), user.id, item.getDisplayName(user), item.conversation_id);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (subscription != null) {
                subscription.b();
            }
        }

    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.activity_message_title));
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, which Android
     * requires.
     */
    public static void startWithNewTask(Context context) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.activity_message_title));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
