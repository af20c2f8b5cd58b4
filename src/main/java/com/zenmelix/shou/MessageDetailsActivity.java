/*
 * Shows one direct-message conversation as a list and lets the user send text, emoji and coin tips
 * to the other user. The activity hosts a single list fragment, passes activity results on to the
 * cash dialog, and opens a mute sheet from its menu. The fragment reads the conversation's
 * messages from NotificationProvider, oldest first, while a network request for the same
 * conversation, and each sent message, is written back into that provider. Next to the input it
 * shows either a send button or a money button; each money tap plays a coin animation and sound,
 * taps are batched into one request after two seconds, and a flip animation shows the resulting
 * balance. The f_2 from each request is kept in subscription or earlierSubscriptions, and
 * onDestroyView calls b() on all of them.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenmelix.shou.base.BaseListFragment;
import com.zenmelix.shou.base.SingleFragmentActivity;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.MessageAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cash;
import com.zenmelix.shou.api.model.Message;
import com.zenmelix.shou.api.model.MessageUser;
import com.zenmelix.shou.api.model.ShouCashConsume;
import com.zenmelix.shou.provider.NotificationProvider;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import e.f_2;

import io.vec.util.CursorQuery;
import io.vec.util.DateUtil;
import io.vec.util.DeviceUtil;
import io.vec.util.DimenUtils;
import io.vec.util.LinkMovementUtil;
import io.vec.util.PermissionUtil;
import io.vec.util.StringUtil;
import io.vec.util.TextUtil;
import io.vec.util.ToastUtil;
import io.vec.util.VolleySingleton;
import io.vec.util.anim.FlipAnimation;
import io.vec.util.widget.CashAnimation;
import io.vec.util.widget.EmojiView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;

import tv.shou.android.R;

/**
 * Screen for one conversation; the message list and input live in MessageListFragment, and this
 * class adds the mute menu and forwards results to the cash dialog.
 */
public class MessageDetailsActivity extends SingleFragmentActivity {

    /**
     * Created in onCreate and used only to read the signed-in account id for the mute sheet.
     */
    private UserAPI userAPI;

    /**
     * The title extra carries userName, while "user_id" and "conversation_id" are read back by the
     * fragment in onViewCreated and by the mute menu item. FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity context, such as a service or application context, launch this screen.
     */
    public static void start(Context context, String userId, String userName, String conversationId) {
        Intent intent = new Intent(context, MessageDetailsActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, userName);
        intent.putExtra("user_id", userId);
        intent.putExtra("conversation_id", conversationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userAPI = new UserAPI(getBaseContext());
    }

    @Override
    protected Fragment createFragment() {
        return new MessageListFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cash dialog is shown through the fragment's manager, which for this top-level
        // fragment is the activity's support manager, so this lookup finds it by the same tag. If
        // no dialog is showing, nothing is forwarded and only the default handling runs.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ShouCashFragmentTAG");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_mute, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean changed;
        if (item.getItemId() == R.id.action_mute) {
            // The sheet gets the other user's id from the launch intent and the signed-in user's
            // id; userAPI is already set because onCreate runs before any menu selection.
            BottomFragment muteDialog = BottomFragment.newInstance(getIntent().getStringExtra("user_id"), userAPI.getAccount().id);
            muteDialog.show(getSupportFragmentManager(), "bottomFragment");
            changed = true;
        } else {
            changed = super.onOptionsItemSelected(item);
        }

        return changed;
    }

    /**
     * Displays the conversation rows and owns the input bar: text entry, emoji panel, send button,
     * and the money button with its coin balance panel. It is also its own list click listener and
     * load listener.
     */
    public static class MessageListFragment extends BaseListFragment<Message>
        implements AdapterView.OnItemClickListener, BaseListFragment.LoadListener{

        private EditText messageInput;
        private ImageButton sendButton;
        private EmojiView emojiView;
        private View rootView;
        private ImageButton emojiButton;
        /**
         * True while the emoji panel is meant to be open. The input's touch listener, the toggle
         * button and onBackPressed all read it.
         */
        private boolean emojiShown = false;

        /**
         * Holds the f_2 returned for the latest request. Before a new request replaces it, the old
         * one is moved to earlierSubscriptions, so onDestroyView can still call b() on every one.
         */
        private f_2 subscription;
        private final List<f_2> earlierSubscriptions = new ArrayList<f_2>();

        private UserAPI userApi;
        private MessageAPI messageApi;
        private String userId;
        private String conversationId;

        /**
         * Values for Message.what on the handler below. FLIP_FOREGROUND_UI flips the money button
         * to the balance panel, and REWARD_CASH_UI sends the batched coins.
         */
        private static final int FLIP_FOREGROUND_UI = 3;
        private static final int REWARD_CASH_UI = 4;

        /**
         * The in-animation flips from the money button to the balance panel. Its end listener then
         * starts the out-animation, which flips back, so one tap cycle shows the panel and then
         * returns to the button.
         */
        private FlipAnimation cashPanelInAnimation;
        private FlipAnimation cashPanelOutAnimation;

        private View moneyButton;
        private FrameLayout rightPanel;
        private LinearLayout cashPanel;
        private RelativeLayout contentPanel;
        private TextView cashCountView;

        private Animation slideInAnimation;
        private Animation slideOutAnimation;
        private SoundPool soundPool;
        private Activity activity;
        private int coinSoundId;
        /**
         * Coins added by taps since the last send: 2 per tap, reset to 0 once REWARD_CASH_UI sends
         * them.
         */
        private int pendingCoins = 0;

        private ImageLoader imageLoader;
        /**
         * Width in pixels for live-item snapshots; it stays 0 until updatePanelWidth runs.
         */
        private int panelWidth;

        public MessageListFragment() {
            subscription = e.h.d_2.a();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The activity field is set in onAttach, which runs before onCreate, so it can be used
            // here. The pool allows up to 10 streams on the system stream, and the coin sound is
            // loaded once for all taps.
            soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
            coinSoundId = soundPool.load(activity, R.raw.coin_sound, 1);

            cashPanelInAnimation = new FlipAnimation();
            cashPanelOutAnimation = new FlipAnimation();
            cashPanelInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Flip back from the cash panel to the money button
                    if (moneyButton.getVisibility() != View.VISIBLE
                            && cashPanel.getVisibility() == View.VISIBLE) {
                        // Flips back only when the in-flip has left the money button hidden and
                        // the balance panel shown. In any other state the button is left as it is.
                        cashPanelOutAnimation.setFlipViews(cashPanel, moneyButton);
                        rightPanel.startAnimation(cashPanelOutAnimation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            imageLoader = VolleySingleton.getInstance(getActivity().getApplicationContext()).getImageLoader();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Kept for use in onCreate, the view setup and the network callbacks, which all need a
            // Context.
            this.activity = activity;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            view.setBackgroundColor(Color.WHITE);
            userApi = new UserAPI(activity);
            messageApi = new MessageAPI(activity);
            // These extras come from MessageDetailsActivity.start. They pick the other user for
            // the API calls and the conversation for the local query.
            userId = activity.getIntent().getStringExtra("user_id");
            conversationId = activity.getIntent().getStringExtra("conversation_id");

            // rootView was set in onCreateView, which runs before onViewCreated, so every lookup
            // below finds the inflated layout.
            emojiView = (EmojiView) rootView.findViewById(R.id.emoji_view);
            emojiView.setEventListener(emojiListener);

            emojiButton = (ImageButton) rootView.findViewById(R.id.emoji_ime);
            emojiButton.setOnClickListener(emojiToggleListener);

            messageInput = (EditText) rootView.findViewById(R.id.msg_text);

            cashCountView = (TextView) rootView.findViewById(R.id.num_cash);
            cashPanel = (LinearLayout) rootView.findViewById(R.id.num_cash_panel);
            moneyButton = rootView.findViewById(R.id.money_btn);
            rightPanel = (FrameLayout) rootView.findViewById(R.id.msg_right_panel);

            contentPanel = (RelativeLayout) rootView.findViewById(R.id.content_panel_container);

            setEmptyImage(R.drawable.ic_no_notification);
            setEmptyText(R.string.activity_no_message);
            setLoadListener(this);
            mListView.setOnItemClickListener(this);
            messageInput.requestFocus();
            // Only the IME send action is consumed and sends the message; other editor actions
            // fall through to the default handling.
            messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean consumed = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        sendMessage();
                        consumed = true;
                    }

                    return consumed;
                }
            });

            messageInput.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    // While the emoji panel is open, touches on the input are consumed, so tapping
                    // it does not reach the EditText's own handling.
                    return emojiShown;
                }
            });

            sendButton = (ImageButton) rootView.findViewById(R.id.send_btn);
            // Auto-mirroring flips the send arrow in right-to-left layouts.
            DrawableCompat.setAutoMirrored(sendButton.getDrawable(), true);
            sendButton.setOnClickListener(sendListener);

            // Must run after the input, money button, balance panel and send button lookups above,
            // because the listeners and updateCashButtons use all four.
            setupListeners();

            // Initialize the animations
            slideInAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
            // Loaded once per view. The end listeners set the emoji view to VISIBLE after the
            // slide-in and to GONE after the slide-out.
            slideOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom);

            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    emojiView.setVisibility(View.VISIBLE);

                }
            });

            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    emojiView.setVisibility(View.GONE);

                }
            });

            String conversationSelection = "conversation_id=?";
            // String.valueOf on a missing extra gives the text "null" rather than a null argument,
            // which then matches no conversation rows.
            String[] conversationSelectionArgs = new String[]{String.valueOf(conversationId)};
            // Rows are ordered by created_at ascending, so the list runs oldest to newest. Each
            // row is turned into a Message by readMessages.
            CursorQuery loader = new CursorQuery(activity, NotificationProvider.CONTENT_URI, null, conversationSelection,
                    conversationSelectionArgs, "created_at asc", null, true) {
                @Override
                protected Object parseCursor(Cursor cursor) {
                    return readMessages(cursor);
                }

                // Builds one Message per cursor row and closes the cursor after the last one. A
                // null cursor gives an empty list.
                protected List<Message> readMessages(Cursor cursor) {
                    List<Message> messages = new ArrayList<Message>();
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            Message message = new Message(cursor);
                            messages.add(message);
                        }
                        cursor.close();
                    }

                    return messages;
                }
            };

            fetchList(e.a_2.a(loader));
            // Requests the conversation with the other user from the server. The previous value of
            // subscription is not kept in earlierSubscriptions here.
            subscription = e.a.a.a_2.a(this, messageApi.conversation(userId))
                    .a(new e.c.b_2() {
                        @Override
                        public void call(Object result) {
                            handleResult((List<Message>) result);
                        }

                        public void handleResult(List<Message> messages) {
                            // Fetched messages go into the same provider the cursor query reads;
                            // this callback does not touch the adapter directly.
                            NotificationProvider.insertMessages(activity, messages);
                        }
                    }, new e.c.b_2() {
                        @Override
                        public void call(Object error) {
                            handleError((Throwable) error);
                        }

                        public void handleError(Throwable error) {

                        }
                    });
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Recomputes the snapshot width after rotation. Rows bound before the change keep
            // their old size until getView binds them again.
            updatePanelWidth();
        }

        /**
         * Tablets get 384 dp, phones in landscape get 350 dp, and phones in portrait get the
         * screen width minus 46 dp. For example, a 1080 px wide screen at 3 px per dp gives 1080 -
         * 138 = 942 px.
         */
        private void updatePanelWidth() {
            if (PermissionUtil.isTablet(getActivity())) {
                this.panelWidth = DimenUtils.dpToPx(getActivity(), 384.0f);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.panelWidth = DimenUtils.dpToPx(getActivity(), 350.0f);
            } else {
                this.panelWidth = DeviceUtil.getScreenSize(getActivity()).x - DimenUtils.dpToPx(getActivity(), 46.0f);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is inflated without attaching it and kept in rootView for the view
            // lookups in onViewCreated.
            rootView = inflater.inflate(R.layout.fragment_direct_message_details, container, false);
            return rootView;
        }

        private void setupListeners() {
            messageInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // With an empty input, the send or money button is chosen again. Typing any text
                // hides the money button and balance panel, shows send, and stops every flip so
                // the panel cannot reappear mid-typing.
                @Override
                public void afterTextChanged(Editable editable) {
                    if (messageInput.getText().toString().length() == 0) {
                        updateCashButtons();
                    } else {
                        hideCashButtons();
                        // hideCashViews also hides send, so send is shown again right after. This
                        // only happens when send was hidden, which avoids redundant visibility
                        // changes while typing.
                        if (sendButton.getVisibility() == View.GONE) {
                            hideCashViews();
                            sendButton.setVisibility(View.VISIBLE);
                        }
                        if (cashPanelInAnimation.hasStarted()) {
                            cashPanelInAnimation.cancel();
                        }
                        if (cashPanelOutAnimation.hasStarted()) {
                            cashPanelOutAnimation.cancel();
                        }
                        // Only pending flips are dropped; a queued REWARD_CASH_UI stays, so coins
                        // already tapped are still sent.
                        handler.removeMessages(FLIP_FOREGROUND_UI);
                    }
                }
            });

            // The balance panel shares the listener, so tapping the panel also adds coins.
            moneyButton.setOnClickListener(rewardListener);
            cashPanel.setOnClickListener(rewardListener);

            // Sets the starting state for the empty input: money button if cash is enabled, send
            // button otherwise.
            updateCashButtons();
        }

        // Send button vs. money button:
        private void updateCashButtons() {
            // userApi is null until onViewCreated; all three views are hidden first so exactly one
            // of money or send ends up visible.
            if (userApi != null) {
                hideCashViews();
                if (userApi.isCashEnabled()) {
                    moneyButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Hides the money button and balance panel but leaves the send button as it is.
         */
        private void hideCashButtons() {
            if (moneyButton.getVisibility() == View.VISIBLE){
                moneyButton.setVisibility(View.GONE);
            }
            if (cashPanel.getVisibility() == View.VISIBLE) {
                cashPanel.setVisibility(View.GONE);
            }
        }

        public void hideCashViews(){
            if (sendButton.getVisibility() == View.VISIBLE) {
                this.sendButton.setVisibility(View.GONE);
            }
            if (moneyButton.getVisibility() == View.VISIBLE) {
                moneyButton.setVisibility(View.GONE);
            }
            if (cashPanel.getVisibility() == View.VISIBLE) {
                cashPanel.setVisibility(View.GONE);
            }
        }

        /**
         * Clears any queued flip and, if either flip has started, cancels it and puts back the
         * money button, so each tap starts from the button.
         */
        public void resetCashPanel(){
            handler.removeMessages(FLIP_FOREGROUND_UI);
            if (cashPanelInAnimation.hasStarted()) {
                cashPanelInAnimation.cancel();
                cashPanel.setVisibility(View.GONE);
                moneyButton.setVisibility(View.VISIBLE);
            }
            if (cashPanelOutAnimation.hasStarted()) {
                cashPanelOutAnimation.cancel();
                cashPanel.setVisibility(View.GONE);
                moneyButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Does nothing once the fragment is detached, since the animation, sound and handler work
         * need a live screen.
         */
        private void showCoinReward(){
            if (!isAdded()) {
                return;
            }

            CashAnimation animation = new CashAnimation(activity, contentPanel);
            animation.start();
            // Plays at 0.1 volume on both channels, priority 0, no loop, normal rate.
            soundPool.play(coinSoundId, 0.1f, 0.1f, 0, 0, 1.0f);
            // Queues the flip to the balance panel for two seconds later.
            scheduleCashPanel();

            // Coins are collected and sent together after a short delay
            handler.removeMessages(REWARD_CASH_UI);
            android.os.Message mCoinsMessage = android.os.Message.obtain();
            mCoinsMessage.what = REWARD_CASH_UI;
            // Example: the first tap sets 2 and queues a send in 2 s. A second tap 1 s later
            // removes that message, raises the total to 4 and queues again, so one request for 4
            // coins goes out 2 s after the last tap.
            pendingCoins += 2;
            handler.sendMessageDelayed(mCoinsMessage, 2000);
        }

        public void scheduleCashPanel() {
            if (!isAdded()) {
                return;
            }
            // Earlier flip messages are not removed here; on taps, resetCashPanel has already
            // cleared them.
            handler.sendEmptyMessageDelayed(FLIP_FOREGROUND_UI, 2000);
        }

        /**
         * Blanks the balance text so the count set by the next sendCoins result is the only value
         * shown. Then it resets the flip and adds one tap of coins.
         */
        OnClickListener rewardListener = new OnClickListener() {

            @Override
            public void onClick(View v){
                ShouApplication.trackEvent(activity, "User pay", "Reward", "Message ShouCash");
                resetCashPanel();
                cashCountView.setText("");
                showCoinReward();
            }
        };

        /**
         * Sends the batched total for the other user. On success, the balance view shows the
         * account's coins_amount formatted by StringUtil.formatCount.
         */
        public void sendCoins(int coins) {
            earlierSubscriptions.add(subscription);
            subscription = e.a.a.a_2.a(this, userApi.coins(userId, new Cash(coins)))
                    .a(new e.c.b_2() {
                        @Override
                        public void call(Object result) {
                            handleCoins((ShouCashConsume) result);
                        }

                        public void handleCoins(ShouCashConsume shouCashConsume) {
                            cashCountView.setText(StringUtil.formatCount(shouCashConsume.account.coins_amount));
                        }
                    }, new e.c.b_2() {
                        @Override
                        public void call(Object error) {
                            handleError((Throwable) error);
                        }

                        public void handleError(Throwable throwable) {
                            // HTTP 402 opens the cash purchase dialog. getResponse is null when no
                            // response arrived, and those errors, like all other statuses, go to
                            // BaseAPI.handlerError.
                            if (throwable instanceof RetrofitError && ((RetrofitError) throwable).getResponse() != null
                                    && ((RetrofitError) throwable).getResponse().getStatus() == 402) {
                                showShouCashDialog();
                            } else {
                                BaseAPI.handlerError(throwable, activity);
                            }
                        }
                    });
        }

        /**
         * Created with the fragment, on the thread that builds it. It runs the delayed flip and
         * coin-send steps queued by scheduleCashPanel and showCoinReward.
         */
        private final Handler handler = new Handler() {

            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what){
                    case FLIP_FOREGROUND_UI:
                        // The flip runs only while attached and only from the state where the
                        // money button shows and the panel is hidden; typing or a reset in between
                        // cancels it.
                        if (isAdded() && cashPanel.getVisibility() != View.VISIBLE
                                && moneyButton.getVisibility() == View.VISIBLE) {
                            cashPanelInAnimation.setFlipViews(moneyButton, cashPanel);
                            rightPanel.startAnimation(cashPanelInAnimation);
                        }
                        break;

                    case REWARD_CASH_UI:
                        // The total is sent before it is zeroed, so taps that arrive after this
                        // message start a new batch.
                        sendCoins(pendingCoins);
                        pendingCoins = 0;
                        break;
                }
            }
        };

        private void sendMessage() {
            // Text is trimmed, so input that is empty or only whitespace sends nothing and leaves
            // the input as it is.
            final String messageText = messageInput.getText().toString().trim();
            if (!TextUtils.isEmpty(messageText)){
                earlierSubscriptions.add(subscription);
                subscription = e.a.a.a_2.a(this, messageApi.create(userId, new Message(messageText)))
                        .a(new e.c.b_2() {
                            @Override
                            public void call(Object result) {
                                handleSent((Message) result);
                            }

                            public void handleSent(Message message) {
                                NotificationProvider.insertMessages(activity, Arrays.asList(message));
                            }
                        }, new e.c.b_2() {
                            @Override
                            public void call(Object error) {
                                handleError((Throwable) error);
                            }

                            public void handleError(Throwable error) {
                                // On failure the text is put back only if the input is still
                                // empty, so anything typed since then is not overwritten.
                                if (messageInput.getText().length() == 0) {
                                    messageInput.setText(messageText);
                                }
                                BaseAPI.handlerError(error, activity);
                            }
                        });
                // The input is cleared as soon as the request starts, not when it succeeds.
                messageInput.setText("");
            }
        }

        private void showShouCashDialog() {
            if (activity == null && !isAdded()) {
                return;
            }
            // Without Google Play services a long toast is shown instead of the purchase dialog.
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

            if (status != ConnectionResult.SUCCESS) {
                ToastUtil.show(getActivity(), 0, getString(R.string.toast_shou_cash_google_play_service_not_found), Toast.LENGTH_LONG);
            } else {
                // Skips showing the dialog when one with this tag already exists, so repeated 402
                // errors do not stack dialogs.
                if (getFragmentManager().findFragmentByTag("ShouCashFragmentTAG") == null) {
                    ShouCashDialogFragment.newInstance().show(getFragmentManager(), "ShouCashFragmentTAG");
                }
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Calls b() on the current f_2 and every earlier one, then empties the list and
            // releases the sound pool.
            if (subscription != null) {
                subscription.b();
            }
            for (f_2 earlier : earlierSubscriptions) {
                if (earlier != null) {
                    earlier.b();
                }
            }
            earlierSubscriptions.clear();
            soundPool.release();
        }

        private EmojiView.OnEmojiListener emojiListener = new EmojiView.OnEmojiListener() {

            @Override
            public void onBackspace() {
                // Sends a single DEL key-down to the input, which deletes like a hardware
                // backspace at the cursor.
                messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }

            @Override
            public void onEmojiSelected(String emoji) {
                // The emoji string is read as hex: "263A" becomes 0x263A, which is 9786, and gives
                // one char. Code points above 0xFFFF give a two-char surrogate pair.
                String unicode = String.valueOf(Character.toChars(Integer.decode("0x" + emoji)));
                // Replacing the text resets the cursor, so it is moved back to the end for the
                // next emoji.
                messageInput.setText(messageInput.getText().append(unicode).toString());
                messageInput.setSelection(messageInput.getText().length());
            }
        };

        private OnClickListener emojiToggleListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // When opening, the panel slides in before the keyboard is hidden; when closing,
                // the keyboard is requested before the panel slides out.
                if (!emojiShown) {
                    emojiShown = true;
                    toggleEmojiPanel(true);
                    toggleKeyboard(false);
                } else {
                    emojiShown = false;
                    toggleKeyboard(true);
                    toggleEmojiPanel(false);

                }
            }
        };

        @Override
        public boolean onBackPressed() {
            // Returns true when back only closed the emoji panel, so the screen stays open. The
            // keyboard is not shown again here.
            if (emojiShown) {
                emojiShown = false;
                emojiView.startAnimation(slideOutAnimation);
                emojiButton.setImageResource(R.drawable.ic_emoji_dark);
                return true;
            } else {
                return false;
            }
        }

        private OnClickListener sendListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage();
            }
        };

        public void toggleEmojiPanel(boolean shouldDisplay) {
            if (shouldDisplay) {
                emojiView.startAnimation(slideInAnimation);
                emojiButton.setImageResource(R.drawable.ic_ime_dark);
            } else {
                emojiView.startAnimation(slideOutAnimation);
                emojiButton.setImageResource(R.drawable.ic_emoji_dark);
            }
        }

        public void toggleKeyboard(boolean shouldDisplay) {
            // Showing targets the message input, and hiding uses its window token. Both calls pass
            // 0 as the flags.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (shouldDisplay) {
                imm.showSoftInput(messageInput, 0);
            } else {
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            }
        }

        @Override
        public void scrollToBottom() {
            // Selects the position equal to the item count, one past the last index, to move the
            // list to its end.
            mListView.setSelection(getCount());
        }

        /**
         * If the sender is the signed-in user, the other party is the recipient; otherwise it is
         * the sender.
         */
        public MessageUser getOtherUser(Message message) {
            MessageUser other;
            if (userApi.isMe(message.user.id)) {
                other = message.recipient;
            } else {
                other = message.user;
            }
            return other;
        }

        @Override
        public int getViewTypeCount() {
            // Must be one more than the largest type returned by getItemViewType, which is 4.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            final int TYPE_NOTIFICATION_LIVE_VERTICAL = 0;
            final int TYPE_NOTIFICATION_LIVE_HORIZONTAL = 4;

            final int TYPE_NOTIFICATION_OTHER = 3;
            final int TYPE_NOTIFICATION_MSG_ME  = 1;
            final int TYPE_NOTIFICATION_MSG_OTHER = 2;

            Message message = getItem(position);

            // Live and share-cast messages are checked first, so they use the live row whatever
            // the sender. Both orientations inflate the same layout, but separate types keep
            // recycled rows apart.
            if (message.isLive() || message.isShareCast()) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return TYPE_NOTIFICATION_LIVE_HORIZONTAL;
                } else {
                    return TYPE_NOTIFICATION_LIVE_VERTICAL;
                }
            } else if (message.isText() && message.user != null && userApi.isMe(message.user.id)) {
                return TYPE_NOTIFICATION_MSG_ME;
            } else if (message.isText() && message.user != null && !userApi.isMe(message.user.id)) {
                return TYPE_NOTIFICATION_MSG_OTHER;
            }

            return TYPE_NOTIFICATION_OTHER;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Message message = getItem(position);
            final MessageUser other = getOtherUser(message);

            // convertView is only reused within its own view type, so each case inflates its own
            // layout only when nothing can be recycled.
            switch(getItemViewType(position)) {
                case 0:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_notification_item_live, parent, false);
                    }

                    bindLiveItem(convertView, message);
                    break;
                case 1:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_direct_message_item_me, parent, false);
                    }

                    bindTextItem(convertView, message);
                    break;
                case 2:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_direct_message_item_other, parent, false);
                    }

                    // Rows from the other user also show their avatar; tapping it opens their
                    // profile with the message's display name.
                    ImageView imgAvatar2 = (ImageView) findAdapterViewById(convertView, R.id.icon);
                    bindTextItem(convertView, message);

                    Picasso.with(activity)
                            .load(message.user.avatar_url)
                            .placeholder(R.drawable.person_image_empty)
                            .into(imgAvatar2);

                    imgAvatar2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileActivity.startWithUserOrToken(getContext(), message.user.id, message.getDisplayName());
                        }
                    });

                    break;
                case 3:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_notification_item_other, parent, false);
                    }

                    // This is the only call, and it passes false, so the icon always goes on the
                    // message text here.
                    bindNotificationItem(false, convertView, message, other);
                    break;
                case 4:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_notification_item_live, parent, false);
                    }

                    bindLiveItem(convertView, message);
                    break;
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Message message = getItem(position);
            MessageUser other = getOtherUser(message);

            if (message.isLive() || message.isShareCast()) {
                // Live and share-cast rows open the sender's profile with the cast token and an
                // action string. Likes open the other user's profile with the cast, and follows
                // and tips open the profile alone.
                ProfileActivity.startWithAction(activity, message.user.id, message.cast.token, "com.ox7.shou.action.video.live");
            } else if (message.isLike()) {
                // Likes with an empty cast token do nothing on click.
                if (!StringUtil.isEmpty(message.cast.token)) {
                    ProfileActivity.startWithAction(activity, other.id, message.cast.token, null);
                }
            } else if (message.isFollow() || message.isTip()) {
                ProfileActivity.start(activity, other.id);
            }
        }

        private void bindNotificationItem(boolean isPublicFeed, View convertView, Message message, MessageUser other) {
            TextView txtMessage = (TextView) findAdapterViewById(convertView, R.id.message);
            TextView txtCreatedAd = (TextView) findAdapterViewById(convertView, R.id.createdat);

            // created_at is parsed to a date, then formatted for display.
            txtCreatedAd.setText(DateUtil.formatTime(DateUtil.parse(message.created_at).getTime()));

            if (isPublicFeed) {
                // For a public feed the icon goes in the third slot of the a call, with the
                // created-at view; otherwise it goes in the first slot, with the message view.
                TextViewCompat.a(txtCreatedAd, null, null, getNotificationIcon(message), null);
            } else {
                TextViewCompat.a(txtMessage, getNotificationIcon(message), null, null, null);
            }

            // Follow, tip and like messages sent by the signed-in user get first-person strings.
            // Everything else uses the message's own content text.
            if (message.isFollow() && userApi.isMe(message.user.id)) {
                txtMessage.setText(getString(R.string.notification_push_follow_description_me, message.getDisplayName(other)));
            } else if (message.isTip() && userApi.isMe(message.user.id)) {
                txtMessage.setText(getString(R.string.notification_push_cash_content_me, message.coins_amount));
            } else if (message.isLike() && userApi.isMe(message.user.id)) {
                txtMessage.setText(getString(R.string.notification_push_like_description_me, message.getDisplayName(other)));
            } else {
                txtMessage.setText(message.getContentText(activity));
            }
        }

        private void bindLiveItem(View convertView, final Message message) {
            ImageView imgAvatar = (ImageView) findAdapterViewById(convertView, R.id.icon);
            ImageView imgVideoAvatar = (ImageView) findAdapterViewById(convertView, R.id.avatar);
            NetworkImageView imgVideoSnapshot = (NetworkImageView) findAdapterViewById(convertView, R.id.video_thumbnail);

            TextView txtDisplayName = (TextView) findAdapterViewById(convertView, R.id.display_name);
            TextView txtTitle = (TextView) findAdapterViewById(convertView, R.id.title);
            TextView txtCreatedAt = (TextView) findAdapterViewById(convertView, R.id.createdat);

            // Falls back to the cast owner's username when the display name is empty.
            txtDisplayName.setText(TextUtils.isEmpty(message.cast.user.display_name) ? message.cast.user.username : message.cast.user.display_name);
            txtTitle.setText(message.cast.title);
            txtCreatedAt.setText(DateUtil.formatTime(DateUtil.parse(message.created_at).getTime()));

            LinearLayout.LayoutParams snapshotLayoutParams = (LinearLayout.LayoutParams) imgVideoSnapshot.getLayoutParams();
            if (!(snapshotLayoutParams == null)) {
                // The width is computed on first bind if no configuration change has set it yet.
                if (panelWidth == 0) {
                    updatePanelWidth();
                }
                snapshotLayoutParams.width = panelWidth;
                // The snapshot keeps a 16:10 ratio with integer division, e.g. a width of 942 px
                // gives a height of 9420 / 16 = 588 px.
                snapshotLayoutParams.height = panelWidth * 10 / 16;
            }

            Picasso.with(activity)
                    .load(message.user.avatar_url)
                    .placeholder(R.drawable.person_image_empty)
                    .into(imgAvatar);

            Picasso.with(activity)
                    .load(message.cast.user.avatar_url)
                    .placeholder(R.drawable.person_image_empty)
                    .into(imgVideoAvatar);

            imgVideoSnapshot.setDefaultImageResId(R.drawable.cast_placeholder_black);
            // Shows the black placeholder until the snapshot loads through the shared Volley image
            // loader.
            imgVideoSnapshot.setImageUrl(message.cast.snapshot_url, imageLoader);

            imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.start(getContext(), message.user.id);
                }
            });
        }

        /**
         * Picks an icon by message kind in this order: like, follow, tip, live or share-cast, then
         * message as the default.
         */
        private Drawable getNotificationIcon(Message message) {
            Drawable icon;
            if (message.isLike()) {
                icon = ContextCompat.getDrawable(activity, R.drawable.notification_like);
            } else if (message.isFollow()) {
                icon = ContextCompat.getDrawable(activity, R.drawable.notification_follow);
            } else if (message.isTip()) {
                icon = ContextCompat.getDrawable(activity, R.drawable.notification_tip);
            } else if (message.isLive() || message.isShareCast()) {
                icon = ContextCompat.getDrawable(activity, R.drawable.notification_broadcast);
            } else {
                icon = ContextCompat.getDrawable(activity, R.drawable.notification_msg);
            }
            // Bounds are set to the drawable's minimum size, so it has a size when it is drawn
            // next to the text.
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            return icon;
        }

        private void bindTextItem(View convertView, Message message) {
            TextView txtMessage = (TextView) findAdapterViewById(convertView, R.id.message);
            TextView txtCreatedAt = (TextView) findAdapterViewById(convertView, R.id.createdat);
            // The text is converted to a spannable and given a link movement method, so links in
            // the message can be tapped.
            txtMessage.setText(TextUtil.toSpannable(activity, message.text));
            txtMessage.setMovementMethod(LinkMovementUtil.getInstance(activity.getApplicationContext()));
            txtCreatedAt.setText(DateUtil.formatTime(DateUtil.parse(message.created_at).getTime()));
        }

    }
}
