/*
 * Chat panel for one user's channel, shown as a list fragment with a send bar, an emoji picker and
 * a right-hand panel that swaps between send, like, reward and coin-count views. Messages arrive
 * as MessageChangedEvent posts filtered by user id; outgoing text and join/leave go through
 * RealtimeService, and likes and rewards through CastAPI. A shared Handler runs three delayed
 * jobs: the money-button flip, batched reward charges and expiry of the send rate-limit history.
 * onCreateView must run before the panel helpers, since they use the views it looks up, and the
 * cast from the arguments or setupCast decides which right-panel view is visible.
 */
package com.zenmelix.shou.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenmelix.shou.BanListActivity;
import com.zenmelix.shou.BottomFragment;
import com.zenmelix.shou.ChatActivity;
import com.zenmelix.shou.ModeratorListActivity;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.ShouCashDialogFragment;
import com.zenmelix.shou.base.BaseListFragment2;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cash;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.ShouCashConsume;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.event.MessageChangedEvent;
import com.zenmelix.shou.service.RealtimeService;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import e.c.b_2;
import e.f_2;
import e.h.d_2;

import io.vec.util.DimenUtils;
import io.vec.util.StringUtil;
import io.vec.util.LinkMovementUtil;
import io.vec.util.TimeAgo;
import io.vec.util.TextUtil;
import io.vec.util.ToastUtil;
import io.vec.util.anim.FlipAnimation;
import io.vec.util.widget.CashAnimation;
import io.vec.util.widget.EmojiView;

import java.util.Stack;

import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.shou.android.R;

/**
 * Acts as its own list adapter over Msg items, with one row layout for plain messages and a
 * single-TextView layout for ban, unban and other notices.
 */
public class MsgListFragment extends BaseListFragment2<Msg> {
  /**
   * Argument keys written by newInstance; onCreate reads back the user and the cast.
   */
  private static final String EXTRA_USER = "user";
  private static final String EXTRA_ACTION = "action";
  private static final String EXTRA_CAST = "cast";

  private UserAPI mUserAPI;
  private CastAPI mCastAPI;
  private User mUser;
  private Context mContext;
  private View mRootView;
  private ListView mListView;

  //发送按钮
  private ImageButton mSendLikeBtn;
  private View mLikeProgress;
  private EditText mSendText;
  private ImageButton mSendBtn;
  /**
   * Handler code for the delayed flip from the money button to the coin-count panel.
   */
  public static final int MSG_SHOW = 3;
  private ImageButton mEmojiImeBtn;
  private boolean mEmojiShown = false;
  private EmojiView mEmojiView;
  private Animation mSlideInAnimation;
  private Animation mSlideOutAnimation;
  private Cast mCast;
  private FrameLayout mMsgRightPanel;
  private View mMoneyBtn;
  private FlipAnimation flipAnimation;
  private FlipAnimation flipOtherAnimation;
  private LinearLayout mNumCashPanel;
  private TextView mNumCash;
  private SoundPool soundPool;
  private int musicID;
  /**
   * Delay in ms before MSG_SHOW runs after a reward tap.
   */
  private static final int FLIP_SHOU_ANIMATION_DELAY_MILLIS = 2000;
  private TimeAgo mTimeAgo;
  private View mLoading;
  private View mWelcomeView;

  /**
   * Reassigned on each reward() call; onDestroyView calls b() on whichever value it holds last.
   */
  private f_2 mSubscription = d_2.a();
  /**
   * True while the list is scrolled to its last row, so new messages auto-scroll only when the
   * user is not reading older ones.
   */
  private boolean mSoomth = true;
  /**
   * View types returned by getItemViewType; TYPE_MAX_COUNT is their count, 2, for
   * getViewTypeCount.
   */
  private static final int TYPE_MSG = 0;
  private static final int TYPE_OTHER = 1;
  private static final int TYPE_MAX_COUNT = TYPE_OTHER + 1;

  /**
   * The user is the channel owner whose messages are shown; the cast drives the like and reward
   * buttons and may be null until setupCast supplies it.
   */
  public static MsgListFragment newInstance(User user, String action, Cast cast) {
    MsgListFragment fragment = new MsgListFragment();
    Bundle args = new Bundle();
    args.putParcelable(EXTRA_USER, user);
    args.putString(EXTRA_ACTION, action);
    args.putParcelable(EXTRA_CAST, cast);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The activity is kept as context for the APIs, inflation, Picasso and TimeAgo, so onCreate
    // assumes the fragment is already attached.
    mContext = getActivity();
    mUserAPI = new UserAPI(mContext);
    mCastAPI = new CastAPI(mContext);
    mUser = getArguments().getParcelable(EXTRA_USER);
    mCast = getArguments().getParcelable(EXTRA_CAST);

    if (getActivity() instanceof ChatActivity) {
      setHasOptionsMenu(true);
    }

    mTimeAgo = new TimeAgo(mContext);
    // Up to 10 streams. The coin sound is played at 0.1 volume on each reward tap and released in
    // onDestroy.
    soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
    musicID = soundPool.load(getActivity(), R.raw.coin_sound, 1);
    flipAnimation = new FlipAnimation();
    flipOtherAnimation = new FlipAnimation();
    // When the flip to the coin panel ends with that panel showing, a second flip starts back to
    // the money button, so the coin count shows only briefly.
    flipAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        if (mMoneyBtn.getVisibility() != View.VISIBLE && mNumCashPanel.getVisibility() == View.VISIBLE) {
          flipOtherAnimation.setViews(mNumCashPanel, mMoneyBtn);
          mMsgRightPanel.startAnimation(flipOtherAnimation);
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  /**
   * Ban and moderator lists open for the channel owner's id, not the viewer's.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_banlist:
        BanListActivity.start(mContext, mUser.id);
        return true;

      case R.id.menu_moderatorlist:
        ModeratorListActivity.start(mContext, mUser.id);
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The chat menu, and with it the ban and moderator entries, is only inflated inside
    // ChatActivity, matching the setHasOptionsMenu call in onCreate.
    if (getActivity() instanceof ChatActivity) {
      inflater.inflate(R.menu.chat, menu);
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.fragment_msg, container, false);

    mListView = (ListView) mRootView.findViewById(android.R.id.list);
    mLikeProgress = mRootView.findViewById(R.id.like_progress);
    mEmojiView = (EmojiView) mRootView.findViewById(R.id.emoji_view);
    mEmojiView.setEventListener(mEventListener);
    mEmojiImeBtn = (ImageButton) mRootView.findViewById(R.id.emoji_ime);
    mEmojiImeBtn.setOnClickListener(mEmojiClickListener);
    mSendText = (EditText) mRootView.findViewById(R.id.msg_text);
    // Focus is requested at inflation so the text field is ready for typing as soon as the panel
    // shows.
    mSendText.requestFocus();
    mLoading = mRootView.findViewById(R.id.loading);
    mSendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
          sendMessage();

          return true;
        }
        return false;
      }
    });
    // Returning true consumes the touch, so while the emoji panel is open, tapping the field does
    // not bring up the keyboard over it.
    mSendText.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return mEmojiShown;
      }
    });
    mSendBtn = (ImageButton) mRootView.findViewById(R.id.send_btn);
    android.support.v4.c.a.a_2.a(mSendBtn.getDrawable(), true);
    mSendBtn.setOnClickListener(mSendClickListener);
    mSendLikeBtn = (ImageButton) mRootView.findViewById(R.id.send_like_btn);
    android.support.v4.c.a.a_2.a(mSendLikeBtn.getDrawable(), true);
    mSendLikeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isAdded()) {
          likeVideo();
        }
      }
    });
    mNumCash = (TextView) mRootView.findViewById(R.id.num_cash);
    mNumCashPanel = (LinearLayout) mRootView.findViewById(R.id.num_cash_panel);
    mMoneyBtn = mRootView.findViewById(R.id.money_btn);
    mMsgRightPanel = (FrameLayout) mRootView.findViewById(R.id.msg_right_panel);
    // Outside ChatActivity the right panel switches between like, reward and send views as text is
    // typed; in ChatActivity the send button is simply shown.
    if (!(getActivity() instanceof ChatActivity)) {
      initSendTextAndButton();
    } else {
      mSendBtn.setVisibility(View.VISIBLE);
    }

    mSlideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
    mSlideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
    // The emoji view's visibility is set only when the slide ends, so it stays in its old state
    // while the animation plays.
    mSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        mEmojiView.setVisibility(View.VISIBLE);
      }
    });

    mSlideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        mEmojiView.setVisibility(View.GONE);
      }
    });

    // mSoomth is recomputed only when the scroll state changes, comparing the last visible
    // position with getCount() - 1; the count here includes the header view.
    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view.getLastVisiblePosition() == view.getCount() - 1) {
          mSoomth = true;
        } else {
          mSoomth = false;
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                           int totalItemCount) {
      }
    });

    return mRootView;
  }

  /**
   * Wires the text watcher and reward clicks, then sets the first right-panel state from the
   * current cast.
   */
  private void initSendTextAndButton() {
    mSendText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Empty text restores the like or reward view; any typed text switches to the send button
        // and stops every pending or running flip so it cannot bring the money button back
        // mid-typing.
        if (mSendText.getText().toString().length() == 0) {
            changeFrameLayoutChildViewVisible();
        } else {
            hideView();

            if (mSendBtn.getVisibility() == View.GONE) {
              hideFramLayoutViews();
              mSendBtn.setVisibility(View.VISIBLE);
            }

            if (flipAnimation.hasStarted()) {
              flipAnimation.cancel();
            }

            if (flipOtherAnimation.hasStarted()) {
              flipOtherAnimation.cancel();
            }

            mHandler.removeMessages(MSG_SHOW);
        }
      }
    });

    mMoneyBtn.setOnClickListener(mRewardOnclikListener);
    mNumCashPanel.setOnClickListener(mRewardOnclikListener);
    changeFrameLayoutChildViewVisible();
  }

  /**
   * Hides only the two reward views, leaving the send and like buttons as they are.
   */
  private void hideView() {
    if (mMoneyBtn.getVisibility() == View.VISIBLE) {
      mMoneyBtn.setVisibility(View.GONE);
    }

    if (mNumCashPanel.getVisibility() == View.VISIBLE) {
      mNumCashPanel.setVisibility(View.GONE);
    }
  }

  /**
   * Each tap resets the flip state, blanks the old coin count and queues a charge through
   * expense().
   */
  View.OnClickListener mRewardOnclikListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ShouApplication.trackEvent(getActivity(), "User pay", "Reward", "Chat ShouCash");
      clearHandleMsg();
      mNumCash.setText("");
      expense();
    }
  };

  /**
   * Charges expenseCount to the cast; on success the panel shows the account's remaining coins,
   * and a 402 response opens the purchase dialog instead of the generic error handler.
   */
  public void reward(int expenseCount) {
    mSubscription = e.a.a.a_2.a(this, mCastAPI.cash(mCast.id, new Cash(expenseCount)))
            .a(new b_2<ShouCashConsume>() {
              @Override
              public void call(final ShouCashConsume consume) {
                mNumCash.setText(StringUtil.formatNumber(consume.account.coins_amount));
              }
            }, new b_2<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                if (throwable instanceof RetrofitError && ((RetrofitError) throwable).getResponse() != null
                        && ((RetrofitError) throwable).getResponse().getStatus() == 402) {
                  initDialogView();
                } else {
                  BaseAPI.handlerError(throwable, getActivity());
                }
              }
            });
  }

  /**
   * Coins tapped since the last charge; EXPENSE sends the total and resets it to 0.
   */
  private int expenseNum = 0;
  public static final int EXPENSE = 4;
  public static final int MSG_REMOVE = 5;

  /**
   * Taps are batched: each adds 2 coins and restarts a 2000 ms EXPENSE timer, so three taps 500 ms
   * apart lead to one reward(6) about 2 s after the last tap. Each tap also plays the coin sound,
   * shows the CashAnimation and schedules the flip.
   */
  private void expense() {
    if (isAdded() || mCast != null) {
      new CashAnimation(getActivity(), ((ViewGroup) mRootView)).show();
      soundPool.play(musicID, (float) 0.1, (float) 0.1, 0, 0, 1f);
      showAnimationAndCash();
      mHandler.removeMessages(EXPENSE);
      Message message = Message.obtain();
      message.what = EXPENSE;
      expenseNum += 2;
      mHandler.sendMessageDelayed(message, 2000);
    }
  }

  private void initDialogView() {
    if (getActivity() != null || isAdded()) {
      int hasGPS = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
      // 0 means Google Play services are available
      if (hasGPS == 0) {
        // The tag lookup keeps repeated 402 responses from stacking a second purchase dialog.
        if (getFragmentManager().a("ShouCashFragmentTAG") == null) {
          ShouCashDialogFragment fragment = ShouCashDialogFragment.newInstance();
          fragment.show(getFragmentManager(), "ShouCashFragmentTAG");
        }
      } else {
        ToastUtil.show(getActivity(), 0,
                getString(R.string.toast_shou_cash_google_play_service_not_found), 1);
      }
    }
  }

  @SuppressLint("InflateParams")
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Joins the owner's realtime channel; onDestroyView leaves the same id, so each join has a
    // leave.
    RealtimeService.startJoin(getActivity(), mUser.id);
  }

  /**
   * Runs on the first message event only: while the list is GONE it swaps the loading view for the
   * list, adds the welcome header once, sets the adapter and reveals the bottom panel and
   * dividers. Later calls see a visible list and do nothing.
   */
  private void showMsg() {
    if (mListView.getVisibility() == View.GONE) {
      mLoading.setVisibility(View.GONE);

      if (mWelcomeView == null) {
        mWelcomeView = LayoutInflater.from(mContext).inflate(R.layout.fragment_msg_item_head, null);
        // The header is added before setAdapter, the order ListView expects on older platform
        // versions.
        mListView.addHeaderView(mWelcomeView);
      }
      mListView.setAdapter(this);
      mListView.setVisibility(View.VISIBLE);
      mRootView.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
      mRootView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
      mRootView.findViewById(R.id.divider_top).setVisibility(View.VISIBLE);
    }
  }

  @Subscribe
  public void onMsgChanged(final MessageChangedEvent event) {
    // The event bus delivers events for every channel, so anything not for this owner is dropped.
    if (!TextUtils.equals(event.userId, mUser.id)) {
      return;
    }

    // only event types 0 and 1 update the list
    if (event.type != 0 &&
            event.type != 1) {
      return;
    }

    showMsg();

    // A single msg is appended; otherwise a msgs array replaces the whole list, as a history load
    // would. If both are null, only the list is shown and refreshed.
    if (event.msg != null) {
      addAll(new Msg[]{event.msg});
    } else if (event.msgs != null) {
      clear();
      addAll(event.msgs);
    }
    notifyDataSetChanged();

    if (mSoomth) {
      // getCount() here is the adapter count, which with the header is the last list position.
      mListView.smoothScrollToPosition(getCount());
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    RealtimeService.startLeave(getActivity(), mUser.id);

    // Runs after the leave request so both realtime and the reward call are shut down with the
    // view.
    mSubscription.b();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Paired with the SoundPool made in onCreate; play after this would not sound.
    soundPool.release();
  }

  ///////////////////////////////////////////////////
  // 发送评论和emoji表情
  ///////////////////////////////////////////////////

  private class MsgInfo {
    public long time;
    public String text;

    public MsgInfo(String tag) {
      text = tag;
      time = System.currentTimeMillis();
    }
  }

  /**
   * History of accepted sends from the last minute, oldest at index 0. Each push schedules one
   * MSG_REMOVE 60 s later that removes index 0, so the size counts sends in the last 60 s.
   */
  private Stack<MsgInfo> mMsgStck = new Stack<>();

  private View.OnClickListener mSendClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      sendMessage();
    }
  };

  private EmojiView.OnEmojiListener mEventListener = new EmojiView.OnEmojiListener() {
    @Override
    public void onBackspace() {
      mSendText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public void onEmojiSelected(String pEmojiUnifiedCode) {
      // The emoji code is parsed as hex into a code point, for example 1F600 becomes 0x1F600, and
      // toChars yields the UTF-16 chars for it, two for code points above 0xFFFF.
      String outPut = String.valueOf(Character.toChars(Integer.decode("0x" + pEmojiUnifiedCode).intValue()));
      // The text is appended and then the cursor moved to the end, since setText leaves it at the
      // start.
      mSendText.setText(mSendText.getText().append(outPut).toString());
      mSendText.setSelection(mSendText.getText().length());
    }
  };

  private View.OnClickListener mEmojiClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The flag is flipped before the views change so the text field's touch listener sees the
      // new state at once.
      if (!mEmojiShown) {
        mEmojiShown = true;
        showEmojiView(true);
        showKeyboard(false);
      } else {
        mEmojiShown = false;
        showKeyboard(true);
        showEmojiView(false);
      }
    }
  };

  private final Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // Flips only if the money button is showing and the coin panel is not, so a second pending
        // MSG_SHOW cannot restart a flip already done.
        case MSG_SHOW:
          if (isAdded()) {
            if (mNumCashPanel.getVisibility() == View.VISIBLE) {
              return;
            }

            if (mMoneyBtn.getVisibility() == View.VISIBLE) {
              flipAnimation.setViews(mMoneyBtn, mNumCashPanel);
              mMsgRightPanel.startAnimation(flipAnimation);
            }
          }
          break;

        case EXPENSE:
          reward(expenseNum);
          expenseNum = 0;
          break;

        case MSG_REMOVE:
          // Guarded because sends made for the owner's own channel are not pushed but could leave
          // a queued removal.
          if (!mMsgStck.isEmpty()) {
            mMsgStck.remove(0);
          }
          break;
      }
    }
  };

  /**
   * Blank or whitespace-only input is ignored. Rate limits apply only when the viewer is not the
   * channel owner: 12 sends in the last minute, the same text as the last send, or less than 700
   * ms since it, are each refused with a dialog.
   */
  private void sendMessage() {
    String text = mSendText.getText().toString().trim();
    if (TextUtils.isEmpty(text)) {
      return;
    }

    if (!mUserAPI.isMe(mUser.id)) {
      if (!mMsgStck.isEmpty()) {
        if (mMsgStck.size() >= 12) {
          // 1分钟内消息达到12条
          MsgInfo info = mMsgStck.firstElement();
          // Wait time is 60 s minus the oldest send's age, at least 1: with the oldest sent 45 s
          // ago it shows 15; if its removal is late and 70 s have passed it shows 1.
          long cd = (System.currentTimeMillis() - info.time) / 1000;
          long time = Math.max(60L - cd, 1);
          String content = getString(R.string.msg_error_often, time);
          showDialog(content);
          return;
        }

        MsgInfo info = mMsgStck.lastElement();
        if (text.equals(info.text)) {
          // 2条消息相同
          String content = getString(R.string.msg_error_similar);
          showDialog(content);
          return;
        } else if (System.currentTimeMillis() - info.time < 700) {
          // 2条消息时间间隔极短
          String content = getString(R.string.msg_error_quickly);
          showDialog(content);
          return;
        }
      }

      // Only accepted messages enter the history, so a refused send does not count towards the
      // limit.
      mMsgStck.push(new MsgInfo(text));
      mHandler.sendEmptyMessageDelayed(MSG_REMOVE, 60 * 1000);
    }

    RealtimeService.startSend(getActivity(), mUser.id, text);
    // Forcing auto-scroll means the user's own message is scrolled into view when it comes back as
    // an event.
    mSoomth = true;

    mSendText.setText("");
    ShouApplication.trackEvent(getActivity(), "Content saving sharing", "Chat", "SEND");
  }

  /**
   * Used by sendMessage to report each refused send; the OK listener only dismisses the dialog.
   */
  private void showDialog(String content) {
    new android.support.v7.a.d_2.a_2(getContext())
            .b(content)
            .a(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
            .b()
            .show();
  }

  /**
   * Returns true when the back press was used to close the emoji panel, false to let the host
   * handle it.
   */
  @Override
  public boolean onBackPressed() {
    if (mEmojiShown) {
      mEmojiShown = false;
      mEmojiView.startAnimation(mSlideOutAnimation);
      mEmojiImeBtn.setImageResource(R.drawable.ic_emoji_dark);

      return true;
    } else {
      return false;
    }
  }

  /**
   * With the emoji button gone, a 16 dp left margin keeps the text field off the edge; showEmoji
   * sets it back to 0.
   */
  public void hideEmoji() {
    if (!isAdded() || mEmojiImeBtn == null || mSendBtn == null) {
      return;
    }

    mEmojiImeBtn.setVisibility(View.GONE);

    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSendText.getLayoutParams();
    params.setMargins(DimenUtils.dpToPx(
            getContext(), 16f), 0, 0, 0);
    mSendText.setLayoutParams(params);
  }

  public void showEmoji() {
    if (!isAdded() || mEmojiImeBtn == null || mSendBtn == null) {
      return;
    }

    mEmojiImeBtn.setVisibility(View.VISIBLE);

    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSendText.getLayoutParams();
    params.setMargins(0, 0, 0, 0);
    mSendText.setLayoutParams(params);
  }

  public void toBottom() {
    if (mListView != null) {
      mListView.setSelection(getCount());
    }
  }

  /**
   * Unlike showEmojiView, this hides at once without the slide, for callers that need the panel
   * gone immediately.
   */
  public void hideEmojiView() {
    if (mEmojiShown) {
      mEmojiShown = false;
      mEmojiView.setVisibility(View.GONE);
      mEmojiImeBtn.setImageResource(R.drawable.ic_emoji_dark);
    }
  }

  public boolean isEmojiShown() {
    return mEmojiShown;
  }

  /**
   * A height of 0 is ignored so the layout height is never set to zero.
   */
  public void setEmojiHeight(int height) {
    if (mEmojiView != null && height != 0) {
      ViewGroup.LayoutParams params = mEmojiView.getLayoutParams();
      params.height = height;
      mEmojiView.setLayoutParams(params);
    }
  }

  /**
   * Unlike showKeyboard(), this has no isAdded check and calls getActivity() directly, so it is
   * only used while attached.
   */
  public void showKeyboard(boolean show) {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
    if (show) {
      imm.showSoftInput(mSendText, 0);
    } else {
      imm.hideSoftInputFromWindow(mSendText.getWindowToken(), 0);
    }
  }

  public void showEmojiView(boolean show) {
    if (show) {
      mEmojiView.startAnimation(mSlideInAnimation);
      mEmojiImeBtn.setImageResource(R.drawable.ic_ime_dark);
    } else {
      mEmojiView.startAnimation(mSlideOutAnimation);
      mEmojiImeBtn.setImageResource(R.drawable.ic_emoji_dark);
    }
  }

  @Override
  public int getViewTypeCount() {
    return TYPE_MAX_COUNT;
  }

  @Override
  public int getItemViewType(int position) {
    // Rows of type "msg" or an empty type use the full message layout; "ban", "unban" and any
    // other type use the notice layout.
    Msg msg = getItem(position);
    int type = TYPE_OTHER;
    if ("msg".equals(msg.type) ||
            StringUtil.isEmpty(msg.type)) {
      type = TYPE_MSG;
    }

    return type;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int type = getItemViewType(position);
    Msg msg = getItem(position);
    switch (type) {
      case TYPE_MSG:
        // Listeners are set only when a row is inflated; the clicks read the Msg from the view
        // tag, which is reset on every bind, so recycled rows act on the current item.
        if (convertView == null) {
          convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_msg_item, parent,
                  false);

          convertView.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showSheet(v);
            }
          });
          convertView.findViewById(R.id.tv_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The tag is the item set when this row was last bound.
              Msg msg = (Msg) v.getTag();
              showAtText(msg);
            }
          });

          convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              hideKeyboard();
            }
          });
        }
        ImageView imageView = (ImageView) findAdapterViewById(convertView, R.id.avatar);
        TextView tvText = (TextView) findAdapterViewById(convertView, R.id.tv_text);
        TextView tvUser = (TextView) findAdapterViewById(convertView, R.id.tv_user);
        TextView time = (TextView) findAdapterViewById(convertView, R.id.tv_time);

        tvText.setText(TextUtil.format(mContext, msg.text));
        tvText.setMovementMethod(LinkMovementUtil.getInstance(mContext.getApplicationContext()));
        tvUser.setText(msg.user_name);

        // fit() sizes the image to the ImageView, and the placeholder shows while loading or when
        // the URL gives nothing.
        Picasso.with(mContext).load(msg.user_avatar_url).placeholder(R.drawable.person_image_empty).fit().into(imageView);

        // Messages without created_at hide the time view, so a recycled row does not keep an old
        // time.
        if (msg.created_at != null) {
          String timeStr = mTimeAgo.format(msg.created_at);
          time.setText(timeStr);
          time.setVisibility(View.VISIBLE);
        } else {
          time.setVisibility(View.GONE);
        }

        // 设置tag
        imageView.setTag(msg);
        tvUser.setTag(msg);
        break;

      case TYPE_OTHER:
        // The notice layout's root is cast to TextView below, so fragment_msg_item_head must stay
        // a bare TextView.
        if (convertView == null) {
          convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_msg_item_head, parent,
                  false);
        }

        String userName;
        // Ban and unban notices prefer the display name and use user_name when it is empty.
        if (StringUtil.isEmpty(msg.user_display_name)) {
          userName = msg.user_name;
        } else {
          userName = msg.user_display_name;
        }

        if ("ban".equals(msg.type)) {
          ((TextView) convertView).setText(mContext.getString(R.string.msg_ban_user_description, userName));
        } else if ("unban".equals(msg.type)) {
          ((TextView) convertView).setText(mContext.getString(R.string.msg_unban_user_description, userName));
        } else {
          ((TextView) convertView).setText(msg.text);
        }
        break;
    }
    return convertView;
  }

  public void showAtText(Msg msg) {
    if (msg != null) {
      String tag = "@" + msg.user_name + " ";
      // Skips adding the mention when the text already ends with it, so repeated taps on a name
      // add it only once.
      if (!mSendText.getText().toString().endsWith(tag)) {
        mSendText.getText().append(("@" + msg.user_name + " "));
      }
    }
  }

  private void showSheet(View view) {
    // The sheet gets the tapped message and the channel owner's id.
    BottomFragment fragment = BottomFragment.newInstance(((Msg) view.getTag()), mUser.id);
    hideKeyboard();
    fragment.show(getChildFragmentManager(), "bottomFragment");
  }

  /**
   * A null cast is ignored so the current panel state stays; a new cast redraws the right panel.
   */
  public void setupCast(Cast cast) {
    if (cast != null) {
      mCast = cast;
      changeFrameLayoutChildViewVisible();
    }
  }

  /**
   * Hides every right-panel view, then shows exactly one. With cash on: not yet liked shows the
   * like button; liked shows send for the owner and money for others. With cash off the like
   * button is shown, filled when liked. Nothing changes while the user API or cast is missing.
   */
  private void changeFrameLayoutChildViewVisible() {
    if (mUserAPI != null && mCast != null) {
      hideFramLayoutViews();
      if (mUserAPI.isCashEnabled()) {
        if (mCast.is_liked_by) {
          if (mUserAPI.isMe(mUser.id)) {
            mSendBtn.setVisibility(View.VISIBLE);
          } else {
            mMoneyBtn.setVisibility(View.VISIBLE);
          }
        } else {
          mSendLikeBtn.setImageResource(R.drawable.ic_love);
          mSendLikeBtn.setVisibility(View.VISIBLE);
        }
      } else {
        if (mCast.is_liked_by) {
          mSendLikeBtn.setImageResource(R.drawable.ic_love_focus);
          mSendLikeBtn.setVisibility(View.VISIBLE);
        } else {
          mSendLikeBtn.setImageResource(R.drawable.ic_love);
          mSendLikeBtn.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * The like button is made invisible and the spinner shown while the request runs; success
   * applies the returned cast and failure redraws from the old one, and both remove the spinner
   * through hideFramLayoutViews.
   */
  private void likeVideo() {
    if (mCast != null) {
      mSendLikeBtn.setVisibility(View.INVISIBLE);
      mLikeProgress.setVisibility(View.VISIBLE);
      if (mCast.is_liked_by) {
        // The current is_liked_by decides the direction, so each tap toggles the like.
        mCastAPI.unlike(mCast.token, new retrofit.Callback<Cast>() {
          @Override
          public void success(Cast cast, Response response) {
            // Callbacks can arrive after the fragment is detached, when its views and context are
            // not usable.
            if (isAdded()) {
              setupCast(cast);
            }
          }

          @Override
          public void failure(RetrofitError error) {
            if (isAdded()) {
              CastAPI.handlerError(error, mContext);
              changeFrameLayoutChildViewVisible();
            }
          }
        });
      } else {
        mCastAPI.like(mCast.token, new retrofit.Callback<Cast>() {
          @Override
          public void success(Cast cast, Response response) {
            if (isAdded()) {
              setupCast(cast);
            }
          }

          @Override
          public void failure(RetrofitError error) {
            if (isAdded()) {
              CastAPI.handlerError(error, mContext);
              changeFrameLayoutChildViewVisible();
            }
          }
        });
      }
    }
  }

  /**
   * Schedules the money-to-coins flip 2000 ms later.
   */
  public void showAnimationAndCash() {
    if (isAdded()) {
      mHandler.sendEmptyMessageDelayed(MSG_SHOW, FLIP_SHOU_ANIMATION_DELAY_MILLIS);
    }
  }

  /**
   * Drops the queued flip and cancels any running one, putting the money button back in place of
   * the coin panel.
   */
  public void clearHandleMsg() {
    mHandler.removeMessages(MSG_SHOW);
    if (flipAnimation.hasStarted()) {
      flipAnimation.cancel();
      mNumCashPanel.setVisibility(View.GONE);
      mMoneyBtn.setVisibility(View.VISIBLE);
    }
    if (flipOtherAnimation.hasStarted()) {
      flipOtherAnimation.cancel();
      mNumCashPanel.setVisibility(View.GONE);
      mMoneyBtn.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each check only avoids a needless visibility change; afterwards all five panel views are GONE.
   */
  public void hideFramLayoutViews() {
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

      if (mNumCashPanel.getVisibility() == View.VISIBLE) {
          mNumCashPanel.setVisibility(View.GONE);
      }
  }

  public void hideKeyboard() {
    if (isAdded() && mSendText != null) {
      mSendText.clearFocus();
      InputMethodManager imm = (InputMethodManager) getContext()
              .getSystemService(Context.INPUT_METHOD_SERVICE);
      // The keyboard is only hidden while the input method is active; focus is cleared anyway.
      if (imm.isActive()) {
        imm.hideSoftInputFromWindow(mSendText.getApplicationWindowToken(), 0);
      }
    }
  }

  /**
   * Requests focus first so showSoftInput targets the message field.
   */
  public void showKeyboard() {
    if (isAdded() && mSendText != null) {
      mSendText.requestFocus();
      InputMethodManager imm = (InputMethodManager) getContext()
              .getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm.isActive()) {
        imm.showSoftInput(mSendText, 0);
      }
    }
  }
}
