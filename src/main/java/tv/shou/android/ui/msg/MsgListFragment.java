/*
 * Runs the chat panel for one user's live channel: it lists chat messages, sends text, likes and
 * gifts, and shows or hides the buttons for each. Incoming messages arrive as bus events filtered
 * by the channel owner's id. They go into the inherited list adapter, rendered as either a chat
 * row or a one-line notice row. Sending goes through RealtimeService: the fragment joins the
 * channel in onActivityCreated and leaves in onDestroy. Text from viewers passes a local rate
 * limit, kept as a queue of recent sends that a weakly held handler trims one entry per minute.
 * Gifts are batched while the present animation runs and sent as one request when it completes.
 */
package tv.shou.android.ui.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.otto.Subscribe;

import es.dmoral.toasty.Toasty;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.events.CodeEvent;
import tv.shou.android.events.MessageEvent;
import tv.shou.android.api.CastAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.Gem;
import tv.shou.android.api.model.Msg;
import tv.shou.android.api.model.User;
import tv.shou.android.base.CappedListFragment;
import tv.shou.android.service.RealtimeService;
import tv.shou.android.ui.account.AccountEditActivity;
import tv.shou.android.ui.account.BanListActivity;
import tv.shou.android.ui.account.ModeratorListActivity;
import tv.shou.android.ui.billing.ShouCashFragment;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.menu.BottomFragment;
import tv.shou.android.ui.record.ChatActivity;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.EmojiUtils;
import tv.shou.android.util.GiftImageUtils;
import tv.shou.android.util.StringUtils;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.util.TextBadges;
import tv.shou.android.util.WeakHandler;
import tv.shou.android.widget.FlowLayout;
import tv.shou.android.widget.LinkTextView;
import tv.shou.android.widget.gift.DonateView;
import tv.shou.android.widget.gift.FlipFrameLayout;
import tv.shou.android.widget.gift.PresentLayout;
import tv.shou.android.widget.gift.TwoWayProgressBar;

/**
 * Acts as both the fragment and the list adapter, since showMessageList installs this instance as
 * the list's adapter. It also receives gift taps from the DonateView and the completion signal
 * from the present animation.
 */
public class MsgListFragment extends CappedListFragment<Msg>
    implements DonateView.OnItemClickListener, TwoWayProgressBar.OnCompleteListener {

    /**
     * Told when the gift panel opens or closes through the money button, the back key or a tap on
     * a chat row; hideDonatePanel hides it without calling this listener.
     */
    public interface DonatePanelListener {
        void onDonatePanelShown();
        void onDonatePanelHidden();
    }

    /**
     * Created in onCreate. It delivers the delayed rate-limit messages back to handleTimerMessage
     * on the UI thread.
     */
    private volatile MessageHandler handler;

    private Context activity;
    /**
     * Height in pixels reused for the gift panel so it fills the space the soft keyboard took. It
     * is read from the "keyboard" preferences, falling back to 300dp converted to pixels.
     */
    private int keyboardHeight;

    private UserAPI userApi;
    private CastAPI castApi;

    @BindView(R.id.msg_text) EditText mSendText;
    @BindView(R.id.donate_view) DonateView mDonateView;
    @BindView(R.id.bottom_panel) LinearLayout mBottomPanel;
    @BindView(R.id.loading) FrameLayout mLoading;
    @BindView(R.id.flipLayout) FlipFrameLayout mFlipLayout;
    @BindView(R.id.presentLayout) PresentLayout mPresentLayout;
    @BindView(R.id.send_btn) ImageButton mSendBtn;
    @BindView(R.id.money_btn) ImageButton mMoneyBtn;
    @BindView(R.id.send_like_btn) ImageButton mSendLikeBtn;
    @BindView(R.id.like_progress) ProgressBar mLikeProgress;

    private User user;
    private Cast cast;
    /**
     * Returned by the edit field's touch listener. When true, the touch is consumed and the field
     * cannot be tapped to focus or open the keyboard.
     */
    private boolean touchLocked = false;
    /**
     * Whether the last list row was visible when scrolling last stopped. A single incoming message
     * auto-scrolls only while this is true, and a local send sets it back to true.
     */
    private boolean atBottom = true;

    /**
     * Elapsed-realtime mark taken in onActivityCreated. It is used to report how long the chat
     * took to first show its messages.
     */
    private long createdAt = 0;

    /**
     * Both parcelables are read back in onCreate. The "action" string is stored but not read in
     * this class.
     */
    public static MsgListFragment newInstance(User user, String action, Cast cast) {
        MsgListFragment fragment = new MsgListFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putString("action", action);
        args.putParcelable("cast", cast);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Used as a FIFO queue despite the Stack type: sends are pushed at the end and the timer
     * removes index 0, the oldest. At most 12 entries are kept, and each one lives about 60
     * seconds.
     */
    private Stack<TimestampedMessage> sentMessages = new Stack<>();
    /**
     * Minimum gap between two consecutive viewer messages; a send 500 ms after the previous one is
     * refused.
     */
    private static final long RATE_LIMIT_MILLIS = 700;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        userApi = new UserAPI();
        castApi = new CastAPI();

        handler = new MessageHandler(this);

        user = getArguments().getParcelable("user");
        cast = getArguments().getParcelable("cast");

        // The key and the preference file share the name "keyboard". The stored value is used
        // unchanged as a pixel height.
        keyboardHeight = getContext()
            .getSharedPreferences("keyboard", Context.MODE_PRIVATE)
            .getInt("keyboard", DisplayUtils.dpToPx(300.0F));

        // The ban and moderator menu is offered only when this fragment sits inside ChatActivity,
        // matching the check in onCreateOptionsMenu.
        setHasOptionsMenu(getActivity() instanceof ChatActivity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Both menu entries open lists for the channel owner's id, not the viewer's. Any other
        // item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_banlist:
                BanListActivity.start(activity, user.id);
                break;
            case R.id.menu_moderatorlist:
                ModeratorListActivity.start(activity, user.id);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() instanceof ChatActivity) {
            inflater.inflate(R.menu.chat, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_msg, container, false);

        ButterKnife.bind(this, view);

        mSendText.requestFocus();
        mDonateView.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCashShop();
            }
        });
        // Sizing the gift panel to the keyboard height lets it replace the keyboard without
        // shifting the list above it.
        mDonateView.getLayoutParams().height = keyboardHeight;
        // Shows the cached account balance at once. onPayEvent and the gem response later
        // overwrite it.
        mDonateView.setCash(String.valueOf(userApi.getAccount().coins_amount));
        mSendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the IME "send" action is consumed. Other actions return false so the
                // keyboard keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    result = true;
                }
                return result;
            }
        });
        mSendText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchLocked;
            }
        });

        DrawableCompat.setAutoMirrored(mSendBtn.getDrawable(), true);
        mSendBtn.setOnClickListener(sendClickListener);
        DrawableCompat.setAutoMirrored(mSendLikeBtn.getDrawable(), true);
        mSendLikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard skips the like request if the tap arrives after the fragment was
                // detached.
                if (isAdded()) {
                    likeCast();
                }
            }
        });

        // In ChatActivity, or when viewers watch their own channel, the send button is shown for
        // good and no text watcher is installed. Everyone else gets buttons that swap between
        // send, like and money as they type.
        if (getActivity() instanceof ChatActivity || userApi.isMe(user.id)) {
            mSendBtn.setVisibility(View.VISIBLE);
        } else {
            setupInputControls();
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Computed only when the scroll state changes, not on every onScroll. With 20
                // rows, the flag is true only if row 19 was visible when scrolling stopped.
                atBottom = (view.getLastVisiblePosition() == view.getCount() - 1);
            }

            @Override
            public void onScroll(
                AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mDonateView.setOnItemClick(this);
        mPresentLayout.setOnCompleteListener(this);

        return view;
    }

    private void setupInputControls() {
        // Typing replaces the like or money button with the send button. Clearing the field hands
        // the choice back to updateSendButtons.
        mSendText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field restores the like or money button through updateSendButtons. Any
                // text hides money, and shows send only if it was gone, so repeated keystrokes do
                // not redo the swap.
                if (mSendText.getText().toString().length() == 0) {
                    updateSendButtons();
                } else {
                    hideMoneyButton();
                    if (mSendBtn.getVisibility() == View.GONE) {
                        hideActionButtons();
                        mSendBtn.setVisibility(View.VISIBLE);
                    }
                    // Drops any pending handler message with code 3 while text is present. It does
                    // not touch the rate-limit timer, which uses code 5.
                    handler.removeMessages(3);
                }
            }
        });

        mMoneyBtn.setOnClickListener(moneyClickListener);

        updateSendButtons();
    }

    View.OnClickListener moneyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closing the keyboard first stops the gift panel and the keyboard from taking the
            // same space at once.
            hideKeyboard();

            // Toggles the panel and tells the listener which state it ended in.
            if (mDonateView.getVisibility() == View.VISIBLE) {
                mDonateView.setVisibility(View.GONE);
                if (donatePanelListener != null) {
                    donatePanelListener.onDonatePanelHidden();
                }
            } else {
                mDonateView.setVisibility(View.VISIBLE);
                if (donatePanelListener != null) {
                    donatePanelListener.onDonatePanelShown();
                }
            }
        }
    };

    private List<Gem> pendingGems = new ArrayList<>();

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendMessage();
        }
    };

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The large-layout check in updateSendButtons depends on the configuration, so the buttons
        // are recomputed after rotation or a resize.
        updateSendButtons();
    }

    @Subscribe
    public void onPayEvent(final CodeEvent event) {
        // The event's code is shown as the new coin balance. The view check avoids touching a
        // panel whose view no longer exists.
        if (isAdded() && mDonateView != null) {
            mDonateView.setCash(String.valueOf(event.code));
        }
    }

    private void hideMoneyButton() {
        if (mMoneyBtn.getVisibility() == View.VISIBLE) {
            mMoneyBtn.setVisibility(View.GONE);
        }
    }

    private void sendGift(String type) {
        if (!isAdded() && cast == null) return;

        // The flip switches to the present animation the first time a gift is tapped. Later taps
        // in the same batch leave it flipped.
        if (!mFlipLayout.isFlipped()) {
            mFlipLayout.flip();
        }

        // Each tap adds its own entry with count 1, so three taps on one gift type queue three
        // entries, not one entry of three.
        pendingGems.add(new Gem(type, 1));
        mPresentLayout.addGift(type);
        ShouApplication.logEventWithString(getContext(), "gift_sent", "type", type);
    }

    @Override
    public void onComplete() {
        // Called when the present progress bar finishes. It flips back, clears the animation and
        // sends every gem queued since the first tap, as one request.
        if (mFlipLayout.isFlipped()) {
            mPresentLayout.clearGifts();
            mFlipLayout.flip();
        }

        sendGems();
    }

    private void sendGems() {
        // toArray copies the queued gems into a new array before the request is built, so the
        // clear at the end does not empty the request.
        userApi.gems(user.id, pendingGems.toArray(new Gem[pendingGems.size()]))
            .compose(bindToLifecycle())
            .subscribe(new Consumer<User>() {
                @Override
                public void accept(User user) throws Exception {
                    saveCoins(user);
                }

                public void saveCoins(User user) {
                    // The server's reply carries the updated balance. It is cached through the API
                    // and shown in the panel if the view is still there.
                    userApi.saveCoinsAmount(user);

                    if (isAdded() && mDonateView != null) {
                        mDonateView.setCash(String.valueOf(user.coins_amount));
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable ex) throws Exception {
                    handleError(ex);
                }

                public void handleError(Throwable ex) {
                    // A payment-required failure opens the coin shop, and every failure is then
                    // passed to the general error handler.
                    ErrorHandler.handlePaymentRequired(ex, new ErrorHandler.PaymentRequiredListener() {
                        @Override
                        public void onPaymentRequired() {
                            showCashShop();
                        }
                    });

                    ErrorHandler.handle(ex);
                }
            });

        // Runs right after the request is started, not when it finishes, so gifts tapped while it
        // is in flight begin a new batch.
        pendingGems.clear();
    }

    private void showCashShop() {
        if (getActivity() == null && !isAdded()) {
            return;
        }

        // Buying coins needs Google Play services. Without them the user only sees an error toast.
        int resultCode = GoogleApiAvailability
            .getInstance().isGooglePlayServicesAvailable(getActivity());

        if (resultCode != ConnectionResult.SUCCESS) {
            Toasty
                .error(getActivity(), getString(R.string.toast_shou_cash_google_play_service_not_found))
                .show();
        } else {
            // The tag lookup keeps repeated taps from stacking several shop dialogs.
            if (getFragmentManager().findFragmentByTag("ShouCashFragmentTAG") == null) {
                ShouCashFragment fragment = ShouCashFragment.newInstance();
                fragment.show(getFragmentManager(), "ShouCashFragmentTAG");
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set just before joining, so the reported open time covers the wait from join to the
        // first message list.
        createdAt = SystemClock.elapsedRealtime();

        // Joins the owner's realtime channel. The matching leave is in onDestroy.
        RealtimeService.startJoin(getActivity(), user.id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the account edit screen returns OK, the stored user is replaced with the refreshed
        // current user.
        if (requestCode == AccountEditActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            user = userApi.updateCurrentUser();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showMessageList() {
        // The list stays hidden until the first matching event. This block runs once: it attaches
        // the adapter, swaps the loading view for the list and input panel, and logs the open
        // time.
        if (mListView.getVisibility() == View.GONE) {
            mLoading.setVisibility(View.GONE);

            mListView.setAdapter(MsgListFragment.this);
            mListView.setVisibility(View.VISIBLE);
            mBottomPanel.setVisibility(View.VISIBLE);

            // The open time is logged only for viewers of someone else's channel, never for the
            // owner.
            if (!userApi.isMe(user.id)) {
                ShouApplication.logEventWithLong(activity,
                    "video_chat_open",
                    "time",
                    SystemClock.elapsedRealtime() - createdAt);
            }
        }
    }

    public String getUserId() {
        // Returns null before onCreate has read the arguments.
        return user == null ? null : user.id;
    }

    @Subscribe
    public void onMsgChanged(MessageEvent event) {
        // The event's text field carries the channel id; events for other channels are ignored.
        if (!TextUtils.equals(event.text, user.id))
            return;

        // Only codes 0 and 1 carry chat content; events with any other code are ignored.
        if (event.code != 0 && event.code != 1)
            return;

        showMessageList();

        // A single message is appended. A list of messages replaces the whole list and jumps to
        // the end regardless of atBottom.
        if (event.message != null) {
            addItems(new Msg[]{event.message});

            // Auto-scroll only if the user was already at the bottom, so reading older messages is
            // not interrupted.
            if (atBottom) {
                mListView.smoothScrollToPosition(getCount());
            }
        } else if (event.messages != null) {
            clearItems();
            addItems(event.messages.toArray(new Msg[0]));
            mListView.setSelection(getCount());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the channel joined in onActivityCreated, using the same owner id.
        RealtimeService.startLeave(getActivity(), user.id);
    }

    private void sendMessage() {
        // Surrounding whitespace is dropped, so a message of only spaces is not sent.
        String text = mSendText.getText().toString().trim();

        if (TextUtils.isEmpty(text)) {
            return;
        }

        // The owner's messages skip every limit. Viewers are checked, in order, for too many
        // sends, a repeat of the last text, and too short a gap since the last send.
        if (!userApi.isMe(user.id)) {
            if (!sentMessages.isEmpty()) {
                // Twelve sends within the last minute block further sends until the oldest entry
                // expires.
                if (sentMessages.size() >= 12) {
                    TimestampedMessage first = sentMessages.firstElement();

                    // Wait shown is 60 minus the oldest entry's age in whole seconds, at least 1.
                    // An age of 45,500 ms gives 60 − 45 = 15 seconds; an age of 65 s gives max(−5,
                    // 1) = 1.
                    showError(getString(R.string.msg_error_often,
                        Math.max(60L
                            - ((System.currentTimeMillis() - first.timestamp) / 1000L), 1L)));
                    return;
                }

                TimestampedMessage last = sentMessages.lastElement();

                // Sending exactly the same trimmed text as the previous message is refused.
                if (text.equals(last.text)) {
                    showError(getString(R.string.msg_error_similar));
                    return;
                }

                if ((System.currentTimeMillis() - last.timestamp) < RATE_LIMIT_MILLIS) {
                    showError(getString(R.string.msg_error_quickly));
                    return;
                }
            }

            // Recorded before sending, so the entry counts even if the realtime send fails.
            sentMessages.push(new TimestampedMessage(text));

            // Each send schedules one removal 60 seconds later. Every entry therefore expires
            // about a minute after it was recorded, oldest first.
            handler.sendEmptyMessageDelayed(MessageHandler.MESSAGE_FAST_DOUBLE, 60000L);
        }

        // The owner always sends with the "broadcaster" role; viewers send with the role stored on
        // the user object.
        if (userApi.isMe(user.id)) {
            RealtimeService.startSendMessage(getActivity(),
                user.id, text, "broadcaster");
        } else {
            RealtimeService.startSendMessage(getActivity(),
                user.id, text, user.role);
        }

        // The user's own message should scroll into view when it comes back, so the auto-scroll
        // flag is set before the field is cleared.
        atBottom = true;
        mSendText.setText("");
    }

    private void showError(String template) {
        new AlertDialog.Builder(getContext())
            .setMessage(template)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create()
            .show();
    }

    // View handling

    @Override
    public boolean onBackPressed() {
        // Returns true when it closed the gift panel, so the back press is consumed. Otherwise it
        // returns false and leaves the press to the caller.
        if (mDonateView != null && mDonateView.getVisibility() == View.VISIBLE) {
            mDonateView.setVisibility(View.GONE);
            if (donatePanelListener != null) {
                donatePanelListener.onDonatePanelHidden();
            }
            return true;
        }

        return false;
    }

    public boolean isDonatePanelShown() {
        return mDonateView != null && mDonateView.getVisibility() == View.VISIBLE;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the values getItemViewType returns, 0 and 1, so the list recycles each row
        // layout only with its own type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Msg msg = getItem(position);

        // Text messages, gem messages and untyped ones use the chat row. Any other type, such as
        // "ban" or "unban", uses the one-line notice row.
        if ("msg".equals(msg.type) || "gems".equals(msg.type) || StringUtils.isBlank(msg.type)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);
        Msg item = getItem(position);

        switch (type) {
            case 0:
                // Click listeners are set up only when a row is inflated. They read the message
                // from the view's tag, which every bind refreshes, so recycled rows act on the
                // message they now show.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    view = inflater.inflate(R.layout.fragment_msg_item, parent, false);

                    View avatar = view.findViewById(R.id.avatar);
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showUserMenu(v);
                        }
                    });

                    View userName = view.findViewById(R.id.tv_user);
                    userName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a name adds an @mention for that user to the input field.
                            Msg m = (Msg) v.getTag();
                            appendMention(m.user_name);
                        }
                    });

                    // Tapping the row body closes both the keyboard and the gift panel, telling
                    // the listener if the panel was open.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideKeyboard();

                            if (mDonateView != null && mDonateView.getVisibility() == View.VISIBLE) {
                                mDonateView.setVisibility(View.GONE);
                                if (donatePanelListener != null) {
                                    donatePanelListener.onDonatePanelHidden();
                                }
                            }
                        }
                    });
                }

                SimpleDraweeView avatarView = findView(view, R.id.avatar);
                FlowLayout      gemsView = (FlowLayout) findView(view, R.id.gems);
                LinkTextView    textView = (LinkTextView) findView(view, R.id.tv_text);
                TextView        userView = (TextView) findView(view, R.id.tv_user);

                // Gem messages show gift images built from the message text instead of the text
                // itself.
                if ("gems".equals(item.type)) {
                    textView.setVisibility(View.GONE);
                    gemsView.setVisibility(View.VISIBLE);
                    GiftImageUtils.setGiftImages(activity, gemsView, item.text);
                } else {
                    textView.setVisibility(View.VISIBLE);
                    gemsView.setVisibility(View.GONE);

                    textView.setText(EmojiUtils.replaceEmojiShortcodes(activity, item.text));
                    textView.setHost(getActivity(), null, 1, user.id, null);
                }

                userView.setText(item.user_name);
                avatarView.setImageURI(item.user_avatar_url);

                // The badge argument is 1 for "broadcaster", 0 for "moderator" and -1 for any
                // other role, all at size 12.
                if (TextUtils.equals(item.role, "broadcaster")) {
                    TextBadges.setBadgeSized(activity, userView, 1, 12.0F);
                } else if (TextUtils.equals(item.role, "moderator")) {
                    TextBadges.setBadgeSized(activity, userView, 0, 12.0F);
                } else {
                    TextBadges.setBadgeSized(activity, userView, -1, 12.0F);
                }

                // Both clickable views are re-tagged on every bind, which the inflate-time
                // listeners rely on.
                avatarView.setTag(item);
                userView.setTag(item);
                break;
            case 1:
                // The notice row's root view is itself the TextView that the casts below write to.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    view = inflater.inflate(R.layout.fragment_msg_item_head, parent, false);
                }

                // Prefers the display name and falls back to the user name when it is blank. Ban
                // and unban notices use it in formatted strings; other notices show the raw text.
                String userName = StringUtils.isBlank(item.user_display_name) ? item.user_name : item.user_display_name;
                if ("ban".equals(item.type)) {
                    ((TextView) view).setText(activity.getString(R.string.msg_ban_user_description, userName));
                } else if ("unban".equals(item.type)) {
                    ((TextView) view).setText(activity.getString(R.string.msg_unban_user_description, userName));
                } else {
                    ((TextView) view).setText(item.text);
                }
                break;
        }

        return view;
    }

    public void appendMention(String name) {
        if (name != null) {
            String mention = "@" + name + " ";

            // Skips the append if the field already ends with the same mention, so tapping a name
            // twice adds "@name " only once.
            if (!mSendText.getText().toString().endsWith(mention)) {
                mSendText.getText().append(mention);
            }
        }
    }

    private void showUserMenu(View view) {
        Msg msg = (Msg) view.getTag();

        // Opens a bottom menu for the message's author, in the context of the channel owner.
        BottomFragment fragment = BottomFragment.newInstance(msg.user_id, user.id, null);
        hideKeyboard();

        fragment.show(getChildFragmentManager(), "BottomFragment");
    }

    public void setCast(Cast cast) {
        // A null cast is ignored and the current one kept. Otherwise the new cast's like state
        // drives the buttons.
        if (cast != null) {
            this.cast = cast;
            updateSendButtons();
        }
    }

    private void updateSendButtons() {
        // Large layouts always get only the send button, whatever the cast or cash state.
        if (SystemUtils.isLargeLayout(getActivity())) {
            mSendBtn.setVisibility(View.VISIBLE);
            mMoneyBtn.setVisibility(View.GONE);
            mSendLikeBtn.setVisibility(View.GONE);

            return;
        }

        // Until a cast is known, the buttons are left as they are.
        if (userApi == null || cast == null)  return;

        hideActionButtons();

        // Where the text watcher is not installed, the send button stays shown permanently.
        if (getActivity() instanceof ChatActivity || userApi.isMe(user.id)) {
            mSendBtn.setVisibility(View.VISIBLE);
        }

        // With cash enabled, a liked cast swaps the like button for money (viewers) or send
        // (owner). Without cash, the like button stays, its icon showing whether the cast is
        // liked.
        if (userApi.isCashEnabled()) {
            if (cast.is_liked_by) {
                if (userApi.isMe(user.id)) {
                    mSendBtn.setVisibility(View.VISIBLE);
                } else {
                    mMoneyBtn.setVisibility(View.VISIBLE);
                }
            } else {
                mSendLikeBtn.setImageResource(R.drawable.ic_love);
                mSendLikeBtn.setVisibility(View.VISIBLE);
            }
        } else {
            if (cast.is_liked_by) {
                mSendLikeBtn.setImageResource(R.drawable.ic_love_focus);
                mSendLikeBtn.setVisibility(View.VISIBLE);
            } else {
                mSendLikeBtn.setImageResource(R.drawable.ic_love);
                mSendLikeBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void likeCast() {
        // A cast that is already liked is not liked again. That also makes a repeat tap during the
        // refresh a no-op once the server reply lands.
        if (cast == null || cast.is_liked_by) {
            return;
        }

        // INVISIBLE rather than GONE keeps the button's space, so the progress spinner takes its
        // place without shifting the layout.
        mSendLikeBtn.setVisibility(View.INVISIBLE);
        mLikeProgress.setVisibility(View.VISIBLE);

        castApi.like(cast.token)
            .compose(bindToLifecycle())
            .subscribe(new Consumer<Cast>() {
                @Override
                public void accept(Cast cast) throws Exception {
                    onLiked(cast);
                }

                public void onLiked(Cast cast) throws Exception {
                    if (isAdded()) {
                        // setCast redraws the buttons from the returned cast. Its
                        // hideActionButtons step also hides the spinner.
                        setCast(cast);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable ex) throws Exception {
                    onLikeError(ex);
                }

                public void onLikeError(Throwable ex) throws Exception {
                    if (isAdded()) {
                        ErrorHandler.handle(ex);
                        // On failure the buttons are recomputed from the unchanged cast, which
                        // hides the spinner and brings the like button back.
                        updateSendButtons();
                    }
                }
            });
    }

    // Messages handling

    private void handleTimerMessage(Message msg) {
        // Code 5 is the one-minute expiry scheduled in sendMessage. Each delivery removes the
        // oldest recorded send, and other codes are ignored.
        switch (msg.what) {
            case MessageHandler.MESSAGE_FAST_DOUBLE:
                if (!sentMessages.isEmpty()) {
                    sentMessages.remove(0);
                }
                break;
        }
    }

    /**
     * Clears send, like, the like spinner and money, so callers can then show exactly the ones
     * they need.
     */
    public void hideActionButtons() {
        if (mSendBtn.getVisibility() == View.VISIBLE) {
            mSendBtn.setVisibility(View.GONE);
        }
        if (mSendLikeBtn.getVisibility() == View.VISIBLE) {
            mSendLikeBtn.setVisibility(View.GONE);
        }
        if (mLikeProgress.getVisibility() == View.VISIBLE) {
            mLikeProgress.setVisibility(View.GONE);
        }
        if (mMoneyBtn.getVisibility() == View.VISIBLE) {
            mMoneyBtn.setVisibility(View.GONE);
        }
    }

    public void hideDonatePanel() {
        // Unlike the back key and row taps, this does not notify the listener.
        if (isAdded() && mDonateView != null) {
            mDonateView.setVisibility(View.GONE);
        }
    }

    // Public

    @Override
    public void onItemClick(String type) {
        // Each gift tapped in the panel joins the current batch.
        sendGift(type);
    }

    public void scrollToBottom() {
        if (isAdded()) {
            // Posting puts the jump after any pending layout, so getCount() and the list's scroll
            // range match when it runs.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(getCount());
                }
            });
        }
    }

    public void hideKeyboard() {
        if (isAdded() && mSendText != null) {
            // Focus is cleared first so the field does not ask for the keyboard again. The hide
            // request is made only when the input method is active.
            mSendText.clearFocus();

            InputMethodManager imm
                = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(mSendText.getApplicationWindowToken(), 0);
            }
        }
    }

    public void setDonatePanelListener(DonatePanelListener listener) {
        donatePanelListener = listener;
    }

    private DonatePanelListener donatePanelListener;

    /**
     * Holds the fragment weakly, so a delayed message outliving the fragment does not keep it in
     * memory. Once it has been collected, messages are dropped.
     */
    private static final class MessageHandler extends WeakHandler<MsgListFragment> {
        /**
         * The only code that handleTimerMessage acts on. It marks the one-minute expiry of a
         * recorded send.
         */
        static final int MESSAGE_FAST_DOUBLE = 5;

        MessageHandler(MsgListFragment instance) {
            super(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            // The referent may already be gone when a delayed message arrives, in which case the
            // message is ignored.
            MsgListFragment source = get();

            if (source != null) {
                source.handleTimerMessage(msg);
            }
        }
    }
}
