/*
 * Shows the signed-in account's messages in one list split into two headed sections: one filled
 * from NotificationProvider.followingListUri and one from NotificationProvider.strangersListUri.
 * onViewCreated places two section adapters inside the inherited merged adapter and starts two
 * ContentQueryLoader queries. Each query's results replace one section's rows. It then fetches
 * messages from MessageAPI. A fetch only writes those messages into NotificationProvider and never
 * touches the adapters, so on-screen rows change only through the loaders. Clicks on the merged
 * list are mapped back to a section and a position within it, and both loaders are stopped when
 * the view is destroyed.
 */
package tv.shou.android.ui.home;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import tv.shou.android.R;
import tv.shou.android.api.MessageAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Message;
import tv.shou.android.api.model.MessageUser;
import tv.shou.android.base.MergeContentFragment;
import tv.shou.android.provider.NotificationProvider;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.msg.MessageDetailsActivity;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.util.ContentQueryLoader;
import tv.shou.android.util.GiftImageUtils;
import tv.shou.android.util.TextBadges;
import tv.shou.android.util.TimeAgoFormatter;
import tv.shou.android.widget.PinnedSectionListView;

/**
 * The fragment itself is the list's click listener, so every row click arrives in onItemClick
 * below before being handed to a section adapter.
 */
public class MessageListFragment extends MergeContentFragment<Message> implements AdapterView.OnItemClickListener {
    private MessageAPI messageAPI;
    private UserAPI userAPI;
    private TimeAgoFormatter timeFormatter;
    /**
     * The two sections are added to the merged adapter in this order, following first, so the
     * following rows always come before the stranger rows in list positions.
     */
    private MessageAdapter followingAdapter;
    private MessageAdapter strangerAdapter;


    public static MessageListFragment newInstance() {
        MessageListFragment fragment = new MessageListFragment();
        return fragment;
    }

    public MessageListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        timeFormatter = new TimeAgoFormatter(getActivity());
        messageAPI = new MessageAPI();
        userAPI = new UserAPI();
        // The footer added below is not selectable, so clicks reaching onItemClick come only from
        // the two section adapters' rows.
        mListView.setOnItemClickListener(this);
        mListView.setDivider(new ColorDrawable(Color.parseColor("#1f000000")));
        mListView.setDividerHeight(1);

        View footerView;
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.view_message_list_footer_view, null);
        mListView.addFooterView(footerView, null, false);

        setEmptyDrawable(R.drawable.ic_no_notification);
        setEmptyText(R.string.activity_no_message);
        // A retry clears the error and fetches from the server again; the loaders already attached
        // keep delivering whatever the provider then holds.
        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
                fetchMessages();
            }
        });

        followingAdapter = new MessageAdapter(true);
        strangerAdapter = new MessageAdapter(false);

        // The order of these two calls fixes the position ranges that onItemClick walks through.
        adapter.addAdapter(followingAdapter);
        adapter.addAdapter(strangerAdapter);

        // The account id is read once here and fixed into both loaders' selection arguments, so
        // the queries stay tied to the account that was signed in when the view was created.
        String uid = userAPI.getAccount().id;
        // The selection keeps only rows whose created_at is at least one day older than the
        // database's current time; the last constructor flag is set to true, as for the second
        // loader.
        olderMessageLoader = new ContentQueryLoader(getActivity(), NotificationProvider.followingListUri, null, null, new String[]{uid, uid, uid}, null, "datetime(created_at) <= datetime('now','-1 day')", true) {
            @Override
            protected Object mapCursor(Cursor cursor) {
                return toMessages(cursor);
            }

            // The cursor is read to the end and closed here; a null cursor yields an empty list,
            // which makes the section report a count of zero and disappear.
            protected List<Message> toMessages(Cursor cursor) {
                ArrayList<Message> messages = new ArrayList<Message>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        messages.add(new Message(cursor));
                    }
                    cursor.close();
                }
                return messages;
            }
        };
        // Each loader is wrapped as an Observable, so every result it produces is pushed to the
        // bind method's subscriber.
        Observable<List<Message>> olderFollowingMessages = Observable.create(olderMessageLoader).compose(applySchedulers());
        bindFollowingMessages(olderFollowingMessages);

        messageLoader = new ContentQueryLoader(getActivity(), NotificationProvider.strangersListUri, null, null, new String[]{uid, uid}, null, null, true) {
            @Override
            protected Object mapCursor(Cursor cursor) {
                return toMessages(cursor);
            }

            protected List<Message> toMessages(Cursor cursor) {
                ArrayList<Message> messages = new ArrayList<Message>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        messages.add(new Message(cursor));
                    }
                    cursor.close();
                }
                return messages;
            }
        };
        Observable<List<Message>> followingMessages = Observable.create(messageLoader).compose(applySchedulers());
        // Whichever of the two streams emits first attaches the merged adapter to the list; the
        // other then only triggers a refresh.
        bindStrangerMessages(followingMessages);
        fetchMessages();
    }

    public void bindFollowingMessages(Observable<List<Message>> messages) {
        if (mListView != null) {
            // isLoading is true only while no adapter is attached yet, i.e. before the first
            // result from either section; showLoading runs on every bind regardless.
            isLoading = (mListView.getAdapter() == null);
            showLoading();
            messages.compose(applySchedulers()).subscribe(new Consumer<List<Message>>() {
                @Override
                public void accept(List<Message> messages) throws Exception {
                    if (mListView instanceof ListView) {
                        // The section's list reference is replaced with the emitted one rather
                        // than copied, and the merged adapter is told to redraw so both sections
                        // are laid out again.
                        followingAdapter.setMessages(messages);
                        if (mListView.getAdapter() == null) {
                            mListView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // showError(null) follows every successful emission; an error in one stream
                    // calls showError with that error while the other section keeps its rows.
                    showError(null);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable error) throws Exception {
                    ErrorHandler.handle(error);
                    showError(error);
                }
            });
        }
    }

    /**
     * Mirrors bindFollowingMessages but fills strangerAdapter, so a result on this stream leaves
     * the following section's rows unchanged.
     */
    public void bindStrangerMessages(Observable<List<Message>> messages) {
        if (mListView != null) {
            isLoading = (mListView.getAdapter() == null);
            showLoading();
            messages.compose(applySchedulers()).subscribe(new Consumer<List<Message>>() {
                @Override
                public void accept(List<Message> messages) throws Exception {
                    if (mListView instanceof ListView) {
                        strangerAdapter.setMessages(messages);
                        if (mListView.getAdapter() == null) {
                            mListView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    showError(null);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable error) throws Exception {
                    ErrorHandler.handle(error);
                    showError(error);
                }
            });
        }
    }

    private void fetchMessages() {
        // The application context outlives this fragment, so a result that arrives after it is
        // detached is still stored.
        final Context context = getActivity().getApplicationContext();
        // No scheduler transformer is applied to this subscription, unlike the loader streams.
        messageAPI.messages().subscribe(new Consumer<List<Message>>() {
            @Override
            public void accept(List<Message> messages) throws Exception {
                // Every message is filled from the current account before being stored, and the
                // account is read again for each message in the status loop below.
                for (Message message : messages) {
                    message.fillUpMessage(userAPI.getAccount());
                }
                NotificationProvider.insertMessages(context, messages);
                for (Message message : messages) {
                    NotificationProvider.updateFollowingStatusAsync(context.getContentResolver(), message, userAPI.getAccount());
                }
                // The provider writes above run even when the fragment has been detached; only the
                // view call below is skipped then.
                if (getActivity() == null) {
                    return;
                }
                // An empty server result calls showError(null), the same call the bind methods
                // make after a successful load; a non-empty result leaves display to the loaders.
                if (messages.size() == 0) {
                    showError(null);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) throws Exception {
                // A failed fetch is only passed to ErrorHandler; unlike the bind methods, it does
                // not call showError.
                ErrorHandler.handle(error);
            }
        });
    }


    @Override
    public void onRefresh() {
        super.onRefresh();
        // A refresh both runs the inherited refresh and fetches from the server again.
        fetchMessages();
    }

    /**
     * If the current account sent the message, the other party is the recipient; otherwise it is
     * the sender. Message rows, avatar clicks and conversation starts all use this to pick whose
     * name and id to show.
     */
    public MessageUser getOtherUser(Message message) {
        if (userAPI.isMe(message.user.id)) {
            return message.recipient;
        } else {
            return message.user;
        }
    }

    /**
     * The view passed in is the header row, which is pinned while scrolling through
     * PinnedSectionAdapter.isItemPinned.
     */
    private void bindHeader(View view, boolean following) {
        TextView titleView = view.findViewById(R.id.title);
        if (following) {
            titleView.setText(R.string.fragment_message_item_header_following_title);
        } else {
            titleView.setText(R.string.fragment_message_item_header_strangers_title);
        }
    }

    private ContentQueryLoader<List<Message>> messageLoader;

    private ContentQueryLoader<List<Message>> olderMessageLoader;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both loaders are stopped and cleared so they stop delivering results to a destroyed
        // view; onViewCreated creates fresh ones when the view is created again.
        if (messageLoader != null) {
            messageLoader.stopObserving();
            messageLoader = null;
        }
        if (olderMessageLoader != null) {
            olderMessageLoader.stopObserving();
            olderMessageLoader = null;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Hand the click to the section adapter that holds this position
        for (ListAdapter adapter : adapter.getAdapters()) {
            int count = adapter.getCount();
            if (position < count) {
                ((MessageAdapter) adapter).onItemClick(parent, view, position, id);
                break;
            } else {
                position -= count;
            }
        }
    }

    /**
     * Each section puts a header row at position 0 ahead of its messages, so section position p
     * shows message p - 1.
     */
    public class MessageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, PinnedSectionListView.PinnedSectionAdapter {
        private List<Message> messages = new ArrayList<Message>();
        private boolean following;

        public Object getItem(int i) {
            return getMessage(i);
        }

        public MessageAdapter(boolean following) {
            this.following = following;
        }

        public void setMessages(List<Message> messages) {
            // No redraw is triggered here; callers must notify the merged adapter afterwards, as
            // the bind methods do.
            this.messages = messages;
        }

        public long getItemId(int i) {
            return i;
        }

        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Type 1 marks the header row and type 0 marks a message row; with two view types, a
         * recycled view is only reused for a row of the same type.
         */
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            } else {
                return 0;
            }
        }

        public int getCount() {
            // An empty section, or a fragment with no activity, reports zero rows so its header is
            // hidden too; otherwise it reports one extra row for the header, e.g. 3 messages give
            // a count of 4.
            if (messages.size() == 0 || getActivity() == null) {
                return 0;
            }
            return messages.size() + 1;
        }

        public Message getMessage(int position) {
            if (position == 0) {
                return null;
            } else {
                return messages.get(position - 1);
            }
        }

        public View getView(int i, View v, ViewGroup vg) {
            if (getItemViewType(i) == 1) {
                if (v == null) {
                    v = getActivity().getLayoutInflater().inflate(R.layout.fragment_notification_item_header, vg, false);
                }
                bindHeader(v, following);
            } else {
                if (v == null) {
                    v = getActivity().getLayoutInflater().inflate(R.layout.fragment_notification_item, vg, false);
                }

                SimpleDraweeView icon = v.findViewById(R.id.icon);
                TextView name = v.findViewById(R.id.name);
                TextView message = v.findViewById(R.id.message);
                TextView createdAt = v.findViewById(R.id.createdat);

                final Message msg = getMessage(i);
                final MessageUser other = getOtherUser(msg);

                // Recycled rows are reset to a transparent background every time they are bound.
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));

                TextBadges.setBadgeByFlag(getActivity(), name, other.is_verified);

                icon.setImageURI(other.avatar_url);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProfileActivity.startOrFallback(getActivity(), other.id, other.username);
                    }
                });

                Drawable drawable;
                // The first matching check chooses the icon, and any type not listed falls back to
                // the generic message icon.
                if (msg.isLike() || msg.isMomentLike() || msg.isCommentLike()) {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.notification_like);
                } else if (msg.isFollow()) {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.notification_follow);
                } else if (msg.isGems()) {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.notification_tip);
                } else if (msg.isLive() || msg.isShareCast()) {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.notification_broadcast);
                } else if (msg.isMomentShare() || msg.isMomentUpload()) {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.notification_moment);
                } else if (msg.isComment()) {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.notification_moment_comment);
                } else {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.notification_msg);
                }
                // Bounds must be set because the relative compound-drawable setter uses the
                // drawable's own bounds; the icon is drawn at its minimum size after the text.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                TextViewCompat.setCompoundDrawablesRelative(message, null, null, drawable, null);

                // Plain text, gifts and follows or likes sent by the current account show the
                // other party's display name with custom text; every other case takes its title
                // and text from the message itself.
                if (msg.isText()) {
                    name.setText(msg.getDisplayName(other));
                    message.setText(msg.text);
                } else if (msg.isFollow() && userAPI.isMe(msg.user.id)) {
                    name.setText(msg.getDisplayName(other));
                    message.setText(getString(R.string.notification_push_follow_description_me, msg.getDisplayName(other)));
                } else if (msg.isGems()) {
                    name.setText(msg.getDisplayName(other));
                    message.setText(GiftImageUtils.buildGiftSpannable(getActivity(), msg.text));
                } else if (msg.isLike() && userAPI.isMe(msg.user.id)) {
                    name.setText(msg.getDisplayName(other));
                    message.setText(getString(R.string.notification_push_like_description_me, msg.getDisplayName(other)));
                } else {
                    name.setText(msg.getContentTitle(getActivity(), false));
                    message.setText(msg.getContentText(getActivity()));
                }

                // If created_at is missing or cannot be parsed, the time is cleared so a recycled
                // row does not keep the time from an earlier message.
                try {
                    long timestamp = DateTime.parse(msg.created_at).getMillis();

                    createdAt.setText(timeFormatter.formatTimeAgo(timestamp));
                } catch (Exception e) {
                    createdAt.setText(null);
                }
            }
            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the section header and starts nothing; any other position opens the
            // conversation with the other party under their display name.
            if (position != 0) {
                Message item = getMessage(position);
                MessageUser user = getOtherUser(item);
                MessageDetailsActivity.start(getActivity(), user.id, item.getDisplayName(user), item.conversation_id);
            }
        }

        @Override
        public boolean isItemPinned(int viewPosition) {
            // Only each section's header row, at position 0, is pinned.
            return getItemViewType(viewPosition) == 1;
        }
    }
}
