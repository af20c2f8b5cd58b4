/*
 * Shows a strip of thumbnails decoded from a video segment, with a handle the user can drag to set
 * progress. loadVideo opens a MediaMetadataRetriever and records the segment, and onDraw starts
 * frame loading when there are no frames and no task. Each AsyncTask decodes one frame on the
 * thread pool, appends it on the main thread and starts the next index, so thumbnails arrive one
 * at a time, in order. Touches move the handle and report progress from 0 to 1 to a
 * TimelineDelegate. A width change clears the frames so they are decoded again for the new size,
 * and release frees the retriever, bitmaps and task.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.Logger;

public class VideoTimelineView extends View {
	private float progress = 0.0F;
	private long duration;
	private long startTimeMs;
	private int frameWidth;
	private int frameHeight;
	private MediaMetadataRetriever retriever;
	private boolean dragging;
	private Paint paint;
	private Paint paint2;
	private RectF rect;
	private float dragOffset;
	private VideoTimelineView.TimelineDelegate delegate;
	private ArrayList<Bitmap> frames;
	private AsyncTask<Integer, Integer, Bitmap> frameTask;
	/**
	 * Static, so one lock is shared by every instance; release holds it while freeing the
	 * retriever.
	 */
	private static final Object frameLock = new Object();
	/**
	 * Time between thumbnails in milliseconds, set to duration / frameCount when index 0 is
	 * loaded.
	 */
	private long frameInterval;
	private int frameCount;
	/**
	 * Width from the last measure pass; a different width clears the frames.
	 */
	private int lastWidth;
	private boolean roundFrames;
	private Rect roundFrameSrc;
	private Rect roundFrameDst;

	public VideoTimelineView(Context context) {
		this(context, null);
	}

	public VideoTimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.frames = new ArrayList<>();
		this.rect = new RectF();
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setColor(Color.WHITE);
		this.paint2 = new Paint();
		this.paint2.setColor(0x7F000000);
	}

	public float getProgress() {
		return this.progress;
	}

	public void setRoundFrames(boolean roundFrames) {
		this.roundFrames = roundFrames;
		if (this.roundFrames) {
			// Crops the middle 28dp square of each 56dp thumbnail; call this before frames are
			// drawn, because onDraw uses roundFrameDst whenever roundFrames is set.
			this.roundFrameSrc = new Rect(DisplayUtils.dpToPx(14.0F), DisplayUtils.dpToPx(14.0F), DisplayUtils.dpToPx(42.0F), DisplayUtils.dpToPx(42.0F));
			this.roundFrameDst = new Rect();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled;
		done: {
			if (event != null) {
				float x = event.getX();
				float y = event.getY();
				// The track leaves 16dp on each side. If 16dp is 32px and the width is 1000px,
				// trackWidth is 936, and progress 0.5 puts handleX at 500.
				int trackWidth = this.getMeasuredWidth() - DisplayUtils.dpToPx(32.0F);
				int handleX = (int) ((float) trackWidth * this.progress) + DisplayUtils.dpToPx(16.0F);
				int touchSlop = DisplayUtils.dpToPx(12.0F);
				// A press only starts a drag within 12dp either side of the handle.
				if ((float) (handleX - touchSlop) <= x && x <= (float) (touchSlop + handleX) && event.getAction() == MotionEvent.ACTION_DOWN) {
					// Interception is blocked even when the drag does not start below, for example
					// when no video is loaded or y is outside the view.
					this.getParent().requestDisallowInterceptTouchEvent(true);
					if (this.retriever != null && y >= 0.0F && y <= (float) this.getMeasuredHeight()) {
						if (this.delegate != null) {
							this.delegate.onDragStart();
						}

						this.dragging = true;
						// Keeps the finger's distance from the handle so the handle does not jump
						// to the finger on the first move.
						this.dragOffset = (float) ((int) (x - (float) handleX));
						this.invalidate();
						handled = true;
						return handled;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (this.dragging) {
						if (this.delegate != null) {
							this.delegate.onDragEnd();
						}

						this.dragging = false;
						handled = true;
						break done;
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE && this.dragging) {
					// Clamped to [16dp, 16dp + trackWidth], so progress stays in 0..1. With the
					// numbers above, x 600 and dragOffset 4 give position 596 and progress (596 -
					// 32) / 936 ≈ 0.603.
					int position = (int) (x - this.dragOffset);
					if (position < DisplayUtils.dpToPx(16.0F)) {
						position = DisplayUtils.dpToPx(16.0F);
					} else if (position > DisplayUtils.dpToPx(16.0F) + trackWidth) {
						position = DisplayUtils.dpToPx(16.0F) + trackWidth;
					}

					this.progress = (float) (position - DisplayUtils.dpToPx(16.0F)) / (float) trackWidth;
					if (this.delegate != null) {
						this.delegate.onProgressChanged(this.progress);
					}

					this.invalidate();
					handled = true;
					return handled;
				}
			}

			// Reached for presses away from the handle, for up or cancel with no drag in progress,
			// and for moves while not dragging.
			handled = false;
		}

		return handled;
	}

	public void setColor(int color) {
		this.paint.setColor(color);
	}

	/**
	 * Times are in milliseconds, since decodeFrame multiplies them by 1000 for getFrameAtTime. No
	 * frames are decoded here; the next onDraw starts loading.
	 */
	public void loadVideo(String path, long startTime, long endTime) {
		this.release();
		this.retriever = new MediaMetadataRetriever();
		this.retriever.setDataSource(path);
		this.duration = endTime - startTime;
		this.startTimeMs = startTime;
		this.invalidate();
	}

	public void setDelegate(VideoTimelineView.TimelineDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Index 0 sets the layout. Round frames are 56dp squares spaced 28dp apart, so a 360dp view
	 * gets ceil(344 / 28) = 13. Square frames get floor(344 / 56) = 6 columns, each widened to
	 * ceil(344 / 6) = 58dp to fill the row.
	 */
	private void loadFrame(int index) {
		if (this.retriever != null) {
			if (index == 0) {
				if (this.roundFrames) {
					this.frameWidth = this.frameHeight = DisplayUtils.dpToPx(56.0F);
					this.frameCount = (int) Math.ceil((float) (this.getMeasuredWidth() - DisplayUtils.dpToPx(16.0F)) / ((float) this.frameHeight / 2.0F));
				} else {
					this.frameHeight = DisplayUtils.dpToPx(56.0F);
					this.frameCount = (this.getMeasuredWidth() - DisplayUtils.dpToPx(16.0F)) / this.frameHeight;
					this.frameWidth = (int) Math.ceil((float) (this.getMeasuredWidth() - DisplayUtils.dpToPx(16.0F)) / (float) this.frameCount);
				}

				this.frameInterval = this.duration / (long) this.frameCount;
			}

			// Indices run from 0 up to and including frameCount, because addFrame starts the next
			// load while frameNum < frameCount.
			this.frameTask = new AsyncTask<Integer, Integer, Bitmap>() {
				private int frameNum = 0;

				@Override
				protected Bitmap doInBackground(Integer... params) {
					return this.decodeFrame(params);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					this.addFrame(bitmap);
				}

				protected Bitmap decodeFrame(Integer... params) {
					this.frameNum = params[0].intValue();
					Bitmap result = null;
					if (!this.isCancelled()) {
						Bitmap frame = null;
						try {
							// getFrameAtTime takes microseconds. OPTION_CLOSEST_SYNC takes the
							// nearest sync frame rather than the exact time.
							frame = VideoTimelineView.this.retriever.getFrameAtTime((VideoTimelineView.this.startTimeMs + VideoTimelineView.this.frameInterval * (long) this.frameNum) * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
							if (!this.isCancelled()) {
								if (frame != null) {
									// Scales to cover the slot and centres the result, so the
									// bitmap bounds crop the overflow. A 1280x720 frame in a
									// 112x112 slot takes scale 0.1556, becomes 199x112 and is
									// drawn from left -43.
									result = Bitmap.createBitmap(VideoTimelineView.this.frameWidth, VideoTimelineView.this.frameHeight, frame.getConfig());
									Canvas canvas = new Canvas(result);
									float scaleX = (float) VideoTimelineView.this.frameWidth / (float) frame.getWidth();
									float scaleY = (float) VideoTimelineView.this.frameHeight / (float) frame.getHeight();
									float scale = scaleX > scaleY ? scaleX : scaleY;
									int scaledWidth = (int) ((float) frame.getWidth() * scale);
									int scaledHeight = (int) ((float) frame.getHeight() * scale);
									int left = (VideoTimelineView.this.frameWidth - scaledWidth) / 2;
									int top = (VideoTimelineView.this.frameHeight - scaledHeight) / 2;
									Rect src = new Rect(0, 0, frame.getWidth(), frame.getHeight());
									Rect dst = new Rect(left, top, left + scaledWidth, top + scaledHeight);
									canvas.drawBitmap(frame, src, dst, null);
									frame.recycle();
								} else {
									result = frame;
								}
							}
						} catch (Exception e) {
							// falls back to the unscaled frame, if one was fetched
							result = frame;
							Logger.error("VideoTimelinePlayView", e.getMessage());
						}
					}

					return result;
				}

				protected void addFrame(Bitmap bitmap) {
					if (!this.isCancelled()) {
						VideoTimelineView.this.frames.add(bitmap);
						VideoTimelineView.this.invalidate();
						if (this.frameNum < VideoTimelineView.this.frameCount) {
							VideoTimelineView.this.loadFrame(this.frameNum + 1);
						}
					}

				}
			};
			// Only params[0], the frame index, is read.
			this.frameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{index, null, null});
		}

	}

	/**
	 * The task is cancelled with interruption, and addFrame checks isCancelled, so a decode that
	 * finishes later is not appended to the emptied list.
	 */
	public void release() {
		Object frameLock = VideoTimelineView.frameLock;
		synchronized (frameLock) {
			try {
				if (this.retriever != null) {
					this.retriever.release();
					this.retriever = null;
				}
			} catch (Exception e) {
				Logger.errorWithThrowable("VideoTimelineView", e);
			}

		}
		Iterator iterator = this.frames.iterator();
		while (iterator.hasNext()) {
			Bitmap bitmap = (Bitmap) iterator.next();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		this.frames.clear();
		if (this.frameTask != null) {
			this.frameTask.cancel(true);
			this.frameTask = null;
		}

	}

	public void setProgress(float progress) {
		this.progress = progress;
		this.invalidate();
	}

	/**
	 * Unlike release, keeps the retriever, so the next onDraw finds no frames and no task, and
	 * restarts at index 0 with the layout worked out again.
	 */
	public void clearFrames() {
		Iterator iterator = this.frames.iterator();

		while (iterator.hasNext()) {
			Bitmap bitmap = (Bitmap) iterator.next();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		this.frames.clear();
		if (this.frameTask != null) {
			this.frameTask.cancel(true);
			this.frameTask = null;
		}

		this.invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// lastWidth starts at 0, so the first measure also clears, with nothing to free.
		if (this.lastWidth != width) {
			this.clearFrames();
			this.lastWidth = width;
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Unlike onTouchEvent, which uses width minus 32dp, this uses width minus 36dp; the clip
		// runs from 16dp to 20dp + trackWidth across and from 4dp to 64dp down.
		int trackWidth = this.getMeasuredWidth() - DisplayUtils.dpToPx(36.0F);
		int left = DisplayUtils.dpToPx(16.0F);
		int right = DisplayUtils.dpToPx(16.0F) + trackWidth;
		canvas.save();
		canvas.clipRect(DisplayUtils.dpToPx(16.0F), DisplayUtils.dpToPx(4.0F), DisplayUtils.dpToPx(20.0F) + trackWidth, DisplayUtils.dpToPx(64.0F));
		// After the first load, frameTask stays non-null, so loading is not started again until
		// clearFrames or release resets it.
		if (this.frames.isEmpty() && this.frameTask == null) {
			this.loadFrame(0);
		} else {
			// A null bitmap is skipped, but column still advances, so later thumbnails stay in
			// their time slots.
			for (int index = 0, column = 0; index < this.frames.size(); ++index) {
				Bitmap bitmap = (Bitmap) this.frames.get(index);
				if (bitmap != null) {
					int frameLeft = DisplayUtils.dpToPx(16.0F);
					int offset;
					if (this.roundFrames) {
						// Round thumbnails step by 28dp and are drawn 28dp wide, so they sit edge
						// to edge.
						offset = this.frameWidth / 2;
					} else {
						offset = this.frameWidth;
					}

					offset *= column;
					int frameTop = DisplayUtils.dpToPx(6.0F);
					if (this.roundFrames) {
						this.roundFrameDst.set(frameLeft + offset, frameTop, frameLeft + offset + DisplayUtils.dpToPx(28.0F), frameTop + DisplayUtils.dpToPx(28.0F));
						canvas.drawBitmap(bitmap, this.roundFrameSrc, this.roundFrameDst, null);
					} else {
						canvas.drawBitmap(bitmap, frameLeft + offset, frameTop, null);
					}
				}

				++column;
			}
		}

		int top = DisplayUtils.dpToPx(6.0F);
		int bottom = DisplayUtils.dpToPx(64.0F);
		canvas.drawRect(DisplayUtils.dpToPx(16.0F), top, left, DisplayUtils.dpToPx(62.0F), this.paint2);
		canvas.drawRect(DisplayUtils.dpToPx(4.0F) + right, top, DisplayUtils.dpToPx(16.0F) + trackWidth + DisplayUtils.dpToPx(4.0F), DisplayUtils.dpToPx(62.0F), this.paint2);
		// Bars of the current paint colour frame the strip: 2dp on the left and on the right, and
		// along the top (4dp to 6dp) and the bottom (62dp to 64dp).
		canvas.drawRect(left, DisplayUtils.dpToPx(4.0F), DisplayUtils.dpToPx(2.0F) + left, bottom, this.paint);
		canvas.drawRect(DisplayUtils.dpToPx(2.0F) + right, DisplayUtils.dpToPx(4.0F), DisplayUtils.dpToPx(4.0F) + right, bottom, this.paint);
		canvas.drawRect(DisplayUtils.dpToPx(2.0F) + left, DisplayUtils.dpToPx(4.0F), DisplayUtils.dpToPx(4.0F) + right, top, this.paint);
		canvas.drawRect(DisplayUtils.dpToPx(2.0F) + left, bottom - DisplayUtils.dpToPx(2.0F), DisplayUtils.dpToPx(4.0F) + right, bottom, this.paint);
		canvas.restore();
		// The handle is drawn after restore, so the clip does not cut it. A 3dp dark bar under a
		// 2dp bar in the paint colour gives it an outline, from 2dp to 66dp.
		float position = DisplayUtils.dpToPx(18.0F) + trackWidth * this.progress;
		this.rect.set(position - (float) DisplayUtils.dpToPx(1.5F), DisplayUtils.dpToPx(2.0F), position + (float) DisplayUtils.dpToPx(1.5F), DisplayUtils.dpToPx(66.0F));
		canvas.drawRoundRect(this.rect, DisplayUtils.dpToPx(1.0F), DisplayUtils.dpToPx(1.0F), this.paint2);
		this.rect.set(position - (float) DisplayUtils.dpToPx(1.0F), DisplayUtils.dpToPx(2.0F), position + (float) DisplayUtils.dpToPx(1.0F), DisplayUtils.dpToPx(66.0F));
		canvas.drawRoundRect(this.rect, DisplayUtils.dpToPx(1.0F), DisplayUtils.dpToPx(1.0F), this.paint);
	}

	/**
	 * Called from onTouchEvent: onDragStart when a press lands on the handle, onProgressChanged
	 * with 0..1 on each move, and onDragEnd on up or cancel.
	 */
	public interface TimelineDelegate {
		void onProgressChanged(float progress);

		void onDragStart();

		void onDragEnd();
	}
}
