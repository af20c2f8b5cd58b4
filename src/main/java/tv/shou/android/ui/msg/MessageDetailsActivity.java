/*
 * Shows one direct-message conversation with another user and lets the account holder reply. The
 * fragment lists messages read from a local content provider for the conversation, oldest first. A
 * server request for the same conversation writes its results into that provider rather than into
 * the list, so the list changes only through the provider query. Sending posts text through the
 * message API and then stores the returned message the same way. After each load the
 * conversation's rows are marked read in the background, and a bus event is posted once that
 * update completes. The user_id and conversation_id extras set by the start methods drive all of
 * this.
 */
package tv.shou.android.ui.msg;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;

import es.dmoral.toasty.Toasty;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import retrofit2.HttpException;

import tv.shou.android.R;
import tv.shou.android.api.MessageAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Message;
import tv.shou.android.api.model.MessageUser;
import tv.shou.android.api.model.User;
import tv.shou.android.base.BaseListFragment;
import tv.shou.android.base.SingleFragmentActivity;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.SignalEvent;
import tv.shou.android.provider.NotificationProvider;
import tv.shou.android.ui.account.AccountEditActivity;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.menu.BottomFragment;
import tv.shou.android.ui.moment.MomentActivity;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.util.ContentQueryLoader;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.EmojiUtils;
import tv.shou.android.util.GiftImageUtils;
import tv.shou.android.util.StringUtils;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.util.TimeUtils;
import tv.shou.android.widget.FlowLayout;
import tv.shou.android.widget.LinkTextView;

/**
 * Hosts a single MessageDetailsFragment and adds a mute action to the toolbar menu. The fragment
 * reads its user and conversation ids from this activity's intent.
 */
public class MessageDetailsActivity extends SingleFragmentActivity {

    /**
     * Used only to supply the account id when the mute sheet is opened.
     */
    private UserAPI userApi;

    /**
     * The title extra carries the other user's name. The fragment reads user_id and
     * conversation_id back in onViewCreated, so callers must pass both.
     */
    public static void start(Context context, String userId, String userName, String conversationId) {
        Intent starter = new Intent(context, MessageDetailsActivity.class);
        starter.putExtra(Intent.EXTRA_TITLE, userName);
        starter.putExtra("user_id", userId);
        starter.putExtra("conversation_id", conversationId);
        context.startActivity(starter);
    }

    /**
     * Same extras as start, plus FLAG_ACTIVITY_NEW_TASK, which Android requires when the context
     * is not an Activity.
     */
    public static void startNewTask(Context context, String userId, String userName, String conversationId) {
        Intent starter = new Intent(context, MessageDetailsActivity.class);
        starter.putExtra(Intent.EXTRA_TITLE, userName);
        starter.putExtra("user_id", userId);
        starter.putExtra("conversation_id", conversationId);
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before the options menu can be used.
        userApi = new UserAPI();
    }

    @Override
    protected Fragment createFragment() {
        return new MessageDetailsFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_mute, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_mute:
                // Opens the bottom sheet with the other user's id from the intent and the account
                // id. The call then falls through to the base handler, which decides the return
                // value.
                BottomFragment.newInstance(getIntent().getStringExtra("user_id"), userApi.getAccount().id, null).show(getSupportFragmentManager(), "BottomFragment");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts as both the list adapter and the load callback. getItemViewType picks a row layout per
     * message, getView binds it, and onDone runs after each load to scroll and mark the
     * conversation read.
     */
    public static class MessageDetailsFragment extends BaseListFragment<Message> implements AdapterView.OnItemClickListener, BaseListFragment.LoadListener {

        // list item view types
        private static final int LIVE_VIDEO = 0;
        private static final int TEXT_CONTENT_ME = 1;
        private static final int TEXT_CONTENT_OTHER = 2;
        private static final int NOTIFICATION_CONTENT_OTHER = 3;
        private static final int LIVE_VIDEO_LARGE = 4;
        private static final int MOMENT_UPDATE_OTHER = 5;
        private static final int MOMENT_LIKE = 6;
        private static final int UNKNOWN = 7;
        /**
         * Android requires every value from getItemViewType to lie in 0 to count minus 1. Adding a
         * type means raising this above the largest constant.
         */
        private static final int VIEW_TYPE_COUNT = 8;

        private UserAPI userApi;
        private User user;
        private MessageAPI messageApi;
        private Activity activity;
        /**
         * Copied from the intent extras in onViewCreated. conversationId selects the provider rows
         * and the notification to cancel; userId is the other party for API calls.
         */
        private String userId, conversationId;

        @BindView(R.id.msg_text)
        EditText mSendText;
        @BindView(R.id.send_btn)
        ImageButton mSendBtn;
        /**
         * Runs the provider query that feeds the list. It is stopped and dropped in onDestroyView.
         */
        private ContentQueryLoader<List<Message>> cursorLoader;
        /**
         * Performs the mark-as-read update off the main thread, and posts a SignalEvent when the
         * update completes.
         */
        private AsyncQueryHandler queryHandler;

        /**
         * Built on the first send by an unconfirmed account and reused for every later attempt.
         */
        private AlertDialog verifyDialog;
        /**
         * Width in pixels for cast thumbnails. It stays 0 until updateItemWidth runs, either on a
         * configuration change or lazily on the first cast row.
         */
        private int itemWidth;
        /**
         * The text field's touch listener returns this value, so while it is false touches reach
         * the field normally.
         */
        private boolean consumeTouch = false;
        /**
         * Starts true so the first load scrolls to the newest message. It is recomputed only when
         * the scroll state changes.
         */
        private boolean isAtBottom = true;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Kept for intent extras, the content resolver, inflation and drawables throughout the
            // fragment.
            this.activity = activity;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            view.setBackgroundColor(Color.WHITE);
            // The account is cached in user for the confirmation check in sendMessage, and is
            // refreshed in onActivityResult.
            userApi = new UserAPI();
            user = userApi.getAccount();
            messageApi = new MessageAPI();
            userId = activity.getIntent().getStringExtra("user_id");
            conversationId = activity.getIntent().getStringExtra("conversation_id");

            // clear the conversation's notification on entering it
            NotificationManager nm =
                    (NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE);
            // Uses the same id mapping as notificationId, so a null conversation id cancels
            // notification 0.
            nm.cancel(notificationId(conversationId));

            queryHandler = new AsyncQueryHandler(activity.getContentResolver()) {
                @Override
                protected void onUpdateComplete(int token, Object cookie, int result) {
                    super.onUpdateComplete(token, cookie, result);
                    // Posted even when no row changed, so bus subscribers hear of every mark-read
                    // attempt.
                    BusHolder.getBus().post(new SignalEvent());
                }
            };

            setEmptyIcon(R.drawable.ic_no_notification);
            setEmptyText(R.string.activity_no_message);
            setLoadListener(this);
            mListView.setOnItemClickListener(this);
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Compares the last visible row with the final index. For example, with 20
                    // rows and row 19 visible, the list counts as at the bottom.
                    MessageDetailsFragment.this.isAtBottom = view.getLastVisiblePosition() == view.getCount() - 1;
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            mSendText.requestFocus();
            mSendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the IME send action is consumed. Other actions return false so the
                    // default editor handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        sendMessage();
                        handled = true;
                    }
                    return handled;
                }
            });
            mSendText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return consumeTouch;
                }
            });
            // Lets the send icon flip in right-to-left layouts.
            DrawableCompat.setAutoMirrored(mSendBtn.getDrawable(), true);
            mSendBtn.setOnClickListener(sendClickListener);

            // Rows are scoped to this conversation by appending its id to the conversation list
            // URI.
            Uri uri = Uri.parse(NotificationProvider.conversationListUri +"/" + conversationId);
            // Sorted by created_at ascending, so the oldest message is first and the newest sits
            // at the bottom, where onDone scrolls.
            cursorLoader = new ContentQueryLoader<List<Message>>(
                    activity, uri, null,
                    null, null,
                    "created_at asc", null, true) {
                @Override
                protected Object mapCursor(Cursor cursor) {
                    return toMessageList(cursor);
                }
                // Builds one Message per row and closes the cursor once it is read. A null cursor
                // yields an empty list.
                protected List<Message> toMessageList(Cursor c) {
                    ArrayList<Message> list = new ArrayList<>();
                    if (c != null) {
                        while (c.moveToNext()) {
                            list.add(new Message(c));
                        }
                        c.close();
                    }
                    return list;
                }
            };
            // The list is loaded only from this provider query. Messages from the server and from
            // sending reach the screen by being inserted into the provider.
            loadData(Observable.create(cursorLoader));


            // bindToLifecycle ties the request to the fragment's lifecycle. Each message is
            // completed with the current account before it is cached, and failures go to
            // ErrorHandler.
            messageApi.conversation(userId).compose(bindToLifecycle()).subscribe(new Consumer<List<Message>>() {
                @Override
                public void accept(List<Message> messages) throws Exception {
                    for (Message m:messages) {
                        m.fillUpMessage(userApi.getAccount());
                    }
                    // caching data
                    NotificationProvider.insertMessages(getActivity(), messages);
                    // Guarded because the following-status update reads the first message, which
                    // an empty response lacks.
                    if(messages.size() >= 1)
                        NotificationProvider.updateFollowingStatusAsync(activity.getContentResolver(), messages.get(0), userApi.getAccount());
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    ErrorHandler.handle(throwable);
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == AccountEditActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                // Refreshes the cached account after the edit screen reports success, so
                // sendMessage sees a newly confirmed account.
                user = userApi.updateCurrentUser();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        private View.OnClickListener sendClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        };

        /**
         * A null conversation maps to 0. Otherwise the id's hash code is used, and a hash of 0 is
         * bumped to 1, so a real conversation never shares id 0 with the null case.
         */
        private int notificationId(String conversationId) {
            int id;
            if (conversationId == null) {
                id = 0;
            } else {
                id = conversationId.hashCode();
                if (id == 0)
                    ++id;
            }
            return id;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            updateItemWidth();
        }

        /**
         * Tablets are checked first, so a tablet that also counts as a large layout gets 384dp. On
         * phones the width is the screen width less 46dp; on a 1080px-wide screen where 46dp
         * converts to 138px, that gives 942px.
         */
        private void updateItemWidth() {
            if(SystemUtils.isTablet(getActivity())) {
                itemWidth = DisplayUtils.dpToPx(384f);
            } else if(SystemUtils.isLargeLayout(getActivity())) {
                itemWidth = DisplayUtils.dpToPx(350f);
            } else {
                itemWidth = DisplayUtils.screenSize.x - DisplayUtils.dpToPx(46f);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_direct_message_details, container, false);
            // Binding here fills mSendText and mSendBtn before onViewCreated uses them.
            ButterKnife.bind(this, view);
            return view;
        }

        /**
         * Text is trimmed, and blank input does nothing. An unconfirmed account sees the verify
         * dialog instead of sending. Otherwise the field is cleared right after the request is
         * started, and the reply is stored in the provider so it shows through the list query.
         */
        private void sendMessage() {
            final String text = mSendText.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                if (!user.is_account_confirmed) {
                    if (verifyDialog == null) {
                        // Button colours are set in the show listener because AlertDialog creates
                        // its buttons only when it is shown.
                        verifyDialog = new AlertDialog.Builder(getContext())
                                .setTitle(R.string.verify_account_title)
                                .setMessage(R.string.verify_account_content)
                                .setPositiveButton(R.string.verify_account_verify, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Starting from the fragment routes the result to
                                        // onActivityResult, which reloads the account.
                                        AccountEditActivity.startFromFragment(MessageDetailsFragment.this);
                                    }
                                })
                                .setNegativeButton(R.string.verify_account_cancel, null)
                                .create();
                        verifyDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                verifyDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.shou_red));
                                verifyDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.body_text_second));
                            }
                        });
                    }
                    verifyDialog.show();
                } else {
                    messageApi.create(userId, new Message(text)).compose(bindToLifecycle())
                            .subscribe(new Consumer<Message>() {
                                @Override
                                public void accept(Message message) throws Exception {
                                    onMessageSent(message);
                                }
                                public void onMessageSent(Message message){
                                    Message msg = message.fillUpMessage(userApi.getAccount());
                                    NotificationProvider.insertMessages(getActivity(), Collections.singletonList(msg));
                                    NotificationProvider.updateFollowingStatusAsync(activity.getContentResolver(), msg, userApi.getAccount());
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    onSendError(throwable);
                                }
                                public void onSendError(Throwable throwable){
                                    // Only the 403 case shows the msg_mute_me notice. Every other
                                    // failure goes to ErrorHandler and the text is put back.
                                    if (throwable instanceof HttpException && ((HttpException) throwable).code() == 403) {
                                        Toasty.error(getActivity(), getString(R.string.msg_mute_me)).show();
                                    } else {
                                        ErrorHandler.handle(throwable);
                                        // The text is restored only if the field is still empty,
                                        // so anything typed after sending is not overwritten.
                                        if (mSendText != null && TextUtils.isEmpty(mSendText.getText())) {
                                            mSendText.setText(text);
                                        }
                                    }
                                }
                            });
                    // Runs before any reply arrives, which is why the error path puts the text
                    // back.
                    mSendText.setText("");
                }
            }
        }

        /**
         * Returns the recipient when the sender is the account, and the sender otherwise, so the
         * result is always the other party.
         */
        public MessageUser getOtherUser(Message message) {
            return userApi.isMe(message.user.id) ? message.recipient : message.user;
        }

        /**
         * Binds live, shared-cast and moment rows. The thumbnail width follows itemWidth with a
         * 16:10 ratio; for example, 960px wide gives 600px high. Multiplying before dividing keeps
         * integer precision. Cast messages show the cast owner and title. Moment messages show the
         * moment owner and an empty title.
         */
        private void bindCastItem(View view, final Message message){
            SimpleDraweeView mAvatarView = (SimpleDraweeView)findView(view, R.id.icon);
            SimpleDraweeView mMomentAvatarView = (SimpleDraweeView)findView(view, R.id.avatar);
            SimpleDraweeView mThumbnailView = (SimpleDraweeView)findView(view, R.id.video_thumbnail);
            TextView mDisplayNameView = findView(view, R.id.display_name);
            TextView mTitleView = findView(view, R.id.title);
            TextView mCreatedAtView = findView(view, R.id.createdat);
            mCreatedAtView.setText(TimeUtils.formatDateTime(DateTime.parse(message.created_at).getMillis()));

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mThumbnailView.getLayoutParams();
            if(layoutParams != null) {
                // 0 means no width has been computed yet, because no configuration change has
                // occurred.
                if (itemWidth == 0) {
                    updateItemWidth();
                }
                layoutParams.width = itemWidth;
                layoutParams.height = itemWidth * 10 / 16;
            }
            mAvatarView.setImageURI(message.user.avatar_url);
            if((message.isLive() || message.isShareCast())) {
                mMomentAvatarView.setImageURI(message.cast.user.avatar_url);
                mThumbnailView.setImageURI(message.cast.snapshot_url);
                mDisplayNameView.setText(TextUtils.isEmpty(message.cast.user.display_name) ? message.cast.user.username : message.cast.user.display_name);
                mTitleView.setText(message.cast.title);
            } else if((message.isMomentShare() || message.isMomentUpload()) ) {
                mMomentAvatarView.setImageURI(message.moment.user.avatar_url);
                mThumbnailView.setImageURI(message.moment.snapshot_url);
                mDisplayNameView.setText(TextUtils.isEmpty(message.moment.user.display_name) ? message.moment.user.username : message.moment.user.display_name);
                mTitleView.setText("");
            }

            mAvatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileActivity.start(getContext(), message.user.id);
                }
            });
        }

        /**
         * convertView is reused only when non-null. Android passes back only views of the same
         * type, so each case inflates just when needed. Several types share a layout but differ in
         * binding.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final Message message = getItem(position);
            MessageUser     otherUser = getOtherUser(message);

            switch (getItemViewType(position)) {
                case LIVE_VIDEO:
                case MOMENT_UPDATE_OTHER:
                    if (view == null) {
                        view = LayoutInflater.from(activity).inflate(R.layout.fragment_notification_item_live, parent, false);
                    }
                    // LIVE_VIDEO and MOMENT_UPDATE_OTHER share the cast layout. bindCastItem picks
                    // the fields from the message kind.
                    bindCastItem(view, message);
                    break;
                case TEXT_CONTENT_ME:
                    if (view == null) {
                        view = LayoutInflater.from(activity).inflate(R.layout.fragment_direct_message_item_me, parent, false);
                    }
                    // bind content
                    bindTextItem(view, message);
                    break;
                case TEXT_CONTENT_OTHER:
                    if (view == null) {
                        view = LayoutInflater.from(activity).inflate(R.layout.fragment_direct_message_item_other, parent, false);
                    }
                    // bind content
                    SimpleDraweeView mAvatarView = (SimpleDraweeView)findView(view, R.id.icon);
                    bindTextItem(view, message);
                    mAvatarView.setImageURI(message.user.avatar_url);
                    mAvatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ProfileActivity.startOrFallback(getContext(), message.user.id, message.getDisplayName());
                        }
                    });

                    break;
                case NOTIFICATION_CONTENT_OTHER:
                case MOMENT_LIKE:
                    if (view == null) {
                        view = LayoutInflater.from(activity).inflate(R.layout.fragment_notification_item_other, parent, false);
                    }
                    // false places the type icon before the message text rather than after the
                    // timestamp.
                    bindNotificationItem(false, view, message, otherUser);
                    break;
                case LIVE_VIDEO_LARGE:
                    if (view == null) {
                        view = LayoutInflater.from(activity).inflate(R.layout.fragment_notification_item_live, parent, false);
                    }
                    bindCastItem(view, message);
                    break;
                case UNKNOWN:
                    if(view == null) {
                        // Unknown messages get an empty placeholder view.
                        view = new View(getContext());
                    }
                    break;
            }
            return view;
        }

        /**
         * Order matters. Live and shared casts win regardless of sender. Text and gems split on
         * whether the account sent them, and a null sender skips these checks. Moment uploads and
         * shares get the cast layout only from others. For example, a moment upload sent by the
         * account itself that is not unknown ends up as NOTIFICATION_CONTENT_OTHER.
         */
        @Override
        public int getItemViewType(int position) {
            Message message = getItem(position);
            if (message.isLive() || message.isShareCast())
                return SystemUtils.isLargeLayout(getActivity()) ? LIVE_VIDEO_LARGE : LIVE_VIDEO;
            else if ((message.isGems() || message.isText()) && message.user != null && userApi.isMe(message.user.id))
                return TEXT_CONTENT_ME;
            else if ((message.isGems() || message.isText()) && message.user != null && !userApi.isMe(message.user.id))
                return TEXT_CONTENT_OTHER;
            else if ((message.isMomentUpload() || message.isMomentShare()) && message.user != null && !userApi.isMe(message.user.id))
                return MOMENT_UPDATE_OTHER;
            else if (message.isMomentLike())
                return MOMENT_LIKE;
            else if (message.isUnknown())
                return UNKNOWN;
            else
                return NOTIFICATION_CONTENT_OTHER;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        /**
         * Live and shared casts open the sender's profile with the cast token and live action.
         * Likes do so only when the cast token is non-blank. Follows and gems open the other
         * party's profile, and moment messages open the moment. Plain text rows do nothing.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Message message = getItem(position);
            MessageUser otherUser = getOtherUser(message);

            if(message.isLive() || message.isShareCast()) {
                ProfileActivity.startWithToken(activity, message.user.id, message.cast.token, "com.ox7.shou.action.video.live");
            } else if (message.isLike()){
                if(!StringUtils.isBlank(message.cast.token))
                    ProfileActivity.startWithToken(activity, otherUser.id, message.cast.token, null);
            }
            else if(message.isFollow() || message.isGems()) {
                ProfileActivity.start(activity, otherUser.id);
            }
            else if (message.isMomentUpload() || message.isMomentShare() || message.isMomentLike()) {
                MomentActivity.startFromNotification(getContext(), message.moment.user.id, message.moment.id);
            }
        }

        /**
         * isOwnMessage only moves the type icon, after the timestamp when true and before the
         * message when false. Follow, gems and like messages sent by the account use the
         * first-person strings; every other message uses the message's own content text.
         */
        private void bindNotificationItem(boolean isOwnMessage, View view, final Message message, MessageUser otherUser) {
            TextView messageView = (TextView)findView(view, R.id.message);
            TextView createdAtView = findView(view, R.id.createdat);
            createdAtView.setText(TimeUtils.formatDateTime(DateTime.parse(message.created_at).getMillis()));
            if (isOwnMessage) {
                TextViewCompat.setCompoundDrawablesRelative(createdAtView, null, null, getNotificationIcon(message), null);
            } else {
                TextViewCompat.setCompoundDrawablesRelative(messageView, getNotificationIcon(message), null, null, null);
            }
            if (message.isFollow() && userApi.isMe(message.user.id)) {
                messageView.setText(getString(R.string.notification_push_follow_description_me, message.getDisplayName(otherUser)));
            } else if (message.isGems() && userApi.isMe(message.user.id)) {
                messageView.setText(getString(R.string.notification_push_cash_content_me, String.valueOf(message.coins_amount)));
            } else if (message.isLike() && userApi.isMe(message.user.id)) {
                messageView.setText(getString(R.string.notification_push_like_description_me, message.getDisplayName(otherUser)));
            } else {
                messageView.setText(message.getContentText(activity));
            }
        }

        /**
         * Both views' visibility is set on every bind, because a recycled row may hold the other
         * state. Gems rows render gift images from the message text in place of the text itself.
         */
        private void bindTextItem(View view, final Message message){
            final LinkTextView linkTextView = (LinkTextView) findView(view, R.id.message);
            TextView createdAtView = findView(view, R.id.createdat);

            FlowLayout gemLayout = (FlowLayout)findView(view, R.id.gems);
            if(message.isGems()){
                gemLayout.setVisibility(View.VISIBLE);
                linkTextView.setVisibility(View.GONE);
                GiftImageUtils.setGiftImages(activity, gemLayout, message.text);
            } else {
                gemLayout.setVisibility(View.GONE);
                linkTextView.setVisibility(View.VISIBLE);
                linkTextView.setText(EmojiUtils.replaceEmojiShortcodes(activity, message.text));
                linkTextView.setHost(getActivity(), null, 1, userApi.getAccount().id, null);
            }
            createdAtView.setText(TimeUtils.formatDateTime(DateTime.parse(message.created_at).getMillis()));
        }

        /**
         * Likes of any kind are checked first, and anything unmatched gets the generic message
         * icon.
         */
        private Drawable getNotificationIcon(Message message) {
            Drawable icon;
            if (message.isLike() || message.isMomentLike() || message.isCommentLike()) {
                icon = ContextCompat.getDrawable(activity, R.drawable.notification_like);
            } else if (message.isFollow()) {
                icon = ContextCompat.getDrawable(activity, R.drawable.notification_follow);
            } else if (message.isGems()) {
                icon = ContextCompat.getDrawable(activity, R.drawable.notification_tip);
            } else if (message.isLive() || message.isShareCast()) {
                icon = ContextCompat.getDrawable(activity, R.drawable.notification_broadcast);
            } else if (message.isComment()) {
                icon = ContextCompat.getDrawable(activity, R.drawable.notification_moment_comment);
            } else if (message.isMomentUpload() || message.isMomentShare()) {
                icon = ContextCompat.getDrawable(activity, R.drawable.notification_moment);
            } else {
                icon = ContextCompat.getDrawable(activity, R.drawable.notification_msg);
            }
            // setCompoundDrawablesRelative uses a drawable's existing bounds, so they are set here
            // to its minimum size.
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            return icon;
        }

        /**
         * Stops the provider query so later changes do not reach a destroyed view.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if(cursorLoader != null) {
                cursorLoader.stopObserving();
                cursorLoader = null;
            }
        }

        @Override
        public void onDone() {
            if(isAtBottom) {
                // Jumps to the end only if the user was already at the bottom, so reading older
                // messages is not interrupted.
                mListView.setSelection(getCount());
            }
            // Runs after every load, so messages that arrive while the screen is open are marked
            // read too.
            markConversationRead(conversationId);
        }

        /**
         * Sets status 0 on this conversation's rows whose status is not already 0, leaving rows
         * that are already read untouched. The token -1 and null cookie are passed to the handler
         * and not read back.
         */
        private void markConversationRead(final String conversationId) {
            ContentValues values = new ContentValues();
            values.put("status", 0);
            queryHandler.startUpdate(-1, null, NotificationProvider.notificationsUri, values,
                    "conversation_id = ? AND status != ?", new String[]{conversationId, String.valueOf(0)});
        }
    }
}
