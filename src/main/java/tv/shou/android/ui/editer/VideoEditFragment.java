/*
 * Shows a picked video in a TextureView so the user can trim it with a two-handled timeline,
 * change its playback speed and rotate it in quarter turns, then hands those choices to
 * VideoCoverFragment. onCreate reads the video's pixel size and rotation from its metadata.
 * setupViews turns these into an on-screen player size and vertical offset, which rotating and
 * onSendClick reuse later. The player gets its source once the texture surface exists. A Timer
 * posts a message every 100 ms through MessageHandler, so updateProgress keeps playback inside the
 * trim range and moves the timeline indicator.
 */
package tv.shou.android.ui.editer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import es.dmoral.toasty.Toasty;

import io.vec.util.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import tv.shou.android.R;
import tv.shou.android.base.EventBusFragment;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.Logger;
import tv.shou.android.util.WeakHandler;
import tv.shou.android.util.player.VideoPlayer;
import tv.shou.android.video.VideoEditedInfo;
import tv.shou.android.widget.SpeedImageView;
import tv.shou.android.widget.VideoTimelinePlayView;

public class VideoEditFragment extends EventBusFragment
    implements TextureView.SurfaceTextureListener,
        VideoPlayer.PlaybackListener,
        SpeedImageView.OnSpeedChangeListener,
        VideoTimelinePlayView.TimelineListener {

  @BindView(R.id.player_layout)
  View mPlayerLayout;

  @BindView(R.id.time)
  VideoTimelinePlayView mTimelinePlayView;

  @BindView(R.id.player)
  TextureView mTextureView;

  @BindView(R.id.action_bar_container)
  View mToolBar;

  @BindView(R.id.shadow)
  View mShadow;

  @BindView(R.id.speed)
  SpeedImageView mSpeedIv;

  /**
   * Created in onCreate, then stopped, released and set to null in onDestroy.
   */
  private VideoPlayer playback;

  /**
   * Kept across onDestroyView, so a return from the back stack reuses the bound views instead of
   * inflating them again.
   */
  private View rootView;

  private Video video;

  /**
   * Ensures setDataSource runs only once, even when the texture surface is created again.
   */
  private boolean sourceLoaded;

  private Timer progressTimer;

  private MessageHandler handler;

  /**
   * Grows by 90 on every tap of rotate and is reduced modulo 360 only in onSendClick.
   */
  private int rotation = 0;

  private float speed = 1.0f;

  /**
   * Trim start and end as fractions of the whole video, from 0 to 1, set by the timeline's left
   * and right handles.
   */
  float startProgress = 0f;

  float endProgress = 1.0f;

  /**
   * Holds the video's pixel width and height from metadata until setupViews replaces them with the
   * player's on-screen size.
   */
  private int playerWidth;

  private int playerHeight;

  private int screenWidth;

  private int screenHeight;

  private int playerTop;

  private int videoRotation;

  private MediaMetadataRetriever retriever;

  /**
   * The video is stored under the "video" argument key, which onCreate reads back.
   */
  public static VideoEditFragment newInstance(Video video) {
    VideoEditFragment fragment = new VideoEditFragment();
    Bundle args = new Bundle();
    args.putParcelable("video", video);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    handler = new MessageHandler(this);
    video = getArguments().getParcelable("video");
    screenWidth = DeviceInfo.getScreenSize(getContext()).x;
    screenHeight = DeviceInfo.getScreenSize(getContext()).y;

    playback = new VideoPlayer();
    playback.init(new Handler(), "edit");
    playback.setListener(this);

    retriever = new MediaMetadataRetriever();
    retriever.setDataSource(this.video.path);

    // extractMetadata returns null for a key the file lacks, which would make Integer.valueOf
    // throw here.
    playerWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
    playerHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
    videoRotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
    // release() declares an IOException on newer platforms (API 33+); nothing is left to undo.
    try {
      retriever.release();
    } catch (IOException e) {
      Logger.errorWithThrowable("VideoEditFragment", e);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    // The first call inflates and binds. Later calls follow an onDestroyView that stopped the
    // timer, so they only restart it.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_video_edit, container, false);
      ButterKnife.bind(this, rootView);
      setupViews();
    } else {
      startProgressTimer();
    }
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clearing the field makes the null checks in onResume and onPause skip the released player.
    if (playback != null) {
      playback.stop();
      playback.release();
      playback = null;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (playback != null) {
      this.playback.start();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (playback != null) {
      this.playback.pause();
    }
  }

  @OnClick(R.id.action_back)
  void onBack() {
    // With nothing on the back stack there is no earlier fragment to return to, so the activity is
    // finished.
    if (getFragmentManager().getBackStackEntryCount() == 0) {
      getActivity().finish();
    } else {
      getFragmentManager().popBackStack();
    }
  }

  private void setupViews() {
    mTextureView.setSurfaceTextureListener(this);
    mTimelinePlayView.setVideoPath(video.path);
    mTimelinePlayView.setDelegate(this);
    // The minimum gap between the trim handles is 3000 divided by the duration, so a 60000
    // duration keeps the handles at least 0.05 apart. A duration of 0 gives Infinity here until
    // onVideoPrepared recomputes it.
    mTimelinePlayView.setMinProgressDiff(3000.0f / video.duration);

    // scale is displayed height over displayed width; for a 90 or 270 degree rotation the stored
    // width and height swap roles.
    float scale;
    if (videoRotation == 90 || videoRotation == 270) {
      scale = playerWidth / (float) playerHeight;
    } else {
      scale = playerHeight / (float) playerWidth;
    }

    // A frame taller than it is wide is first sized to the full screen width. If that exceeds the
    // screen height, it is fitted to the height instead: on a 1080x1920 screen, scale 2.0 gives
    // top 2160, so the layout becomes 1920 high and 960 wide.
    if (scale > 1) {
      int top = (int) (screenWidth * scale);
      if (top > screenHeight) {
        mPlayerLayout.getLayoutParams().height = playerHeight = screenHeight;
        mPlayerLayout.getLayoutParams().width = playerWidth = (int) (screenHeight / scale);
      } else {
        playerHeight = mPlayerLayout.getLayoutParams().height = top;
        mPlayerLayout.getLayoutParams().width = playerWidth = screenWidth;
      }
    } else {
      playerWidth = mTextureView.getLayoutParams().width = screenWidth;
      playerHeight = mPlayerLayout.getLayoutParams().height = (int) (scale * screenWidth);
    }
    // This is the vertical space left after the action bar and 146 dp, used to center the player
    // beneath the action bar when it fits.
    final int height = screenHeight - DisplayUtils.dpToPx(146.0f) - DisplayUtils.actionBarSize;

    if (mPlayerLayout.getLayoutParams().height > height) {
      this.playerTop = 0;
    } else {
      this.playerTop = DisplayUtils.actionBarSize
          + (height - mPlayerLayout.getLayoutParams().height) / 2;
    }
    mPlayerLayout.setY(playerTop);

    mPlayerLayout.requestLayout();

    // Passes true for clips shorter than 6000.
    mSpeedIv.setNoDouble(video.duration < 6000);
    mSpeedIv.setOnSpeedChangeListener(this);
  }

  @Override
  public void onSpeedChanged(float speed) {
    this.speed = speed;
    // Speed goes to both the player and the timeline, and is kept for the length check and
    // VideoEditedInfo in onSendClick.
    this.playback.setSpeed(speed);
    mTimelinePlayView.setSpeed(speed);
  }

  @OnClick(R.id.rotate)
  public void rotating() {
    // rotation is not wrapped here, so every animation runs forward by 90 degrees, for example
    // from 270 to 360 rather than back to 0.
    int lastRotation = rotation;
    int rotationAmount = 90;
    rotation += rotationAmount;

    AnimatorSet animation = new AnimatorSet();
    // On a quarter or three-quarter turn the frame lies sideways, so the target scales fit its
    // swapped dimensions. A 1080x607 player on a 1080x1920 screen gives scale 1.78 and top 1921,
    // which exceeds 1920, so width is 1920 and height 1079, and both scales animate to about 1.78.
    if ((rotation % 360) == 90 || (rotation % 360) == 270) {
      float scale = playerWidth / (float) playerHeight;
      int width, height;
      int y = 0;
      if (scale > 1) {
        int top = (int) (screenWidth * scale);
        if (top > screenHeight) {
          width = screenHeight;
          height = (int) (screenHeight / scale);
        } else {
          width = top;
          height = screenWidth;
        }
        y = (screenHeight - playerHeight) / 2;
      } else {
        width = (int) (screenWidth * scale);
        height = screenWidth;
        y = -(screenHeight
            - DisplayUtils.dpToPx(146.0f)
            - DisplayUtils.actionBarSize
            - playerWidth) / 2;
      }

      // A square frame keeps its current Y.
      if (scale != 1) {
        mPlayerLayout.setY(y);
      }

      animation.playTogether(ObjectAnimator.ofFloat(mPlayerLayout, "Rotation",
          lastRotation, this.rotation),
          ObjectAnimator.ofFloat(mPlayerLayout, "scaleX", mPlayerLayout.getScaleX(),
              width * 1.0f / playerWidth),
          ObjectAnimator.ofFloat(mPlayerLayout, "scaleY", mPlayerLayout.getScaleY(),
              height * 1.0f / playerHeight));

    } else {
      // Back at 0 or 180 degrees, the layout returns to its original top and to unit scale.
      mPlayerLayout.setY(this.playerTop);
      animation.playTogether(ObjectAnimator.ofFloat(mPlayerLayout, "Rotation",
          lastRotation, rotation),
          ObjectAnimator.ofFloat(mPlayerLayout, "scaleX", mPlayerLayout.getScaleX(),
              1),
          ObjectAnimator.ofFloat(mPlayerLayout, "scaleY", mPlayerLayout.getScaleY(),
              1));
    }
    animation.start();
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    if (!sourceLoaded) {
      // The source is set once; each new surface is attached again and restarts the progress
      // timer.
      playback.setDataSource(video.path);
      sourceLoaded = true;
    }
    playback.setTextureView(mTextureView);
    startProgressTimer();
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    // Returning true tells TextureView to release the SurfaceTexture itself.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {

  }

  @OnClick(R.id.action_send)
  void onSendClick() {
    // Worked example: duration 60000, the full range and speed 1 give 8625, which is 8.625 after
    // dividing by 1000 and passes. Speed 0.5 gives 17.25 and shows the warning.
    double timeDiff = 0.14375 * playback.getDuration() * (endProgress - startProgress) / speed;
    if (timeDiff / 1000 > 9) {
      Toasty.warning(getActivity(), getString(R.string.video_editor_warning)).show();
    } else {
      VideoEditedInfo videoEditedInfo = new VideoEditedInfo();

      // Output goes to Movies/Shou, named by the current time in milliseconds.
      File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
      File dir = new File(sdCard.getAbsolutePath(), "Shou");
      if (!dir.exists()) {
        dir.mkdirs();
      }

      videoEditedInfo.speed = speed;
      videoEditedInfo.attachPath = dir.getAbsolutePath()
          + String.format("/%s.mp4", System.currentTimeMillis());
      videoEditedInfo.originalPath = video.path;
      // The accumulated rotation is wrapped to 0, 90, 180 or 270 before it is stored.
      rotation %= 360;
      videoEditedInfo.rotationValue = rotation;
      // These are the on-screen sizes from setupViews, not the video's pixel size.
      videoEditedInfo.originalWidth = playerWidth;
      videoEditedInfo.originalHeight = playerHeight;

      // The longer side is scaled to 848 and both sides are rounded to even numbers. For 1080x1920
      // the factor is 848/1920: width 477 halves to 238.5, which rounds to 239 and gives 478, and
      // the height is 848.
      float scaleFactor;
      if (videoEditedInfo.originalWidth > videoEditedInfo.originalHeight) {
        scaleFactor = 848.0f / videoEditedInfo.originalWidth;
      } else {
        scaleFactor = 848.0f / videoEditedInfo.originalHeight;
      }
      videoEditedInfo.resultWidth =
          Math.round(videoEditedInfo.originalWidth * scaleFactor / 2) * 2;
      videoEditedInfo.resultHeight =
          Math.round(videoEditedInfo.originalHeight * scaleFactor / 2) * 2;
      videoEditedInfo.bitrate = 1100000;
      // Each trim point is its fraction times the player duration, truncated to long and then
      // multiplied by 1000.
      videoEditedInfo.startTime = (long) (playback.getDuration() * startProgress) * 1000;
      videoEditedInfo.endTime = (long) (playback.getDuration() * endProgress) * 1000;

      VideoCoverFragment fragment = VideoCoverFragment.newInstance(videoEditedInfo,
          playerWidth, playerHeight,
          mPlayerLayout.getRotation(),
          mPlayerLayout.getScaleX(),
          mPlayerLayout.getScaleY(), mPlayerLayout.getY());

      // Replacing within root_container and adding to the back stack lets the back button return
      // here. commitAllowingStateLoss still commits if the state was already saved, and playback
      // is paused afterwards.
      FragmentTransaction fragmentTransaction =
          getFragmentManager().beginTransaction();
      fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
      fragmentTransaction.replace(R.id.root_container, fragment);
      fragmentTransaction.addToBackStack(null).commitAllowingStateLoss();
      if (this.playback != null) {
        this.playback.pause();
      }
    }
  }

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
      float pixelWidthHeightRatio) {

  }

  @Override
  public void onVideoPrepared() {
    // When the Video arrived with no duration, the player's reported duration fills it in and the
    // limits set in setupViews are recomputed.
    if (video.duration == 0) {
      video.duration = this.playback.getDuration();
      mSpeedIv.setNoDouble(video.duration < 6000);
      mTimelinePlayView.setMinProgressDiff(3000.0f / video.duration);
    }
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The timer stops with the view; onCreateView or a new surface starts it again.
    stopProgressTimer();
  }

  private void stopProgressTimer() {
    // cancel leaves the field pointing at a finished Timer; startProgressTimer always replaces it.
    if (progressTimer != null) {
      progressTimer.cancel();
    }
  }

  private void startProgressTimer() {
    stopProgressTimer();
    progressTimer = new Timer();
    // The first tick fires at once, then one every 100 ms.
    progressTimer.scheduleAtFixedRate(new ProgressTask(), 0, 100);
  }

  @Override
  public void onLeftProgressChanged(float progress) {
    startProgress = progress;
    // Moving either handle seeks to the trim start, so playback resumes from the left handle.
    this.playback.seekTo((int) ((startProgress * this.playback.getDuration())));
    updateProgress();
  }

  @Override
  public void onRightProgressChanged(float progress) {
    endProgress = progress;
    // The right handle also seeks to the trim start, not to the new end.
    this.playback.seekTo((int) ((startProgress * this.playback.getDuration())));
    updateProgress();
  }

  @Override
  public void onProgressSeek(float progress) {
    // Uses video.duration, which onVideoPrepared fills in when it started at 0.
    this.playback.seekTo((int) (video.duration * progress));
  }

  @Override
  public void pausePlayback() {
    this.playback.pause();
  }

  @Override
  public void resumePlayback() {
    this.playback.start();
  }

  @Override
  public void onPlayerError(PlaybackParameters error) {

  }

  @Override
  public void onFirstFrameRendered() {

  }

  @Override
  public void onLoadingChanged(boolean isLoading) {

  }

  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

  }

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest) {

  }

  private void updateProgress() {
    // The first step keeps playback inside the stored range: past endProgress, it jumps back to
    // startProgress.
    float progress = (float) this.playback.getCurrentPosition() / this.playback.getDuration();
    if (progress > endProgress) {
      this.playback.seekTo((int) ((startProgress * this.playback.getDuration())));
    }

    progress = (float) this.playback.getCurrentPosition() / this.playback.getDuration();
    // Reaching the timeline's right handle pauses playback, resets the indicator to 0 and rewinds
    // to the left handle.
    if (progress >= mTimelinePlayView.getRightProgress()) {
      pausePlayback();
      this.mTimelinePlayView.setProgress(0);
      this.playback.seekTo((int) ((mTimelinePlayView.getLeftProgress() * this.playback.getDuration())));
    } else {
      // Otherwise the position is mapped into the range and clamped to 0..1: left 0.2, right 0.6
      // and position 0.4 give (0.4 - 0.2) / 0.4 = 0.5.
      progress -= this.mTimelinePlayView.getLeftProgress();
      if (progress < 0) {
        progress = 0;
      }
      progress /= (mTimelinePlayView.getRightProgress() - mTimelinePlayView.getLeftProgress());
      if (progress > 1) {
        progress = 1;
      }
      mTimelinePlayView.setProgress(progress);
    }
  }

  private void dispatchMessage(Message msg) {
    switch (msg.what) {
      // progress update posted by ProgressTask
      case 1000:
        // Ticks move the indicator only while the player is playing.
        if (this.playback != null && this.playback.isPlaying()) {
          updateProgress();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Reaches the fragment through WeakHandler and drops messages once get() returns null or the
   * fragment is no longer added.
   */
  private static class MessageHandler extends WeakHandler<VideoEditFragment> {
    public MessageHandler(VideoEditFragment owner) {
      super(owner);
    }

    @Override
    public void handleMessage(Message msg) {
      VideoEditFragment fragment = get();
      if (fragment != null && fragment.isAdded()) {
        fragment.dispatchMessage(msg);
      }
    }
  }

  /**
   * Runs on the Timer's thread and only posts message 1000, leaving the player work to
   * dispatchMessage via handler.
   */
  private class ProgressTask extends TimerTask {
    @Override
    public void run() {
      handler.sendEmptyMessage(1000);
    }
  }
}
