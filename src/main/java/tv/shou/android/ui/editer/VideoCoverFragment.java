/*
 * Lets the user pick a cover frame from a trimmed video and optionally lay title text over it,
 * then hands the resulting cover back. newInstance packs the video info and the player's size,
 * rotation, scale and vertical position into arguments, which onCreate reads before creating the
 * player and frame retriever. setupViews applies that transform to the player, sizes and places a
 * title overlay, and wires the timeline so dragging it seeks the player within the trim range. The
 * player is prepared once, when its surface first appears. Keyboard height callbacks swap the
 * status bar for a color picker. On send, the current frame, with the title overlay if text was
 * typed, becomes editedInfo.cover and is delivered before the activity finishes.
 */
package tv.shou.android.ui.editer;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import io.vec.util.DeviceInfo;

import java.io.IOException;

import tv.shou.android.R;
import tv.shou.android.base.EventBusFragment;
import tv.shou.android.util.BitmapUtils;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.Logger;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.util.player.VideoPlayer;
import tv.shou.android.video.VideoEditHelper;
import tv.shou.android.video.VideoEditedInfo;
import tv.shou.android.widget.MagicTextView;
import tv.shou.android.widget.VideoTimelineView;
import tv.shou.android.widget.popup.KeyboardHeightListener;
import tv.shou.android.widget.popup.KeyboardPopupWindow;

public class VideoCoverFragment extends EventBusFragment
    implements TextureView.SurfaceTextureListener, VideoPlayer.PlaybackListener,
    VideoTimelineView.TimelineDelegate, KeyboardHeightListener {

  @BindView(R.id.title_bar) View mTitleBar;
  @BindView(R.id.title_layout) View mTitleLayout;
  @BindView(R.id.player_layout) View mPlayerLayout;
  @BindView(R.id.colorLayout) View mColorLayout;
  @BindView(R.id.title) MagicTextView mTitle;
  @BindView(R.id.player) TextureView mTextureView;
  @BindView(R.id.timeLine) VideoTimelineView mTimelineView;
  @BindView(R.id.shadow) View mShadow;
  @BindView(R.id.text_colors) RecyclerView mTextColorRecycler;
  @BindView(R.id.action_bar_container) View mStatusBar;

  /**
   * Y of the last ACTION_DOWN in title-bar coordinates, used by scrollListener to turn later
   * finger positions into a drag offset.
   */
  private float touchStartY;
  private MediaMetadataRetriever retriever;
  private GestureDetectorCompat gestureDetector;
  private int videoWidth;
  private int videoHeight;
  private float rotation;
  private float scaleX;
  private float scaleY;
  private float positionY;
  private VideoPlayer player;
  private VideoEditedInfo editedInfo;
  /**
   * Guards against setting the data source again when the surface is destroyed and recreated.
   */
  private boolean prepared;
  /**
   * Cached so returning from the back stack reuses the view without rebinding or rerunning
   * setupViews.
   */
  private View rootView;
  private KeyboardPopupWindow keyboardHelper;
  /**
   * Last reported keyboard height; a repeat of the same height skips the relayout.
   */
  private int scrollOffset;
  private ColorScheme selectedColor;
  /**
   * True draws the title on a translucent fill; false draws a dashed outline and strokes the text
   * in the scheme's background color.
   */
  private boolean useBackgroundFill = true;
  private int screenHeight;

  /**
   * Each pair is text color then background (stroke) color; the first entry equals the default
   * chosen in onCreate.
   */
  private static final ColorScheme[] COLORS = new ColorScheme[] {
      new ColorScheme(0xffffffff, 0xff000000), new ColorScheme(0xff000000, 0xffffffff),
      new ColorScheme(0xff55a2ff, 0xffffffff), new ColorScheme(0xff81d550, 0xffffffff),
      new ColorScheme(0xffffcc00, 0xffffffff), new ColorScheme(0xffff7300, 0xffffffff),
      new ColorScheme(0xfff60009, 0xffffffff), new ColorScheme(0xffed005f, 0xffffffff),
      new ColorScheme(0xffb904d4, 0xffffffff)
  };

  /**
   * Rotation is stored modulo 360, so 450 becomes 90; Java's % keeps the sign, so -90 stays -90.
   */
  public static VideoCoverFragment newInstance(VideoEditedInfo info, int videoWidth, int videoHeight,
      float rotation, float scaleX, float scaleY, float y) {
    VideoCoverFragment fragment = new VideoCoverFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable("video", info);
    bundle.putInt("width", videoWidth);
    bundle.putInt("height", videoHeight);
    bundle.putFloat("rotation", rotation % 360);
    bundle.putFloat("scaleX", scaleX);
    bundle.putFloat("scaleY", scaleY);
    bundle.putFloat("y", y);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    editedInfo = getArguments().getParcelable("video");
    videoWidth = getArguments().getInt("width");
    videoHeight = getArguments().getInt("height");
    rotation = getArguments().getFloat("rotation");
    scaleX = getArguments().getFloat("scaleX");
    scaleY = getArguments().getFloat("scaleY");
    positionY = getArguments().getFloat("y");
    // Also recreated in setupViews if missing, so it exists whenever views are built.
    retriever = new MediaMetadataRetriever();

    player = new VideoPlayer();
    player.init(new Handler(), "edit");
    player.setListener(this);
    screenHeight = DeviceInfo.getScreenSize(getContext()).y;
    selectedColor = new ColorScheme(0xffffffff, 0xff000000);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Views are built only on the first call; later calls return the same hierarchy with its state
    // intact.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_video_cover, container, false);
      ButterKnife.bind(this, rootView);
      setupViews();
    }
    return rootView;
  }

  /**
   * The keyboard listener is attached only while resumed, so height callbacks never reach a paused
   * fragment.
   */
  @Override public void onResume() {
    super.onResume();
    keyboardHelper.setKeyboardListener(this);
  }

  @Override public void onPause() {
    super.onPause();
    keyboardHelper.setKeyboardListener(null);
    DisplayUtils.hideSoftKeyboard(mTitle);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (retriever != null) {
      // release() declares an IOException on newer platforms (API 33+); nothing is left to undo.
      try {
        retriever.release();
      } catch (IOException e) {
        Logger.errorWithThrowable("VideoCoverFragment", e);
      }
      retriever = null;
    }
    // The player is stopped before release so playback ends before its resources are freed.
    if (player != null) {
      player.stop();
      player.release();
      player = null;
    }
  }

  /**
   * With no back-stack entries, the call goes to the superclass's back handling; otherwise only
   * this fragment's transaction is popped.
   */
  @OnClick(R.id.action_back) void onBack() {
    if (getFragmentManager().getBackStackEntryCount() == 0) {
      super.onBackPressed();
    } else {
      getFragmentManager().popBackStack();
    }
  }

  private void setupViews() {
    if (retriever == null) {
      retriever = new MediaMetadataRetriever();
    }
    keyboardHelper = new KeyboardPopupWindow(getActivity());
    // Posted so the popup is shown only after the root view is attached and has a window to anchor
    // to.
    rootView.post(new Runnable() {
      @Override public void run() {
        keyboardHelper.show();
      }
    });
    // Trim times are divided by 1000 here, the same scale used by setStartPosition and seekTo.
    mTimelineView.loadVideo(editedInfo.originalPath, editedInfo.startTime / 1000L,
        editedInfo.endTime / 1000L);
    mTimelineView.setDelegate(this);
    // The player layout gets the same size and transform the caller reported, so the preview
    // matches the edit screen.
    mPlayerLayout.getLayoutParams().height = videoHeight;
    mPlayerLayout.getLayoutParams().width = videoWidth;
    mPlayerLayout.setY(positionY);
    mPlayerLayout.setRotation(rotation);
    mPlayerLayout.setScaleX(scaleX);
    mPlayerLayout.setScaleY(scaleY);

    // Size the title overlay to the video as it is shown after scaling.
    int w, h;
    // With 720x1280, scaleX 0.5 and scaleY 0.5, the overlay becomes 360 tall and 640 wide; with
    // both scales at 1 it becomes 1280 tall and 720 wide.
    w = scaleX == 1 ? videoHeight : (int) (videoWidth * scaleX);
    h = scaleY == 1 ? videoWidth : (int) (videoHeight * scaleY);
    mTitleLayout.getLayoutParams().height = w;
    mTitleLayout.getLayoutParams().width = h;

    // Center the overlay in the space left above the controls, or pin it to the top if it does not fit.
    int topPadding = DisplayUtils.actionBarSize + DisplayUtils.dpToPx(146.0F);
    int contentHeight = screenHeight - topPadding;
    // Example: screenHeight 1920, action bar 168 and 146dp = 438, so contentHeight is 1314; an
    // overlay 1280 tall gets y = 168 + (1314 - 1280) / 2 = 185.
    if (mTitleLayout.getLayoutParams().height > contentHeight) {
      positionY = 0;
    } else {
      positionY = DisplayUtils.actionBarSize + (contentHeight - mTitleLayout.getLayoutParams().height) / 2;
    }
    mTitleLayout.setY(positionY);
    // Measuring with unspecified specs and laying out at the origin gives the overlay a size
    // before it is drawn, so getDrawingCache in onSendClick has a bitmap to read.
    mTitleLayout.setDrawingCacheEnabled(true);
    mTitleLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    mTitleLayout.layout(0, 0, mTitleLayout.getMeasuredWidth(), mTitleLayout.getMeasuredHeight());
    mTitleLayout.buildDrawingCache(true);
    mTextureView.setSurfaceTextureListener(this);
    // Tapping the video dismisses the keyboard without leaving the screen.
    mTextureView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        DisplayUtils.hideSoftKeyboard(mTitle);
      }
    });
    gestureDetector = new GestureDetectorCompat(getContext(), scrollListener);
    // Returning true keeps the title bar receiving every event of the gesture, so the detector
    // sees the moves after ACTION_DOWN.
    mTitleBar.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          touchStartY = event.getY();
        }
        gestureDetector.onTouchEvent(event);
        return true;
      }
    });
    LinearLayoutManager layoutManager =
        new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

    DividerItemDecoration dividerItemDecoration =
        new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL);
    dividerItemDecoration.setDrawable(getActivity().getDrawable(R.drawable.clips_divider));

    // All color dots share this listener; a pick replaces selectedColor and restyles the title at
    // once.
    ColorAdapter colorAdapter = new ColorAdapter(new ColorViewHolder.OnColorSelectedListener() {
      @Override public void onColorSelected(ColorScheme color) {
        selectedColor = color;
        updateTextStyle();
      }
    });
    mTextColorRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
    mTextColorRecycler.setLayoutManager(layoutManager);
    mTextColorRecycler.setAdapter(colorAdapter);
    mTextColorRecycler.addItemDecoration(dividerItemDecoration);
    SystemUtils.setCursorColor(mTitle, Color.WHITE);
  }

  private void updateTextStyle() {
    // Fill mode uses stroke color 0 so no outline shows; outline mode strokes the text in the
    // scheme's background color.
    if (useBackgroundFill) {
      mTitleBar.setBackgroundColor(0x66000000);
      mTitle.setStrokeWidthAndColor(DisplayUtils.dpToPx(2.0F), 0);
    } else {
      mTitleBar.setBackgroundResource(R.drawable.dash_rect);
      mTitle.setStrokeWidthAndColor(DisplayUtils.dpToPx(2.0F), selectedColor.backgroundColor);
    }
    mTitle.setTextColor(selectedColor.textColor);
    SystemUtils.setCursorColor(mTitle, selectedColor.textColor);
    // Setting the same text forces the text to redraw with the new stroke, and setSelection puts
    // the cursor back at the end.
    mTitle.setText(mTitle.getText());
    mTitle.setSelection(mTitle.getText().length());
  }

  @OnClick(R.id.done) public void done() {
    DisplayUtils.hideSoftKeyboard(mTitle);
  }

  @OnClick(R.id.text_action_mode) public void onBackground(ImageButton imageButton) {
    // Flips between fill and outline, swaps the button icon to match, and restyles the title.
    useBackgroundFill = !useBackgroundFill;
    if (useBackgroundFill) {
      imageButton.setImageResource(R.drawable.ic_text_background_fill);
    } else {
      imageButton.setImageResource(R.drawable.ic_text_background_outline);
    }
    updateTextStyle();
  }

  @OnClick(R.id.action_send) void onSendClick() {
    // An empty title means the cover is the frame alone; this flag is also passed to deliver.
    boolean mute = TextUtils.isEmpty(mTitle.getText());
    if (mute) {
      editedInfo.cover = BitmapUtils.createCover(mTextureView.getBitmap(), scaleX, scaleY, rotation);
    } else {
      // The cursor and, in outline mode, the dashed background are hidden first so they do not
      // appear in the captured overlay.
      SystemUtils.setCursorColor(mTitle, Color.TRANSPARENT);
      mTitle.setCursorVisible(false);
      if (!useBackgroundFill) {
        mTitleBar.setBackgroundColor(Color.TRANSPARENT);
      }
      editedInfo.cover = BitmapUtils.createCoverWithOverlay(mTextureView.getBitmap(),
          mTitleLayout.getDrawingCache(), scaleX, scaleY, rotation);
    }
    VideoEditHelper.CoverResult.deliver(editedInfo, mute);
    // The activity is closed right after delivering, so the result goes out through CoverResult,
    // not an activity result.
    getActivity().finish();
  }

  // Drags the title bar vertically, kept inside the title layout.
  private final GestureDetector.OnGestureListener scrollListener =
      new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
          float y = mTitleBar.getY() + e2.getY() - touchStartY;
          if (y < 0) {
            y = 0;
          } else if (y > mTitleLayout.getMeasuredHeight() - mTitleBar.getMeasuredHeight()) {
            y = mTitleLayout.getMeasuredHeight() - mTitleBar.getMeasuredHeight();
          }
          mTitleBar.setY(y);
          // Returning false leaves the event unconsumed by the detector; the touch listener
          // already returns true.
          return false;
        }
      };

  @Override public void onProgressChanged(float progress) {
    // The timeline fraction maps onto the trim range: start 2000, end 12000 and progress 0.5 give
    // 7000, then 7 after the division; the int cast happens before dividing.
    player.seekTo((int) (editedInfo.startTime + (editedInfo.endTime - editedInfo.startTime) * progress)
        / 1000);
  }

  @Override public void onDragStart() {

  }

  @Override public void onDragEnd() {

  }

  @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    // Only the first available surface sets the source and start position; each later surface is
    // just attached to the player.
    if (!prepared) {
      player.setDataSource(editedInfo.originalPath);
      player.prepare();
      player.setStartPosition(editedInfo.startTime / 1000L);
      prepared = true;
    }
    player.setTextureView(mTextureView);
  }

  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

  }

  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    // Returning true tells TextureView to release the SurfaceTexture itself.
    return true;
  }

  @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {

  }

  @Override
  public void onVideoSizeChanged(int width, int height, int unAppliedRotationDegrees,
      float pixelWidthHeightRatio) {

  }

  @Override public void onVideoPrepared() {

  }

  @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

  }

  @Override public void onPlayerError(PlaybackParameters error) {

  }

  @Override public void onFirstFrameRendered() {

  }

  @Override public void onLoadingChanged(boolean isLoading) {

  }

  @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

  }

  @Override public void onTimelineChanged(Timeline timeline, Object manifest) {

  }

  // While the keyboard is open, the color picker takes the place of the status bar above it.
  @Override public void onKeyboardHeightChanged(int height, int orientation) {
    // A height of 0 means the keyboard is closed, which brings the status bar back and hides the
    // colors.
    if (scrollOffset != height) {
      scrollOffset = height;
      // Callbacks can arrive before views are bound, so the relayout waits until the recycler
      // exists.
      if (mTextColorRecycler != null) {
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) mColorLayout.getLayoutParams();
        if (height == 0) {
          mColorLayout.setVisibility(View.GONE);
          mStatusBar.setVisibility(View.VISIBLE);
        } else {
          mColorLayout.setVisibility(View.VISIBLE);
          mStatusBar.setVisibility(View.GONE);
          // Example: screen 1920 and keyboard 800 make the color layout 1120 tall, reaching down
          // to the keyboard's top edge.
          margin.height = screenHeight - height;
          mColorLayout.setLayoutParams(margin);
        }
      }
    }
  }

  /**
   * Shows one dot per COLORS entry in order; every holder reports picks through the same listener.
   */
  private static class ColorAdapter extends RecyclerView.Adapter<ColorViewHolder> {
    private final ColorViewHolder.OnColorSelectedListener listener;

    ColorAdapter(ColorViewHolder.OnColorSelectedListener listener) {
      this.listener = listener;
    }

    @Override public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.color_point_item, parent, false);
      return new ColorViewHolder(view, listener);
    }

    @Override public void onBindViewHolder(ColorViewHolder viewHolder, int position) {
      viewHolder.bind(COLORS[position]);
    }

    @Override public int getItemCount() {
      return COLORS.length;
    }
  }

  private static class ColorViewHolder extends RecyclerView.ViewHolder {
    private final ImageView colorPoint;
    private final OnColorSelectedListener listener;

    interface OnColorSelectedListener {
      void onColorSelected(ColorScheme color);
    }

    ColorViewHolder(View itemView, OnColorSelectedListener listener) {
      super(itemView);
      this.colorPoint = (ImageView) itemView.findViewById(R.id.color_point);
      this.listener = listener;
    }

    /**
     * The dot is tinted with the text color; the click listener is replaced on each bind, so a
     * recycled holder reports its current scheme.
     */
    void bind(final ColorScheme scheme) {
      colorPoint.setColorFilter(scheme.textColor);
      colorPoint.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          listener.onColorSelected(scheme);
        }
      });
    }
  }

  /**
   * textColor is used for the text, cursor and dot; backgroundColor is used only as the text
   * stroke in outline mode.
   */
  private static class ColorScheme {
    int textColor;
    int backgroundColor;

    private ColorScheme(int textColor, int backgroundColor) {
      this.textColor = textColor;
      this.backgroundColor = backgroundColor;
    }
  }
}
