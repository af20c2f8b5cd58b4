/*
 * Draws a trim strip over a video and turns drags on it into trim and seek positions. setVideoPath
 * reads the clip's length; the next onDraw, once the view has a width, starts a background task
 * that fills the frames list with cropped thumbnails as they arrive. clearFrames cancels that task
 * and frees the bitmaps when the path, the track width or the window attachment changes.
 * onTouchEvent picks which part a press grabs, clamps each move into leftProgress, rightProgress
 * or progress and calls the delegate; onDraw reads those same fields to place the dimmed areas,
 * handles, play head and length text.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.shou.android.R;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.Logger;

/**
 * Trim strip for a video: thumbnails across the clip, a left and a right handle that bound the
 * kept part, and a play head inside it. Handle positions are fractions of the whole clip (0..1)
 * and stay at least the minimum difference apart. The play head's progress is a fraction of the
 * kept part. Under the strip is the kept length at the current speed. Dragging a handle or the
 * play head pauses playback, reports the new position, and resumes on release.
 */
public class VideoTimelinePlayView extends View {

    /** Hears the user move the handles and the play head. */
    public interface TimelineListener {
        /**
         * Gets the new left handle position as a fraction of the whole clip, on each move of a
         * left-handle drag.
         */
        void onLeftProgressChanged(float progress);

        void onRightProgressChanged(float progress);

        /** progress is a fraction of the whole clip. */
        void onProgressSeek(float progress);

        /**
         * Called when a press grabs a handle or the play head, before any move is reported.
         */
        void pausePlayback();

        /**
         * Called when a grabbed press ends, by lifting or by being cancelled.
         */
        void resumePlayback();
    }

    /**
     * Which part the current press holds; DRAG_NONE between presses, so moves and releases of a
     * gesture that grabbed nothing are ignored.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_LEFT = 1;
    private static final int DRAG_RIGHT = 2;
    private static final int DRAG_PLAY = 3;

    /**
     * Blank space on each side of the track: fraction 0 sits at x = inset and fraction 1 at width
     * - inset.
     */
    private final int inset = DisplayUtils.dpToPx(16.0F);
    private final int handleWidth = DisplayUtils.dpToPx(12.0F);
    private final int frameTop = DisplayUtils.dpToPx(4.0F);
    private final int frameHeight = DisplayUtils.dpToPx(48.0F);
    private final int border = DisplayUtils.dpToPx(2.0F);
    /**
     * Extra reach around each handle and the play head, so a press need not land exactly on a
     * few-pixel target.
     */
    private final int touchSlop = DisplayUtils.dpToPx(12.0F);

    private final Paint dimPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String videoPath;
    private long durationMs;
    private float leftProgress = 0.0F;
    private float rightProgress = 1.0F;
    /**
     * A fraction of the kept part, not of the clip; playFraction maps it onto the clip.
     */
    private float progress = 0.0F;
    /**
     * Starts at 0, so until setMinProgressDiff is called the handles may meet.
     */
    private float minProgressDiff = 0.0F;
    private float speed = 1.0F;

    private TimelineListener delegate;
    private int dragging = DRAG_NONE;
    /**
     * Distance from the grabbed part's x to the finger at the press, kept so the part holds its
     * place under the finger instead of jumping to it.
     */
    private float dragOffset;

    /**
     * Thumbnails in slot order; an entry is null where no frame could be taken.
     */
    private final List<Bitmap> frames = new ArrayList<>();
    /**
     * Stays set after the task finishes, so onDraw starts no second load until clearFrames resets
     * it.
     */
    private AsyncTask<Void, Bitmap, Void> frameTask;
    /**
     * The track width the current frames were cut for.
     */
    private int framesWidth;

    public VideoTimelinePlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(ContextCompat.getColor(context, R.color.video_timeline_dim));
        handlePaint.setColor(ContextCompat.getColor(context, R.color.video_timeline_handle));
        textPaint.setColor(ContextCompat.getColor(context, R.color.video_timeline_text));
        textPaint.setTextSize(DisplayUtils.spToPx(context, 12.0F));
        textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /** Reads the clip's length and loads its thumbnails once the view is laid out. */
    public void setVideoPath(String path) {
        videoPath = path;
        // Reset first, so a failed read leaves 0, which keeps onDraw from loading frames and shows
        // the length as 0:00.
        durationMs = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                durationMs = Long.parseLong(duration);
            }
        } catch (Exception e) {
            Logger.error("VideoTimelinePlayView", e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.errorWithThrowable("VideoTimelinePlayView", e);
            }
        }
        // Drops the old clip's thumbnails and stops their loading; the invalidate lets onDraw
        // start loading for the new path.
        clearFrames();
        invalidate();
    }

    public void setDelegate(TimelineListener delegate) {
        this.delegate = delegate;
    }

    /** The smallest kept part, as a fraction of the clip. */
    public void setMinProgressDiff(float minProgressDiff) {
        // Only later drags honour it; the current handles are not moved.
        this.minProgressDiff = minProgressDiff;
    }

    /** The playback speed; the kept length shown under the strip is divided by it. */
    public void setSpeed(float speed) {
        this.speed = speed;
        invalidate();
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    /** Moves the play head; progress is a fraction of the kept part. */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    private int trackWidth() {
        // Zero or negative before layout, which onTouchEvent and onDraw check for.
        return getWidth() - 2 * inset;
    }

    private float xOf(float fraction) {
        // Example: inset 48 px and a 1000 px track put fraction 0.25 at x = 298.
        return inset + trackWidth() * fraction;
    }

    private float playFraction() {
        // Example: handles at 0.2 and 0.6 with progress 0.5 place the play head at 0.4 of the
        // clip.
        return leftProgress + (rightProgress - leftProgress) * progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The frame row, the bottom border and 24 dp for the length text below it.
        int height = frameTop + frameHeight + border + DisplayUtils.dpToPx(24.0F);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        int trackWidth = trackWidth();
        if (trackWidth <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float leftX = xOf(leftProgress);
                float rightX = xOf(rightProgress);
                float playX = xOf(playFraction());
                // The left handle's zone runs from its outer edge minus slop to its track position
                // plus slop; it is checked first, so where zones overlap the left handle wins,
                // then the right, then the play head.
                if (x >= leftX - handleWidth - touchSlop && x <= leftX + touchSlop) {
                    dragging = DRAG_LEFT;
                    dragOffset = x - leftX;
                } else if (x >= rightX - touchSlop && x <= rightX + handleWidth + touchSlop) {
                    dragging = DRAG_RIGHT;
                    dragOffset = x - rightX;
                } else if (Math.abs(x - playX) <= touchSlop) {
                    dragging = DRAG_PLAY;
                    dragOffset = x - playX;
                } else {
                    // Returning false for an ACTION_DOWN means this view gets no more events of
                    // that gesture.
                    return false;
                }
                // Keeps a scrolling parent from taking the gesture over mid-drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (delegate != null) {
                    delegate.pausePlayback();
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging == DRAG_NONE) {
                    return false;
                }
                // Example: inset 48, track 1000, left handle at x 248 pressed at 240 (offset -8);
                // the finger at 340 gives (340 + 8 - 48) / 1000 = 0.3.
                float fraction = (x - dragOffset - inset) / trackWidth;
                fraction = Math.max(0.0F, Math.min(1.0F, fraction));
                if (dragging == DRAG_LEFT) {
                    // Stays at least minProgressDiff left of the right handle; progress is reset
                    // so the play head returns to the new start.
                    leftProgress = Math.max(0.0F, Math.min(fraction, rightProgress - minProgressDiff));
                    progress = 0.0F;
                    if (delegate != null) {
                        delegate.onLeftProgressChanged(leftProgress);
                    }
                } else if (dragging == DRAG_RIGHT) {
                    // At least minProgressDiff right of the left handle and at most 1.
                    rightProgress = Math.min(1.0F, Math.max(fraction, leftProgress + minProgressDiff));
                    progress = 0.0F;
                    if (delegate != null) {
                        delegate.onRightProgressChanged(rightProgress);
                    }
                } else {
                    // The play head stays inside the kept part; the delegate gets the clip
                    // fraction while progress stores the kept-part fraction, so handles 0.2 and
                    // 0.6 with position 0.5 give progress 0.75.
                    float position = Math.max(leftProgress, Math.min(rightProgress, fraction));
                    float kept = rightProgress - leftProgress;
                    // The kept > 0 check avoids dividing by zero when the handles meet.
                    progress = kept > 0 ? (position - leftProgress) / kept : 0.0F;
                    if (delegate != null) {
                        delegate.onProgressSeek(position);
                    }
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragging == DRAG_NONE) {
                    return false;
                }
                dragging = DRAG_NONE;
                if (delegate != null) {
                    delegate.resumePlayback();
                }
                invalidate();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int trackWidth = trackWidth();
        if (trackWidth <= 0) {
            return;
        }
        // A new width needs new slots, so the old frames are dropped and loaded again below.
        if (framesWidth != trackWidth) {
            clearFrames();
            framesWidth = trackWidth;
        }
        // Loads only when nothing is loaded or loading and the clip's length is known.
        if (frames.isEmpty() && frameTask == null && videoPath != null && durationMs > 0) {
            loadFrames(trackWidth);
        }

        int frameBottom = frameTop + frameHeight;
        canvas.save();
        // The clip hides whatever part of the last slot runs past the track's right end.
        canvas.clipRect(inset, frameTop, inset + trackWidth, frameBottom);
        int count = frames.size();
        for (int i = 0; i < count; i++) {
            Bitmap frame = frames.get(i);
            if (frame != null) {
                // All slots share one width, so frame i starts at inset + i * slot width.
                canvas.drawBitmap(frame, inset + i * frame.getWidth(), frameTop, null);
            }
        }
        canvas.restore();

        float leftX = xOf(leftProgress);
        float rightX = xOf(rightProgress);
        // Dims the parts that are cut away.
        canvas.drawRect(inset, frameTop, leftX, frameBottom, dimPaint);
        canvas.drawRect(rightX, frameTop, inset + trackWidth, frameBottom, dimPaint);
        // Frame around the kept part: the two handles and lines along the top and bottom.
        int top = frameTop - border;
        int bottom = frameBottom + border;
        // The handles sit outside the kept part and reach border above and below the frames.
        canvas.drawRect(leftX - handleWidth, top, leftX, bottom, handlePaint);
        canvas.drawRect(rightX, top, rightX + handleWidth, bottom, handlePaint);
        canvas.drawRect(leftX, top, rightX, frameTop, handlePaint);
        canvas.drawRect(leftX, frameBottom, rightX, bottom, handlePaint);
        // Play head.
        float playX = xOf(playFraction());
        canvas.drawRect(playX - border / 2.0F, top, playX + border / 2.0F, bottom, handlePaint);

        // Example: handles 0.25 and 0.75 of a 90000 ms clip at speed 1.5 give 0.5 * 90000 / 1.5 =
        // 30000 ms, shown as 0:30.
        long keptMs = (long) ((rightProgress - leftProgress) * durationMs / speed);
        long seconds = keptMs / 1000;
        String length = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        canvas.drawText(length, inset + trackWidth, bottom + DisplayUtils.dpToPx(16.0F), textPaint);
    }

    /**
     * Thumbnails are taken in the background, one per frame slot across the track, each cropped
     * to fill its slot, and shown as they arrive.
     */
    private void loadFrames(final int trackWidth) {
        // Copied into finals so the background thread uses this call's values even if setVideoPath
        // changes the fields.
        final String path = videoPath;
        final long duration = durationMs;
        // Slots about as wide as the frames are high: a 1000 px track with 144 px frames gets
        // ceil(6.94) = 7 slots of ceil(142.86) = 143 px, 1001 px in all, the last pixel clipped in
        // onDraw.
        final int slots = Math.max(1, (int) Math.ceil(trackWidth / (float) frameHeight));
        final int slotWidth = (int) Math.ceil(trackWidth / (float) slots);
        final int slotHeight = frameHeight;

        frameTask = new AsyncTask<Void, Bitmap, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    for (int i = 0; i < slots && !isCancelled(); i++) {
                        // Slot i takes the frame at i/slots of the clip, in microseconds: a 10000
                        // ms clip with 7 slots gives 4285714 for slot 3.
                        long timeUs = duration * 1000L * i / slots;
                        Bitmap frame = retriever.getFrameAtTime(timeUs,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        // publishProgress hands each bitmap to the main thread one at a time, so
                        // thumbnails appear as they are made.
                        publishProgress(frame == null ? null : crop(frame, slotWidth, slotHeight));
                    }
                } catch (Exception e) {
                    Logger.error("VideoTimelinePlayView", e.getMessage());
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        Logger.errorWithThrowable("VideoTimelinePlayView", e);
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Bitmap... values) {
                // A cancelled task's late results are not added, so they never land in the list of
                // a newer load.
                if (!isCancelled()) {
                    // A missing frame still takes its slot.
                    frames.add(values[0]);
                    invalidate();
                }
            }
        };
        frameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Scales the frame to cover width x height and cuts the overflow evenly from both sides. */
    private static Bitmap crop(Bitmap frame, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The larger scale makes the frame cover both sides: a 1280x720 frame into 143x144 gives
        // scales 0.112 and 0.2, so 256x144, drawn from x = -56.
        float scale = Math.max(width / (float) frame.getWidth(), height / (float) frame.getHeight());
        int scaledWidth = (int) (frame.getWidth() * scale);
        int scaledHeight = (int) (frame.getHeight() * scale);
        int left = (width - scaledWidth) / 2;
        int top = (height - scaledHeight) / 2;
        canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()),
                new Rect(left, top, left + scaledWidth, top + scaledHeight), null);
        // The source frame is recycled here, so crop takes ownership of it.
        frame.recycle();
        return result;
    }

    private void clearFrames() {
        if (frameTask != null) {
            // Cancelled first so the task stops adding frames; cancel(true) also interrupts its
            // thread.
            frameTask.cancel(true);
            frameTask = null;
        }
        for (Bitmap frame : frames) {
            if (frame != null) {
                frame.recycle();
            }
        }
        // An empty list with frameTask null lets the next onDraw start a new load.
        frames.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view may come back (the editor keeps its views): the frames load again on the next
        // draw.
        clearFrames();
    }
}
