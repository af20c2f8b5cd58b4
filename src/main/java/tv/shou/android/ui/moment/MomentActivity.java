/*
 * Shows a vertically paged, full-screen feed of video moments, with one shared player that follows
 * the visible page. The activity's static starters pack a "type" and its data into the intent
 * extras, and createFragment passes those extras to MomentFragment. The fragment either uses the
 * moments it is given or fetches them (by user and token, or one moment by token) before starting
 * playback. Paging near the end calls loadMore, which pages by user or by a next-page header
 * depending on type. Likes, shares, deletion, reports and the comment dialog act on
 * moments.get(currentPosition), so that index has to stay inside the list.
 */
package tv.shou.android.ui.moment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import es.dmoral.toasty.Toasty;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import retrofit2.HttpException;
import retrofit2.Response;

import tv.shou.android.R;
import tv.shou.android.api.HomeAPI;
import tv.shou.android.api.MessageAPI;
import tv.shou.android.api.MomentAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Comment;
import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.Report;
import tv.shou.android.api.model.ShareCast;
import tv.shou.android.api.model.ShareMoment;
import tv.shou.android.api.model.User;
import tv.shou.android.base.EventBusFragment;
import tv.shou.android.base.SingleFragmentActivity;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.MomentEvent;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.home.widget.MsgView;
import tv.shou.android.ui.menu.BottomFragment;
import tv.shou.android.ui.menu.ShareBottomFragment;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.StatusBarUtils;
import tv.shou.android.util.TextBadges;
import tv.shou.android.util.player.VideoPlayer;
import tv.shou.android.widget.DoubleTapFrameLayout;
import tv.shou.android.widget.FullscreenDialog;
import tv.shou.android.widget.LikeButton;
import tv.shou.android.widget.blur.BlurPostProcessor;
import tv.shou.android.widget.layoutmanager.SafeLinearLayoutManager;

/**
 * Hosts MomentFragment in a single-fragment shell and sends share results picked in
 * ShareBottomFragment to the message API.
 */
public class MomentActivity extends SingleFragmentActivity implements ShareBottomFragment.ShareResultListener {
    /**
     * Created in onCreate. onShareResult depends on it, so share results can only be handled after
     * creation.
     */
    private MessageAPI messageApi;

    // Passes at most 20 moments around the selected one, with the index adjusted to that slice.
    public static void startWithMomentsAndIndex(Context context, ArrayList<Moment> moments, int index, String next) {
        Intent intent = new Intent(context, MomentActivity.class);
        Bundle bundle = new Bundle();
        // Lists of 20 or fewer pass through whole. With 30 moments (topIndex 29): index 5 keeps
        // 0..19 and stays at 5. Index 15 keeps 6..24, 19 items, and becomes 9. Index 29 keeps
        // 10..29 and becomes 19. Index 25 keeps 10..29 and becomes 25 − 10 = 15.
        if (moments.size() > 20) {
            int topIndex = moments.size() - 1;
            ArrayList<Moment> newMoments = new ArrayList<Moment>();
            int left = 0;
            int right = 19;
            int newIndex = 0;
            if (index < 10) {
                left = 0;
                right = 19;
                newIndex = index;
            } else if (topIndex > index + 9) {
                left = index - 9;
                right = index + 9;
                newIndex = 9;
            } else if (topIndex == index) {
                left = topIndex - 19;
                right = topIndex;
                newIndex = 19;
            } else {
                left = topIndex - 19;
                right = topIndex;
                newIndex = index - left;
            }
            for (int i = left; i <= right; ++i) {
                newMoments.add(moments.get(i));
            }
            bundle.putParcelableArrayList("moments", newMoments);
            bundle.putInt("index", newIndex);
        } else {
            bundle.putParcelableArrayList("moments", moments);
            bundle.putInt("index", index);
        }
        // next is the feed's paging cursor, later given to homeApi.getMoment. type picks the
        // startup branch in onCreateView and the paging call in loadMore.
        bundle.putString("next", next);
        bundle.putString("type", "moments");
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startWithUrl(Context context, String url) {
        Intent intent = new Intent(context, MomentActivity.class);
        Bundle bundle = new Bundle();
        // For the "url" type the token extra carries the url string itself, and onCreateView
        // fetches the single moment with it.
        bundle.putString("token", url);
        bundle.putString("type", "url");
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startFromNotification(Context context, String userId, String token) {
        Intent intent = new Intent(context, MomentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        bundle.putString("token", token);
        // The "notifacation" spelling must match the TextUtils.equals checks in onCreateView and
        // loadMore exactly. Any other spelling falls into the default "moments" branch.
        bundle.putString("type", "notifacation");
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startFromNotificationNewTask(Context context, String userId, String token) {
        Intent intent = new Intent(context, MomentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        bundle.putString("token", token);
        bundle.putString("type", "notifacation");
        intent.putExtras(bundle);
        // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity, such as a service or
        // receiver, start this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startFromProfile(Context context, User user, String webId, ArrayList<Moment> moments, int index) {
        Intent intent = new Intent(context, MomentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", user);
        // The web id travels in the token extra. Paging in loadMore instead uses user.id and the
        // id of the last moment in the list.
        bundle.putString("token", webId);
        bundle.putString("type", "profile");
        bundle.putParcelableArrayList("moments", moments);
        bundle.putInt("index", index);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onShareResult(Object result) {
        // Only ShareMoment and ShareCast send a request, and any other result object is ignored.
        // bindToLifecycle ends each stream with the activity, so the success toast only appears
        // while the activity is alive.
        if (result instanceof ShareMoment) {
            ShareMoment share = (ShareMoment) result;
            messageApi.shareMoment(share)
                    .compose(bindToLifecycle())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            Toasty.info(MomentActivity.this,
                                    getString(R.string.activity_share_broadcast_share_success)).show();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ErrorHandler.handle(throwable);
                        }
                    });
        } else if (result instanceof ShareCast) {
            ShareCast shareCast = (ShareCast) result;
            messageApi.shareCast(shareCast)
                    .compose(bindToLifecycle())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            Toasty.info(MomentActivity.this,
                                    getString(R.string.activity_share_broadcast_share_success)).show();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ErrorHandler.handle(throwable);
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate builds the content and fragment. The layout
        // extends under a transparent status bar, and the screen stays on while this activity is
        // shown.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
        super.onCreate(savedInstanceState);
        messageApi = new MessageAPI();
    }

    @Override
    protected Fragment createFragment() {
        // Turned off so the fragment's views draw under the status bar instead of being inset
        // below it, matching the fullscreen layout flags from onCreate.
        findViewById(R.id.root_container).setFitsSystemWindows(false);
        return MomentFragment.newInstance(getIntent().getExtras());
    }

    /**
     * Owns the moment list, the current page index and one VideoPlayer. Page changes update
     * currentPosition and call playCurrent. Player callbacks toggle the current page's spinner and
     * snapshot. The menu, report sheet, share sheet and comment dialog all act on the moment at
     * currentPosition.
     */
    public static class MomentFragment extends EventBusFragment implements RecyclerViewPager.OnPageChangedListener,
            VideoPlayer.PlaybackListener, MsgView.OnLoadMoreListener, MsgView.OnSendListener,
            CommentAdapter.AvatarClickListener, CommentAdapter.LikeListener,
            FullscreenDialog.DialogListener {
        static final String TAG = MomentFragment.class.getSimpleName();

        @BindView(R.id.loading)
        View mLoading;

        @BindView(R.id.menu)
        View mMenuView;

        @BindView(R.id.viewPager)
        RecyclerViewPager mViewPager;

        /**
         * Null until the arguments or a network response supply it. The adapter reports zero items
         * while it is null, and playCurrent returns early.
         */
        private List<Moment> moments;
        private MomentAdapter adapter;
        private int topPadding;
        private int bottomPadding;
        private int screenHeight;
        private int screenWidth;
        /**
         * Adapter index of the visible page. OnPageChanged sets it and deletion clamps it. Every
         * action on the current moment reads it.
         */
        private int currentPosition = 0;
        private VideoPlayer player;
        /**
         * Set while a batch is being fetched, so that overlapping prefetch triggers start only one
         * request.
         */
        private boolean loadingMore;
        /**
         * Cleared when a batch comes back with fewer than 20 items, or for the feed without a next
         * cursor. loadMore does nothing once it is false.
         */
        private boolean hasMore = true;
        private String nextPage;
        private HomeAPI homeApi;
        private MomentAPI momentApi;
        private UserAPI userApi;

        private Handler handler;
        private int initialIndex;
        private String userId;
        private String type;
        /**
         * Set only for the profile type. When present, every page shows this user instead of each
         * moment's own author.
         */
        private User user;
        private String token;

        private float screenRatio;
        /**
         * Read from the "keyboard" preferences and defaults to 300dp. It sizes the comment dialog
         * so the list stays above the soft keyboard.
         */
        private int keyboardHeight;
        private MsgView msgView;
        private CommentAdapter commentAdapter;
        private FullscreenDialog commentDialog;
        private boolean keyboardShown;
        private boolean loadingComments;
        private BottomSheet menuSheet;
        private BottomSheet reportSheet;
        private ArrayList<User> friends;

        public static MomentFragment newInstance(Bundle bundle) {
            MomentFragment fragment = new MomentFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            homeApi = new HomeAPI();
            momentApi = new MomentAPI();
            userApi = new UserAPI();
            handler = new Handler();
            // screenRatio is height over width, for example 1920 / 1080 ≈ 1.78. bindViewHolder
            // compares each video's ratio with it to choose a layout.
            screenWidth = DisplayUtils.displayMetrics.widthPixels;
            screenHeight = DisplayUtils.displayMetrics.heightPixels;
            screenRatio = screenHeight * 1.0f / screenWidth;
            // topPadding is the header height plus the status bar height. bottomPadding is the
            // bottom panel's height plus its margin. Both pad letterboxed videos so they sit
            // between the overlays.
            topPadding = (int) getResources().getDimension(R.dimen.home_top_height)
                    + StatusBarUtils.getStatusBarHeight(getContext());
            keyboardHeight = getContext()
                    .getSharedPreferences("keyboard", Context.MODE_PRIVATE)
                    .getInt("keyboard", DisplayUtils.dpToPx(300.0f));
            bottomPadding = (int) (getResources().getDimension(R.dimen.bottom_panel_height)
                    + getResources().getDimension(R.dimen.bottom_panel_margin));
            // A single player serves every page. It is moved between TextureViews instead of being
            // created per page, and reports back through the PlaybackListener methods of this
            // fragment.
            player = new VideoPlayer();
            player.init(new Handler(), "moment");
            player.setListener(this);
            type = getArguments().getString("type");
        }

        /**
         * Returns null when the page at position has no laid-out holder, for example before layout
         * or after it scrolled out. Each caller of these three helpers checks for null or passes
         * it on.
         */
        private TextureView textureAt(int position) {
            final HomeViewHolder viewHolder = (HomeViewHolder) mViewPager.findViewHolderForAdapterPosition(position);
            return viewHolder == null ? null : viewHolder.textureView;
        }

        private SimpleDraweeView snapshotAt(int position) {
            final HomeViewHolder viewHolder = (HomeViewHolder) mViewPager.findViewHolderForAdapterPosition(position);
            return viewHolder == null ? null : viewHolder.snapshotIv;
        }

        private View progressAt(int position) {
            final HomeViewHolder viewHolder = (HomeViewHolder) mViewPager.findViewHolderForAdapterPosition(position);
            return viewHolder == null ? null : viewHolder.progress;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_moment, container, false);
            ButterKnife.bind(this, view);
            // Half-strength flings, limited to one page each, keep every swipe on the neighbouring
            // moment.
            mViewPager.setFlingFactor(0.5f);
            mViewPager.setSinglePageFling(true);
            // 1 = vertical orientation
            mViewPager.setLayoutManager(new SafeLinearLayoutManager(getContext(), 1, false));
            adapter = new MomentAdapter();
            mViewPager.setAdapter(adapter);
            commentAdapter = new CommentAdapter(getActivity());
            commentAdapter.setLikeListener(this);
            commentAdapter.setAvatarClickListener(this);
            // notifacation type: the list starts empty and is fetched by user id and token.
            // Playback starts only once the response fills moments, and the spinner covers the
            // wait.
            if (TextUtils.equals(type, "notifacation")) {
                token = getArguments().getString("token");
                userId = getArguments().getString("user_id");
                mLoading.setVisibility(View.VISIBLE);
                momentApi.loadMore(userId, token, true)
                        .compose(bindToLifecycle())
                        .subscribe(new Consumer<List<Moment>>() {
                            @Override
                            public void accept(List<Moment> moments) throws Exception {
                                MomentFragment.this.moments = moments;
                                adapter.notifyDataSetChanged();
                                playCurrent();
                                resumePlayer();
                                mLoading.setVisibility(View.GONE);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                mLoading.setVisibility(View.GONE);
                                ErrorHandler.handle(throwable);
                            }
                        });
            } else if (TextUtils.equals(type, "profile")) {
                token = getArguments().getString("token");
                user = getArguments().getParcelable("user");
                userId = user.id;
                moments = getArguments().getParcelableArrayList("moments");
                initialIndex = getArguments().getInt("index");
                // Opening on the last moment fetches more right away, because no page change will
                // happen to trigger the prefetch.
                if (initialIndex == moments.size() - 1) {
                    loadMore();
                }
                // Only requests the scroll. The holder may not be laid out yet, so textureAt can
                // return null, and the surface listener attaches the view once its surface exists.
                mViewPager.scrollToPosition(initialIndex);
                playCurrent();
                resumePlayer();
            } else if (TextUtils.equals(type, "url")) {
                mLoading.setVisibility(View.VISIBLE);
                token = getArguments().getString("token");
                momentApi.get(token)
                        .compose(bindToLifecycle())
                        .subscribe(new Consumer<Moment>() {
                            @Override
                            public void accept(Moment moment) throws Exception {
                                moments = new ArrayList<Moment>();
                                moments.add(moment);
                                adapter.notifyDataSetChanged();
                                mLoading.setVisibility(View.GONE);
                                playCurrent();
                                resumePlayer();
                                // A single linked moment has nothing to page to, so later loadMore
                                // calls return immediately.
                                hasMore = false;
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                mLoading.setVisibility(View.GONE);
                                ErrorHandler.handle(throwable);
                            }
                        });
            } else {
                // Default "moments" type: the list, start index and next cursor come from
                // startWithMomentsAndIndex, which may have trimmed the list to a window around the
                // index.
                moments = getArguments().getParcelableArrayList("moments");
                initialIndex = getArguments().getInt("index");
                nextPage = getArguments().getString("next");
                if (initialIndex == moments.size() - 1) {
                    loadMore();
                }
                mViewPager.scrollToPosition(initialIndex);
                playCurrent();
                resumePlayer();
            }
            mViewPager.addOnPageChangedListener(this);
            // Loads the friends offered in the share sheet. On failure, or when the response has
            // no body, friends stays null and the share sheet receives null.
            userApi.friends(null)
                    .subscribe(new Consumer<Response<List<User>>>() {
                        @Override
                        public void accept(Response<List<User>> response) throws Exception {
                            List<User> results = response.body();
                            if (results != null) {
                                friends = new ArrayList<User>(results);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ErrorHandler.handle(throwable);
                        }
                    });
            return view;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Above API level M, where multi-window can keep a paused activity visible, playback
            // follows start and stop. At M and below it follows resume and pause in the two
            // methods that follow.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                resumePlayer();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                resumePlayer();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                pausePlayer();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                pausePlayer();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Releases the player and dismisses the comment dialog so that neither outlives the
            // fragment.
            if (player != null) {
                player.release();
            }
            if (commentDialog != null) {
                commentDialog.dismiss();
                commentDialog = null;
            }
        }

        /**
         * Starts only a stopped player, then seeks to the position saved by the last pausePlayer.
         * playbackPosition starts at 0, so a first start plays from the beginning.
         */
        public void resumePlayer() {
            if (player != null && !player.isPlaying()) {
                player.start();
                player.seekTo(playbackPosition);
            }
        }

        /**
         * Last position saved by pausePlayer and read back by resumePlayer.
         */
        long playbackPosition;

        /**
         * Acts only while playing, so a repeated pause keeps the position saved by the first one.
         */
        public void pausePlayer() {
            if (player != null && player.isPlaying()) {
                player.pause();
                playbackPosition = player.getCurrentPosition();
            }
        }

        @Override
        public void OnPageChanged(int oldPosition, int newPosition) {
            currentPosition = newPosition;
            playCurrent();
            // Prefetch starts within four pages of the end. With 20 moments, reaching index 16
            // calls loadMore. loadMore itself skips the call if a fetch is running or paging has
            // ended.
            if (moments != null && newPosition >= moments.size() - 4) {
                loadMore();
            }
            // Hides any spinner left on the page being left, since the player's state callbacks
            // only update the current page.
            setLoadingVisibleAt(false, oldPosition);
        }

        @Override
        public void onVideoSizeChanged(int yPosition, int yPositionOffset, int xPosition, float xPositionOffset) {

        }

        /**
         * Holds one page's views. ButterKnife.bind in the constructor fills the fields through the
         * matching _ViewBinding class, which throws if the item layout lacks any of these ids.
         */
        class HomeViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.user_name)
            TextView userNameTv;
            @BindView(R.id.snapshot)
            SimpleDraweeView snapshotIv;
            @BindView(R.id.avatar)
            SimpleDraweeView avatarIv;
            @BindView(R.id.item_layout)
            DoubleTapFrameLayout itemLayout;
            @BindView(R.id.texture)
            TextureView textureView;
            @BindView(R.id.share)
            View share;
            @BindView(R.id.message)
            View message;
            @BindView(R.id.shareTv)
            TextView shareTv;
            @BindView(R.id.messageTv)
            TextView messageTv;
            @BindView(R.id.playerLayout)
            View playerLayout;
            @BindView(R.id.bg)
            SimpleDraweeView bgIv;
            @BindView(R.id.likeTv)
            TextView likeTv;
            @BindView(R.id.likeBn)
            LikeButton likeButton;
            @BindView(R.id.bottom_panel)
            View bottomPanel;
            @BindView(R.id.live)
            View live;
            @BindView(R.id.progress)
            View progress;

            public HomeViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }

        /**
         * Builds one full-screen page per moment. It also listens for the current page's
         * TextureView surface, so the shared player is attached once that surface exists.
         */
        private class MomentAdapter extends RecyclerView.Adapter implements TextureView.SurfaceTextureListener {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                bindViewHolder((HomeViewHolder) viewHolder, position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHomeViewHolder(parent, viewType);
            }

            public HomeViewHolder createHomeViewHolder(ViewGroup parent, int viewType) {
                HomeViewHolder viewHolder = new HomeViewHolder(
                        LayoutInflater.from(getContext()).inflate(R.layout.item_moment, parent, false));
                return viewHolder;
            }

            public void bindViewHolder(final HomeViewHolder holder, int position) {
                // displayUser is the profile user if set, otherwise the moment's author. The
                // avatar, name, badge, live button and share text all use it.
                final Moment moment = moments.get(position);
                final User displayUser;
                if (user != null) {
                    displayUser = user;
                } else {
                    displayUser = moment.user;
                }
                int moment_width = moment.video_width;
                int moment_height = moment.video_height;
                // ratio is height over width, and videoHeight is the height after scaling to the
                // screen width. For example, 1280×720 on a 1080-wide screen gives ratio 0.5625 and
                // videoHeight 607.5.
                float ratio = 1.0f * moment_height / moment_width;
                float videoHeight = ratio * screenWidth;

                holder.snapshotIv.setImageURI(moment.snapshot.medium_url);
                holder.avatarIv.setImageURI(displayUser.avatar.medium_url);
                // Only the current page registers for its surface, so only it hands its
                // TextureView to the player through onSurfaceTextureAvailable.
                if (position == currentPosition) {
                    holder.textureView.setSurfaceTextureListener(this);
                }

                // Four layout cases, checked in order, shown on a 1080×1920 screen (screenRatio
                // ≈1.78). A 1080×1080 video is square and sits at the top inside the paddings. A
                // 720×1280 video (ratio 1.78, within 0.1) fills the screen. A 1280×720 video
                // (videoHeight 607) spans the width and is centred between the paddings. A
                // 1080×2400 video (ratio 2.22) ends in the last case.
                if (moment_width == moment_height) { // square
                    holder.playerLayout.setPadding(0, topPadding, 0, bottomPadding);
                    holder.snapshotIv.getLayoutParams().height = screenWidth;
                    holder.snapshotIv.getLayoutParams().width = screenWidth;
                    holder.textureView.getLayoutParams().height = screenWidth;
                    holder.textureView.getLayoutParams().width = screenWidth;
                    ((FrameLayout.LayoutParams) holder.snapshotIv.getLayoutParams()).gravity = Gravity.TOP;
                    ((FrameLayout.LayoutParams) holder.textureView.getLayoutParams()).gravity = Gravity.TOP;
                } else if (Math.abs(ratio - screenRatio) < 0.1f) {  // same aspect as the screen
                    holder.playerLayout.setPadding(0, 0, 0, 0);
                    holder.snapshotIv.getLayoutParams().height = screenHeight;
                    holder.snapshotIv.getLayoutParams().width = screenWidth;
                    holder.textureView.getLayoutParams().height = screenHeight;
                    holder.textureView.getLayoutParams().width = screenWidth;
                } else if (videoHeight <= screenWidth) { // wider than tall
                    holder.playerLayout.setPadding(0, topPadding, 0, bottomPadding);
                    holder.snapshotIv.getLayoutParams().height = (int) videoHeight;
                    holder.snapshotIv.getLayoutParams().width = screenWidth;
                    holder.textureView.getLayoutParams().height = (int) videoHeight;
                    holder.textureView.getLayoutParams().width = screenWidth;
                    ((FrameLayout.LayoutParams) holder.snapshotIv.getLayoutParams()).gravity = Gravity.CENTER;
                    ((FrameLayout.LayoutParams) holder.textureView.getLayoutParams()).gravity = Gravity.CENTER;
                } else { // taller than wide
                    holder.playerLayout.setPadding(0, 0, 0, 0);
                    // A video taller than the screen is scaled to the screen height, for example
                    // 1080×2400 gives height 1920 and width 1920 / 2.22 ≈ 864. Shorter portrait
                    // videos keep full width and their scaled height, and the two remaining
                    // branches set the same sizes.
                    if (videoHeight > screenHeight) {
                        holder.snapshotIv.getLayoutParams().height = screenHeight;
                        holder.snapshotIv.getLayoutParams().width = (int) (screenHeight / ratio);
                        holder.textureView.getLayoutParams().height = screenHeight;
                        holder.textureView.getLayoutParams().width = (int) (screenHeight / ratio);
                    } else if (videoHeight < screenHeight - topPadding) {
                        holder.snapshotIv.getLayoutParams().height = (int) videoHeight;
                        holder.snapshotIv.getLayoutParams().width = screenWidth;
                        holder.textureView.getLayoutParams().height = (int) videoHeight;
                        holder.textureView.getLayoutParams().width = screenWidth;
                    } else {
                        holder.snapshotIv.getLayoutParams().height = (int) videoHeight;
                        holder.snapshotIv.getLayoutParams().width = screenWidth;
                        holder.textureView.getLayoutParams().height = (int) videoHeight;
                        holder.textureView.getLayoutParams().width = screenWidth;
                    }
                    ((FrameLayout.LayoutParams) holder.snapshotIv.getLayoutParams()).gravity =
                            Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    ((FrameLayout.LayoutParams) holder.textureView.getLayoutParams()).gravity =
                            Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                }

                // Every listener below captures this position's moment and holder. Each bind
                // replaces the listeners, so a recycled holder acts on its newly bound moment.
                holder.message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCommentInput();
                    }
                });
                holder.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shared count rises locally, and the page is rebound to show it,
                        // before the share request runs.
                        moment.shares_count++;
                        MomentAdapter.this.notifyItemChanged(holder.getAdapterPosition());
                        momentApi.share(moment.id)
                                .compose(bindToLifecycle())
                                .subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(String o) throws Exception {
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {

                                    }
                                });
                        // Trims the friends field itself to its first 20 entries, so every later
                        // share sheet also gets at most 20.
                        if (friends != null) {
                            if (friends.size() > 20) {
                                ArrayList<User> newFriends = new ArrayList<User>();
                                for (int i = 0;i < 20; i++) {
                                    newFriends.add(friends.get(i));
                                }
                                friends = newFriends;
                            }
                        }
                        ShareBottomFragment shareBottom = ShareBottomFragment.newInstance(
                                getString(R.string.activity_video_player_share, displayUser.display_name, moment.web_url),
                                moment.id, "moments", friends);
                        shareBottom.show(getFragmentManager(), "ShareBottomFragment");
                    }
                });
                holder.avatarIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BottomFragment.newInstanceForUser(displayUser)
                                .show(getFragmentManager(), "BottomFragment");
                    }
                });
                holder.userNameTv.setText(displayUser.display_name);
                TextBadges.setBadgeByFlagSized(getContext(), holder.userNameTv, displayUser.is_verified, 12, 3);
                holder.snapshotIv.setVisibility(View.VISIBLE);
                holder.likeTv.setText(String.valueOf(moment.likes_count));
                holder.likeButton.setLiked(moment.is_liked_by);
                holder.likeButton.setOnLikeListener(new LikeButton.OnLikeListener() {
                    @Override
                    public void onLikeChanged(boolean liked) {
                        // The count and label change at once for feedback. On success, the
                        // server's like state and count overwrite the local ones, and a
                        // MomentEvent on the bus informs other screens. The label shows the
                        // server's count only after the page is next rebound.
                        if (liked) {
                            moment.likes_count++;
                            holder.likeTv.setText(String.valueOf(moment.likes_count));
                            momentApi.like(moment.id)
                                    .compose(bindToLifecycle())
                                    .subscribe(new Consumer<Moment>() {
                                        @Override
                                        public void accept(Moment result) {
                                            MomentEvent momentEvent = new MomentEvent(result);
                                            BusHolder.getBus().post(momentEvent);
                                            moment.is_liked_by = result.is_liked_by;
                                            moment.likes_count = result.likes_count;

                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            ErrorHandler.handle(throwable);
                                        }
                                    });
                        } else {
                            moment.likes_count--;
                            holder.likeTv.setText(String.valueOf(moment.likes_count));
                            momentApi.unlike(moment.id)
                                    .compose(bindToLifecycle())
                                    .subscribe(new Consumer<Moment>() {
                                        @Override
                                        public void accept(Moment result) {
                                            MomentEvent momentEvent = new MomentEvent(result);
                                            BusHolder.getBus().post(momentEvent);
                                            moment.is_liked_by = result.is_liked_by;
                                            moment.likes_count = result.likes_count;

                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            ErrorHandler.handle(throwable);
                                        }
                                    });
                        }
                    }
                });
                holder.messageTv.setText(String.valueOf(moment.comments_count));
                holder.shareTv.setText(String.valueOf(moment.shares_count));
                if (displayUser.is_live) {
                    holder.live.setVisibility(View.VISIBLE);
                    holder.live.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileActivity.startLive(getActivity(), displayUser.id);
                        }
                    });
                } else {
                    holder.live.setVisibility(View.GONE);
                }

                // The background is the snapshot again, blurred by BlurPostProcessor. Passing the
                // old controller lets Fresco reuse it when a recycled holder is bound.
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(moment.snapshot.medium_url))
                        .setPostprocessor(new BlurPostProcessor())
                        .build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(holder.bgIv.getController())
                        .setImageRequest(imageRequest)
                        .build();
                holder.bgIv.setController(controller);
                holder.live.setVisibility(displayUser.is_live ? View.VISIBLE : View.GONE);
                // A double tap goes through the like button's click handling via performClick, so
                // it takes the same path as tapping the button.
                holder.itemLayout.setOnDoubleTapListener(new DoubleTapFrameLayout.OnDoubleTapListener() {
                    @Override
                    public void onDoubleTap() {
                        holder.likeButton.performClick();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return moments == null ? 0 : moments.size();
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Runs when the current page's surface becomes ready. The player receives whatever
                // holder is at currentPosition at that time, which may be null if the page is not
                // laid out.
                player.setTextureView(textureAt(currentPosition));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true means the TextureView releases the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        }

        @OnClick(R.id.close)
        void close() {
            getActivity().finish();
        }

        /**
         * Points the player at the current moment's video and view, requests that moment by id,
         * and preloads the next moment's video when one exists. Returns early for a null or empty
         * list, which also covers a list emptied by deletion.
         */
        private void playCurrent() {
            if (moments == null || moments.size() == 0) {
                return;
            }
            Moment moment = moments.get(currentPosition);
            player.setVideoUrl(moment.video_url);
            player.setTextureView(textureAt(currentPosition));
            momentApi.get(moment.id)
                    .compose(bindToLifecycle())
                    .subscribe(new Consumer<Moment>() {
                        @Override
                        public void accept(Moment moment) throws Exception {

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                        }
                    });
            // The last moment has no successor, so nothing is preloaded.
            if (currentPosition < moments.size() - 1) {
                Moment nextMoment = moments.get(currentPosition + 1);
                player.preload(nextMoment.video_url);
            }
        }

        // Video is rendering: refresh the neighbouring pages and hide the snapshot placeholder.
        @Override
        public void onFirstFrameRendered() {
            if (!isAdded()) {
                return;
            }
            // Rebinding the neighbours makes their snapshots visible again, since bindViewHolder
            // always shows the snapshot. Only the current page hides it here, once real frames are
            // on screen.
            if (currentPosition > 0) {
                adapter.notifyItemChanged(currentPosition - 1);
            }
            if (currentPosition < moments.size() - 1) {
                adapter.notifyItemChanged(currentPosition + 1);
            }
            SimpleDraweeView view = snapshotAt(currentPosition);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadingChanged(boolean isBuffering) {
            // Callbacks that arrive after the fragment has detached are dropped, since they would
            // touch views and resources that are gone. The spinner is shown only when the player
            // also reports buffering state.
            if (!isAdded()) {
                return;
            }
            // playback state 2 = buffering
            if (isBuffering && player != null && player.getPlayer().getPlaybackState() == 2) {
                // Posting defers the spinner change to the pager's message queue instead of
                // changing the view inside the player callback.
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingVisible(true);
                    }
                });
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Only buffering and ready change the spinner, so other states leave it as it is.
            if (!isAdded()) {
                return;
            }
            // 2 = buffering, 3 = ready
            if (playbackState == 2) {
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingVisible(true);
                    }
                });
            } else if (playbackState == 3) {
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingVisible(false);
                    }
                });
            }
        }

        @Override
        public void onPlayerError(PlaybackParameters exception) {

        }

        @Override
        public void onVideoPrepared() {

        }

        private void setLoadingVisible(boolean visible) {
            setLoadingVisibleAt(visible, currentPosition);
        }

        /**
         * A missing holder is skipped, so changing the spinner of a page that is off screen does
         * nothing.
         */
        private void setLoadingVisibleAt(boolean visible, int position) {
            View view = progressAt(position);
            if (view != null) {
                if (visible) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Appends the next batch to moments and refreshes the whole adapter. User lists
         * (notifacation, profile) page by the last moment's id. The feed pages by the nextPage
         * cursor. A batch under 20 ends paging, for example 12 results set hasMore false.
         */
        private void loadMore() {
            if (loadingMore || !hasMore) {
                return;
            }
            if (TextUtils.equals(type, "notifacation") || TextUtils.equals(type, "profile")) {
                loadingMore = true;
                // Uses the profile user's id when set, otherwise the id from the notification
                // arguments. The cursor is the id of the moment currently at the end of the list.
                momentApi.loadMore(user != null ? user.id : userId, moments.get(moments.size() - 1).id)
                        .compose(bindToLifecycle())
                        .subscribe(new Consumer<List<Moment>>() {
                            @Override
                            public void accept(List<Moment> result) throws Exception {
                                if (result == null) {
                                    hasMore = false;
                                } else {
                                    if (result.size() < 20) {
                                        hasMore = false;
                                    } else {
                                        hasMore = true;
                                    }
                                    moments.addAll(result);
                                    adapter.notifyDataSetChanged();
                                    loadingMore = false;
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                ErrorHandler.handle(throwable);
                                loadingMore = false;
                            }
                        });
            } else {
                loadingMore = true;
                homeApi.getMoment(nextPage)
                        .compose(bindToLifecycle())
                        .subscribe(new Consumer<Response<ArrayList<Moment>>>() {
                            @Override
                            public void accept(Response<ArrayList<Moment>> response) throws Exception {
                                List<Moment> results = response.body();
                                // The header is read before the body is checked, so the cursor is
                                // replaced on every successful response. A missing or empty header
                                // also ends paging.
                                nextPage = response.headers().get("X-Shou-Next-Page");
                                if (results == null) {
                                    hasMore = false;
                                } else {
                                    if (results.size() < 20 || TextUtils.isEmpty(nextPage)) {
                                        hasMore = false;
                                    } else {
                                        hasMore = true;
                                    }
                                    moments.addAll(results);
                                    adapter.notifyDataSetChanged();
                                    loadingMore = false;
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                ErrorHandler.handle(throwable);
                                loadingMore = false;
                            }
                        });
            }
        }

        /**
         * Sends like or unlike depending on the comment's current is_liked_by. Errors go to
         * ErrorHandler and successful results are not used.
         */
        @Override
        public void onLikeClick(Comment comment) {
            if (comment.is_liked_by) {
                homeApi.unlikeComment(comment.id)
                        .compose(MomentFragment.this.bindToLifecycle())
                        .subscribe(new Consumer<Comment>() {
                            @Override
                            public void accept(Comment comment) throws Exception {
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                ErrorHandler.handle(throwable);
                            }
                        });
            } else {
                homeApi.likeComment(comment.id)
                        .compose(MomentFragment.this.bindToLifecycle())
                        .subscribe(new Consumer<Comment>() {
                            @Override
                            public void accept(Comment comment) throws Exception {
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                ErrorHandler.handle(throwable);
                            }
                        });
            }
        }

        @OnClick(R.id.menu)
        void showMenu() {
            // Guards against a list that is not loaded yet, or an index past its end, before
            // reading the current moment.
            if (moments == null || currentPosition >= moments.size()) {
                return;
            }
            Moment moment = moments.get(currentPosition);
            // Runs only from the delete confirmation's positive button. The moment is captured
            // when the menu opens. On success a remove MomentEvent is posted, the page and list
            // entry are removed, and playback restarts on whatever moment now holds that position.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    momentApi.delete(moment.id)
                            .compose(MomentFragment.this.bindToLifecycle())
                            .subscribe(new Consumer<Object>() {
                                @Override
                                public void accept(Object o) {
                                    MomentEvent event = new MomentEvent("remove", moment);
                                    BusHolder.getBus().post(event);
                                    // currentPosition is kept unless it is now past the end, so
                                    // playCurrent starts whichever moment now occupies that slot.
                                    adapter.notifyItemRemoved(currentPosition);
                                    moments.remove(moment);
                                    if (currentPosition >= moments.size() && moments.size() > 0) {
                                        currentPosition = moments.size() - 1;
                                    }
                                    // Fewer than 6 moments left after a deletion asks for another
                                    // batch, because no page change may follow to trigger the
                                    // prefetch.
                                    if (moments.size() < 6) {
                                        loadMore();
                                    }
                                    playCurrent();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    ErrorHandler.handle(throwable);
                                }
                            });
                }
            };
            // Only one menu sheet is kept. An earlier one is dismissed before a new one is built.
            if (menuSheet != null) {
                menuSheet.dismiss();
                menuSheet = null;
            }
            int menu = R.menu.menu_video;
            // The owner's menu is used when userApi.isMe reports userId as the current user.
            // userId is set only for the notifacation and profile types.
            if (userApi.isMe(userId)) {
                menu = R.menu.menu_video_me;
            }
            menuSheet = new BottomSheet.Builder(getContext(), R.style.Theme_Shou_BottomSheet)
                    .sheet(menu)
                    .listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case R.id.delete:
                                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                                            .setMessage(R.string.moment_delete_msg).setPositiveButton(R.string.moment_delete, listener)
                                            .setNegativeButton(R.string.moment_cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                                    break;
                                case R.id.menu_report:
                                    // The report targets the moment at currentPosition when the
                                    // item is tapped.
                                    showReportMenu(moments.get(currentPosition).id);
                                    break;
                            }
                        }
                    }).build();
            menuSheet.show();
        }

        /**
         * Builds a sheet of report reasons for momentId. Each listed item sends one Report with
         * its fixed reason string, and any other item sends nothing.
         */
        private void showReportMenu(final String momentId) {
            if (reportSheet != null) {
                // An earlier report sheet is hidden and then replaced by the one built below.
                reportSheet.hide();
            }
            reportSheet = new BottomSheet.Builder(getContext(), R.style.Theme_Shou_BottomSheet)
                    .sheet(R.menu.video_report).listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Observable reportCall = null;
                            switch (which) {
                                case R.id.hateful:
                                    reportCall = momentApi.report(momentId, new Report("hateful"));
                                    break;
                                case R.id.harmful:
                                    reportCall = momentApi.report(momentId, new Report("HARMFUL"));
                                    break;
                                case R.id.misleading:
                                    reportCall = momentApi.report(momentId, new Report("misleading"));
                                    break;
                                case R.id.violent:
                                    reportCall = momentApi.report(momentId, new Report("violent"));
                                    break;
                                case R.id.playback:
                                    reportCall = momentApi.report(momentId, new Report("playback"));
                                    break;
                                case R.id.sexual:
                                    reportCall = momentApi.report(momentId, new Report("sexual"));
                                    break;
                            }
                            if (reportCall != null) {
                                reportCall.compose(MomentFragment.this.bindToLifecycle())
                                        .subscribe(new Consumer<String>() {
                                            @Override
                                            public void accept(String s) throws Exception {
                                                Toasty.info(getActivity(),
                                                        getString(R.string.video_report_suceess)).show();
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) throws Exception {
                                                Toasty.info(getActivity(),
                                                        getString(R.string.video_report_suceess)).show();
                                                ErrorHandler.handle(throwable);
                                            }
                                        });
                            }
                        }
                    }).build();
            // The sheet appears 300 ms later through the fragment's handler. By then reportSheet
            // already holds the sheet built above.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportSheet.show();
                }
            }, 300);
        }

        @Override
        public void onAvatarClick(User user) {
            // The BottomFragment opened here reports a user action back. That action inserts a
            // mention of the user's username into the comment input of the open msgView.
            BottomFragment fragment = BottomFragment.newInstanceForUserShowAt(user, true);
            fragment.setOnUserActionListener(new BottomFragment.OnUserActionListener() {
                @Override
                public void onUserAction(User user) {
                    msgView.insertMention(user.username);
                }
            });
            fragment.show(getFragmentManager(), "BottomFragment");
        }

        /**
         * Builds the message view and full-screen dialog on the first call only. Every call
         * reloads comments for the current moment and shows the same dialog.
         */
        private void showCommentInput() {
            if (commentDialog == null) {
                // Sizes leave room for the keyboard. With screenHeight 1920, keyboardHeight 900
                // and 60dp = 180px at 3x density, the top padding is 1920 − 900 − 180 = 840. The
                // list height subtracts 90dp instead.
                msgView = new MsgView.Builder(getContext())
                        .closeListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Close dismisses without clearing the input, so unsent text is
                                // still there the next time the dialog opens.
                                commentDialog.dismiss();
                            }
                        })
                        .textWatcher(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (msgView.getSendText().getText().toString().length() == 0) {
                                    msgView.getSendButton().setVisibility(View.GONE);
                                } else {
                                    msgView.getSendButton().setVisibility(View.VISIBLE);
                                }
                            }
                        })
                        .loadMoreListener(this)
                        .padding(0, screenHeight - keyboardHeight - DisplayUtils.dpToPx(60.0f), 0, 0)
                        .listHeight(screenHeight - keyboardHeight - DisplayUtils.dpToPx(90.0f))
                        .sendListener(this)
                        .build();
                msgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the view first closes the keyboard if it is up, and a later tap
                        // dismisses the dialog.
                        if (keyboardShown) {
                            DisplayUtils.hideSoftKeyboard(msgView);
                        } else {
                            commentDialog.dismiss();
                        }
                    }
                });
                commentDialog = new FullscreenDialog.FullscreenDialogBuilder(getActivity(), true)
                        .setView(msgView)
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setFullscreen(true)
                        .setDialogListener(this)
                        .setBlurBackground(true)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Restores the close view, which onKeyboardShown hides, so it is
                                // visible the next time the dialog opens.
                                msgView.getCloseView().setVisibility(View.VISIBLE);
                            }
                        })
                        .build();
            }
            loadComments();
            commentDialog.show();
        }

        @Override
        public void onSend() {
            // Whitespace-only text sends nothing. The input is cleared and the keyboard hidden
            // right after the request starts, not after it succeeds. The new comment is added to
            // the adapter only on success.
            String text = msgView.getSendText().getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                return;
            }
            homeApi.postComments(moments.get(currentPosition).id, text)
                    .compose(bindToLifecycle())
                    .subscribe(new Consumer<Comment>() {
                        @Override
                        public void accept(Comment comment) {
                            commentAdapter.addComment(comment);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // Only HTTP 403 shows the mute message. Other failures go to the
                            // error handler.
                            if (throwable instanceof HttpException
                                    && ((HttpException) throwable).code() == 403) {
                                Toasty.error(getActivity(), getString(R.string
                                        .comment_mute_me)).show();
                            } else {
                                ErrorHandler.handle(throwable);
                            }
                        }
                    });
            msgView.getSendText().setText("");
            DisplayUtils.hideSoftKeyboard(msgView.getSendText());
        }

        @Override
        public void onKeyboardShown() {
            // keyboardShown decides whether a tap on msgView hides the keyboard or dismisses the
            // dialog.
            keyboardShown = true;
            msgView.getCloseView().setVisibility(View.GONE);
        }

        @Override
        public void onKeyboardHidden() {
            keyboardShown = false;
            msgView.getCloseView().setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadMore() {
            // msgView.text is the comment paging cursor: the created_at of the 20th comment of the
            // last full page, or null when no more pages remain. A null cursor, or a load already
            // running, stops here.
            if (loadingComments || msgView.text == null) {
                return;
            }
            loadingComments = true;
            homeApi.getComments(moments.get(currentPosition).id, msgView.text)
                    .subscribe(new Consumer<List<Comment>>() {
                        @Override
                        public void accept(List<Comment> comments) throws Exception {
                            // A page of 20 or more moves the cursor to its 20th item's created_at.
                            // A shorter or null page sets it to null, which ends paging.
                            if (comments != null && comments.size() >= 20) {
                                msgView.text = comments.get(19).created_at;
                            } else {
                                msgView.text = null;
                            }
                            commentAdapter.appendComments(comments);
                            loadingComments = false;
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            loadingComments = false;
                            ErrorHandler.handle(throwable);
                        }
                    });
        }

        /**
         * Resets the adapter, cursor and load flag, then fetches the first comment page and the
         * top comments. zipWith waits for both, stores the top comments in the adapter, and passes
         * the first page on.
         */
        private void loadComments() {
            msgView.showProgress();
            msgView.setAdapter(commentAdapter);
            commentAdapter.clear();
            msgView.text = null;
            loadingComments = false;
            // Loads the latest comments together with the top comments.
            homeApi.getComments(moments.get(currentPosition).id, null)
                    .zipWith(homeApi.getTopComments(moments.get(currentPosition).id),
                            new BiFunction() {
                                @Override
                                public Object apply(Object comments, Object topComments) throws Exception {
                                    commentAdapter.setHotComments((List<Comment>) topComments);
                                    return comments;
                                }
                            })
                    .subscribe(new Consumer<List<Comment>>() {
                        @Override
                        public void accept(List<Comment> comments) {
                            // Same cursor rule as onLoadMore: 20 or more comments keep paging from
                            // the 20th item's created_at, and fewer end it.
                            if (comments != null && comments.size() >= 20) {
                                msgView.text = comments.get(19).created_at;
                            } else {
                                msgView.text = null;
                            }
                            // The current moment's author id is passed to the adapter along with
                            // the first page.
                            commentAdapter.setComments(comments,
                                    moments.get(currentPosition).user.id);
                            commentAdapter.notifyDataSetChanged();
                            msgView.hideProgress();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ErrorHandler.handle(throwable);
                            // The progress indicator is hidden on failure as well as on success,
                            // so the dialog never stays stuck loading.
                            msgView.hideProgress();
                        }
                    });
        }
    }
}
