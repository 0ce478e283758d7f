/*
 * Draws a strip of video frames with the kept range left clear, the rest dimmed, white handles at
 * both ends and a playback mark, and turns drags into changes of that range. setVideoSource sets
 * the duration, the length limits and the starting range, reusing a range from saved state when it
 * still fits. requestFrames submits one Glide frame request per slot of the strip, once per source
 * and width; onDraw draws whatever frames, frameRects and lastFrameRects hold at the time. Times
 * map linearly to x between the side paddings through timeToX. A touch picks its target on down,
 * moveBy clamps each move, and lifting the finger reports the new start.
 */
package com.norvenia.photolab.fragments.videotrimmer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.Collections;
import java.util.List;

import kotlin.Pair;

/**
 * The timeline of a video (a strip of its frames) with the part to keep between two handles.
 * Dragging a handle moves that end, dragging between them moves the whole part; the part stays
 * between the minimum and maximum length. The listener learns the new start when the finger is
 * lifted. Positions are in milliseconds of the whole video.
 */
public class VideoTrimmerView extends View {

    /** Told the start of the part after the user moved it. */
    public interface OnMoveListener {
        void onTrimPositionMoved(long position);
    }

    /**
     * The part a drag grabbed. It is chosen on ACTION_DOWN and kept until the finger is lifted or
     * the gesture is cancelled.
     */
    private static final int TARGET_NONE = 0;
    private static final int TARGET_START = 1;
    private static final int TARGET_END = 2;
    private static final int TARGET_WINDOW = 3;

    /** Frames of the strip, in order, and where they are drawn (all but the last). */
    public List<Bitmap> frames = Collections.emptyList();
    public List<Rect> frameRects = Collections.emptyList();
    /** Source and destination of the last frame, which is cut to the width left. */
    public Pair<Rect, RectF> lastFrameRects;
    /**
     * 48dp high. It is also the frame width until the video's size is known, so frames start out
     * square.
     */
    public final int timelineHeight;
    public int frameWidth;
    public final int sidePadding;

    /**
     * The handles lie outside the range, the start handle to the left of start and the end handle
     * to the right of end, so the kept frames stay uncovered.
     */
    private final int handleWidth;
    private final Paint dimPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint positionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Uri videoUri;
    private long durationMs;
    private int videoWidth;
    private int videoHeight;
    private long minDuration;
    private long maxDuration;
    /**
     * In milliseconds. Once a source is set, 0 <= start, end <= durationMs and minDuration <= end
     * - start <= maxDuration; moveBy keeps this true on every change.
     */
    private long trimStartInMillis;
    private long trimEndInMillis;
    private long currentPosition;
    /**
     * Keeps frames from being requested again on each layout. It is reset when the source or the
     * width changes.
     */
    private boolean framesRequested;
    /** A part restored from the saved state, applied by setVideoSource. */
    private long restoredStart = -1;
    private long restoredEnd = -1;

    private OnMoveListener onMoveListener;
    private int touchTarget = TARGET_NONE;
    /**
     * The x of the last move that was applied, not of the last event, so small moves add up.
     */
    private float lastTouchX;
    private boolean moved;

    public VideoTrimmerView(Context context) {
        this(context, null);
    }

    public VideoTrimmerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTrimmerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // Sizes in dp are converted once with the screen density; for example, density 2.0 gives
        // 96, 32 and 24 px.
        timelineHeight = Math.round(48 * density);
        sidePadding = Math.round(16 * density);
        handleWidth = Math.round(12 * density);
        frameWidth = timelineHeight;
        // dimPaint covers the strip outside the kept range, handlePaint draws the handles and
        // frame lines, and positionPaint draws the playback mark.
        dimPaint.setColor(0x99000000);
        handlePaint.setColor(0xFFFFFFFF);
        handlePaint.setStrokeWidth(2 * density);
        positionPaint.setColor(0xFFFFC107);
        positionPaint.setStrokeWidth(2 * density);
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public long getTrimStartInMillis() {
        return trimStartInMillis;
    }

    public long getTrimEndInMillis() {
        return trimEndInMillis;
    }

    public void setOnMoveListener(OnMoveListener listener) {
        onMoveListener = listener;
    }

    /** Moves the playback mark. */
    public void setCurrentPosition(long position) {
        currentPosition = position;
        invalidate();
    }

    /**
     * The video to trim: its length, size and the shortest and longest part allowed. The part
     * starts at the beginning and is as long as allowed, unless a saved part fits.
     */
    public void setVideoSource(Uri uri, long durationMs, int width, int height, int minDuration, int maxDuration) {
        this.videoUri = uri;
        // A negative duration becomes 0. The minimum is capped by the duration, and the maximum
        // lies between the minimum and the duration. For example, duration 5000 with min 3000 and
        // max 10000 gives min 3000 and max 5000; duration 2000 gives 2000 and 2000.
        this.durationMs = Math.max(0, durationMs);
        this.videoWidth = width;
        this.videoHeight = height;
        this.minDuration = Math.min(minDuration, this.durationMs);
        this.maxDuration = Math.max(this.minDuration, Math.min(maxDuration, this.durationMs));
        // A restored range is used only if it starts at 0 or later, ends within the video and its
        // length fits the limits. The default -1 fails the first test, so a fresh view gets 0 to
        // maxDuration.
        long length = restoredEnd - restoredStart;
        if (restoredStart >= 0 && restoredEnd <= this.durationMs
                && length >= this.minDuration && length <= this.maxDuration) {
            trimStartInMillis = restoredStart;
            trimEndInMillis = restoredEnd;
        } else {
            trimStartInMillis = 0;
            trimEndInMillis = this.maxDuration;
        }
        // Restored values are used once, so a later source starts from its own defaults.
        restoredStart = -1;
        restoredEnd = -1;
        currentPosition = trimStartInMillis;
        // Reset so the new video's frames are loaded. If the view has no width yet, requestFrames
        // returns early and onSizeChanged tries again.
        framesRequested = false;
        requestFrames();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the width decides the frame count. Height changes keep the loaded frames, since
        // frames are always timelineHeight high.
        if (w != oldw) {
            framesRequested = false;
            requestFrames();
        }
    }

    /** Loads as many frames, evenly spread over the video, as fit the strip. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void requestFrames() {
        int stripWidth = getWidth() - 2 * sidePadding;
        if (framesRequested || videoUri == null || durationMs <= 0 || stripWidth <= 0) {
            return;
        }
        framesRequested = true;
        // Keeps the video's aspect ratio at the strip's height. For example, 1920x1080 at 96 px
        // high gives 96*1920/1080 = 170 px with integer division. The floor of 1 keeps the
        // division below from dividing by zero.
        frameWidth = videoWidth > 0 && videoHeight > 0
                ? Math.max(1, timelineHeight * videoWidth / videoHeight) : timelineHeight;
        // Ceiling division, so the strip is fully covered. For example, a 1000 px strip with 170
        // px frames needs (1000+169)/170 = 6 frames, and the last one overhangs and is cut.
        int count = (stripWidth + frameWidth - 1) / frameWidth;
        Bitmap[] bitmaps = new Bitmap[count];
        for (int i = 0; i < count; i++) {
            // Frame i is taken at i/count of the video, in microseconds as Glide's frame()
            // expects. For example, 10 s and 6 frames gives 0, 1666666, 3333333 µs and so on.
            // Multiplying before dividing keeps the precision.
            long timeUs = durationMs * 1000L * i / count;
            RequestBuilder builder = Glide.with(getContext()).asBitmap().load(videoUri)
                    .frame(timeUs)
                    .override(frameWidth, timelineHeight)
                    .centerCrop();
            builder.listener(new VideoFrameRequestListener(bitmaps, i, this)).submit();
        }
    }

    /**
     * Maps 0 to sidePadding and durationMs to width - sidePadding. For example, width 1032,
     * padding 16 and duration 10000 put 5000 ms at 16 + 1000*0.5 = 516. With no duration, every
     * time maps to the left edge.
     */
    private float timeToX(long time) {
        float stripWidth = getWidth() - 2f * sidePadding;
        return sidePadding + (durationMs <= 0 ? 0 : stripWidth * time / durationMs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The strip is centred vertically in the view.
        float top = getHeight() / 2f - timelineHeight / 2f;
        float bottom = top + timelineHeight;
        // Read once into locals, so the loop uses one pair of lists even if the fields are
        // replaced meanwhile. Only indexes present in both lists are drawn.
        List<Bitmap> frames = this.frames;
        List<Rect> rects = frameRects;
        for (int i = 0; i < rects.size() && i < frames.size(); i++) {
            canvas.drawBitmap(frames.get(i), null, rects.get(i), null);
        }
        Pair<Rect, RectF> last = lastFrameRects;
        if (last != null && !frames.isEmpty()) {
            canvas.drawBitmap(frames.get(frames.size() - 1), last.getFirst(), last.getSecond(), null);
        }
        // Without a source, only the frames are drawn: no range, handles or mark.
        if (videoUri == null) {
            return;
        }

        float start = timeToX(trimStartInMillis);
        float end = timeToX(trimEndInMillis);
        // Dims the strip left of start and right of end. Then come the handles outside the range
        // and lines along the top and bottom of the kept part.
        canvas.drawRect(sidePadding, top, start, bottom, dimPaint);
        canvas.drawRect(end, top, getWidth() - sidePadding, bottom, dimPaint);
        canvas.drawRect(start - handleWidth, top, start, bottom, handlePaint);
        canvas.drawRect(end, top, end + handleWidth, bottom, handlePaint);
        canvas.drawLine(start, top, end, top, handlePaint);
        canvas.drawLine(start, bottom, end, bottom, handlePaint);
        // The mark is clamped into the range, so a playback position outside it is drawn at the
        // nearest edge.
        float position = timeToX(Math.max(trimStartInMillis, Math.min(trimEndInMillis, currentPosition)));
        canvas.drawLine(position, top, position, bottom, positionPaint);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to the parent until a video with a length is set.
        if (videoUri == null || durationMs <= 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float start = timeToX(trimStartInMillis);
                float end = timeToX(trimEndInMillis);
                // Each handle reacts within twice its width of its centre. The start handle wins
                // only in the left half of the range, so close handles can still be told apart.
                // For example, with start at 200 px, end at 220 px and handleWidth 24, a touch at
                // 215 is near both centres (188 and 232), but it is past the midpoint 210, so it
                // grabs the end.
                float slop = handleWidth * 2f;
                if (Math.abs(x - (start - handleWidth / 2f)) <= slop && x <= (start + end) / 2) {
                    touchTarget = TARGET_START;
                } else if (Math.abs(x - (end + handleWidth / 2f)) <= slop) {
                    touchTarget = TARGET_END;
                } else if (x > start && x < end) {
                    touchTarget = TARGET_WINDOW;
                } else {
                    touchTarget = TARGET_NONE;
                    return false;
                }
                lastTouchX = x;
                moved = false;
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float stripWidth = getWidth() - 2f * sidePadding;
                // Turns pixels into milliseconds. For example, a 1000 px strip over 10000 ms makes
                // a 5 px move 50 ms.
                long delta = Math.round((x - lastTouchX) / stripWidth * durationMs);
                // lastTouchX is left unchanged here, so moves worth less than half a millisecond
                // add up until they count.
                if (delta == 0) {
                    return true;
                }
                lastTouchX = x;
                moveBy(delta);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A cancel is handled like a lift. The listener is told only when the range
                // changed, and it gets the new start.
                touchTarget = TARGET_NONE;
                if (moved && onMoveListener != null) {
                    onMoveListener.onTrimPositionMoved(trimStartInMillis);
                }
                moved = false;
                return true;
            }
            default:
                return true;
        }
    }

    private void moveBy(long delta) {
        long start = trimStartInMillis;
        long end = trimEndInMillis;
        if (touchTarget == TARGET_START) {
            // The start may move only while the length stays within the limits and the start stays
            // at 0 or later. For example, end 8000, min 2000 and max 5000 allow a start from 3000
            // to 6000.
            start = clamp(start + delta, Math.max(0, end - maxDuration), end - minDuration);
        } else if (touchTarget == TARGET_END) {
            // The end stays at least minDuration after the start, and no later than both the
            // video's end and start + maxDuration.
            end = clamp(end + delta, start + minDuration, Math.min(durationMs, start + maxDuration));
        } else if (touchTarget == TARGET_WINDOW) {
            // Moving the whole range keeps its length and holds the start between 0 and durationMs
            // - length.
            long length = end - start;
            start = clamp(start + delta, 0, durationMs - length);
            end = start + length;
        }
        // Only a real change marks the gesture as moved and redraws.
        if (start != trimStartInMillis || end != trimEndInMillis) {
            trimStartInMillis = start;
            trimEndInMillis = end;
            moved = true;
            invalidate();
        }
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // Before setVideoSource has used a restored range, the pending values are saved again, so
        // a second recreation does not lose them.
        state.trimStart = videoUri != null ? trimStartInMillis : restoredStart;
        state.trimEnd = videoUri != null ? trimEndInMillis : restoredEnd;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        // Kept pending until setVideoSource, which checks them against that video's limits.
        restoredStart = saved.trimStart;
        restoredEnd = saved.trimEnd;
    }

    /** The part chosen, kept while the screen is recreated. */
    public static class SavedState extends BaseSavedState {
        /**
         * The framework looks up CREATOR by name to rebuild this state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new VideoTrimmerSavedStateCreator();

        /**
         * -1 means no range was saved.
         */
        long trimStart = -1;
        long trimEnd = -1;

        SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            // Read in the order writeToParcel writes them, after the superclass's data.
            trimStart = source.readLong();
            trimEnd = source.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(trimStart);
            out.writeLong(trimEnd);
        }
    }
}
