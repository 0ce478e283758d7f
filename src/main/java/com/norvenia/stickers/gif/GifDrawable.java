/*
 * Draws animation frames taken from a KoralGifFrameLoader held in GifState, which also serves as
 * the ConstantState, so drawables cloned through newDrawable share one loader and its callback
 * list d. start and setVisible(true) add this drawable to d through subscribeFrameLoader, while
 * stop and setVisible(false) remove it. The loader's FrameCallback method a() invalidates the
 * drawable, and draw then paints the loader's b() bitmap scaled into dstRect. dstRect is
 * recomputed only after onBoundsChange sets boundsChanged. After recycle, draw does nothing, and
 * setVisible or subscribing throws.
 */
package com.norvenia.stickers.gif;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Preconditions;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifIOException;
import pl.droidsonroids.gif.KoralGifFrameLoader;

/**
 * An {@link Animatable} {@link Drawable} that draws the frames supplied by a {@link KoralGifFrameLoader}.
 */
public class GifDrawable extends Drawable
        implements KoralGifFrameLoader.FrameCallback, Animatable {
    /**
     * Shared with every drawable built from getConstantState, so all of them read from and
     * subscribe to the same loader.
     */
    public final GifState state;
    /**
     * Starts true, so start() subscribes at once; hiding keeps started set so a later
     * setVisible(true) can resubscribe.
     */
    public boolean visible = true;
    /**
     * started records that start() was called, while running records an actual subscription;
     * running can be false while started is true, for a hidden drawable or when the loader's d()
     * is 1.
     */
    public boolean started;
    public boolean running;
    public boolean isRecycled;
    /**
     * Counts passes through the frame where c() equals d() - 1; start() resets it to 0.
     */
    public int loopCount;
    // -1 loops forever
    public final int loopLimit = -1;
    /**
     * Created lazily with bitmap filtering by draw, setAlpha or setColorFilter, so alpha and
     * colour filter persist into later draws.
     */
    public Paint paint;
    public Rect dstRect;
    public boolean boundsChanged;

    /**
     * Wraps the bytes in a new loader and state using the app's Glide instance; a GifIOException
     * from building the loader propagates to the caller.
     */
    public GifDrawable(Context context, byte[] bytes) throws GifIOException {
        this(
                new GifState(
                        new KoralGifFrameLoader(
                                Glide.get(context),
                                bytes)));
    }

    public GifDrawable(GifState state) {
        // A null state fails here with a NullPointerException rather than at the first draw.
        Preconditions.checkNotNull(state);
        this.state = state;
    }

    public Bitmap getCurrentFrame() {
        return state.frameLoader.b();
    }

    /**
     * Climbs getCallback through nested Drawables to the outermost callback. If the chain ends in
     * null, it stops, which drops the subscription. Otherwise it invalidates to repaint and counts
     * a loop, e.g. with d() of 10, loopCount rises each time c() is 9.
     */
    @Override
    public void a() {
        // Walk up to the outermost callback; without one nobody can show the frame.
        Drawable.Callback callback = getCallback();
        while (callback instanceof Drawable) {
            callback = ((Drawable) callback).getCallback();
        }
        if (callback == null) {
            stop();
            invalidateSelf();
            return;
        }

        invalidateSelf();

        if (state.frameLoader.c() == state.frameLoader.d() - 1) {
            loopCount++;
        }

        if (loopLimit != -1 && loopCount >= loopLimit) {
            stop();
        }
    }

    /**
     * Lets the framework clone this drawable through GifState.newDrawable; the clone uses the same
     * loader instance.
     */
    @Override
    public ConstantState getConstantState() {
        return state;
    }

    /**
     * After this flag is set, draw returns early and setVisible or subscribeFrameLoader throws
     * IllegalArgumentException; the loader's a() is then called.
     */
    public void recycle() {
        isRecycled = true;
        state.frameLoader.a();
    }


    public Bitmap getBackBuffer() {
        return state.frameLoader.n;
    }

    /**
     * The loader's r and s fields give the intrinsic size, which draw uses as the source size for
     * Gravity.apply.
     */
    @Override
    public int getIntrinsicWidth() {
        return state.frameLoader.r;
    }

    @Override
    public int getIntrinsicHeight() {
        return state.frameLoader.s;
    }


    public int getFrameCount() {
        return state.frameLoader.e();
    }

    /**
     * Recycled drawables paint nothing. After a bounds change, Gravity.FILL stretches the
     * intrinsic size to the full bounds, e.g. a 100x50 image in 300x300 bounds gets a 300x300
     * dstRect.
     */
    @Override
    public void draw(Canvas canvas) {
        if (isRecycled) {
            return;
        }

        if (boundsChanged) {
            final int width = getIntrinsicWidth();
            final int height = getIntrinsicHeight();
            final Rect bounds = getBounds();
            if(dstRect == null) {
                dstRect = new Rect();
            }
            Gravity.apply(Gravity.FILL, width, height, bounds, dstRect);
            boundsChanged = false;
        }

        Bitmap currentFrame = state.frameLoader.b();
        // dstRect and paint are created here if no bounds change or setter has run yet; the null
        // source rect draws the whole bitmap.
        canvas.drawBitmap(currentFrame, null, dstRect != null ? dstRect : (dstRect = new Rect()), paint != null ? paint : (paint = new Paint(Paint.FILTER_BITMAP_FLAG)));
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        // Only marks dstRect stale; the work waits for the next draw, when getBounds is read
        // again.
        super.onBoundsChange(bounds);
        boundsChanged = true;
    }

    @Override
    public void setAlpha(int alpha) {
        if(paint == null) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if(paint == null) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    /**
     * Hiding always drops the subscription but leaves started set; showing resubscribes only if
     * start() was called, so visibility alone never starts the animation.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        Preconditions.checkArgument(!isRecycled, "Cannot change the visibility of a recycled resource."
                + " Ensure that you unset the Drawable from your View before changing the View's"
                + " visibility.");

        this.visible = visible;
        if (!visible) {
            unsubscribeFrameLoader();
        } else if (started) {
            subscribeFrameLoader();
        }
        return super.setVisible(visible, restart);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * A hidden drawable records started and subscribes later, from setVisible(true).
     */
    @Override
    public void start() {
        started = true;
        loopCount = 0;
        if (visible) {
            subscribeFrameLoader();
        }
    }

    /**
     * Clearing started keeps a later setVisible(true) from resubscribing.
     */
    @Override
    public void stop() {
        started = false;
        unsubscribeFrameLoader();
    }

    /**
     * When the loader's d() is 1, it only invalidates and never joins the list, leaving running
     * false. Otherwise it joins once per run: the loader must not have l set and d must not
     * already hold this drawable, or IllegalStateException is thrown.
     */
    public void subscribeFrameLoader() {
        Preconditions.checkArgument(!isRecycled, "You cannot start a recycled Drawable. Ensure that"
                + "you clear any references to the Drawable when clearing the corresponding request.");
        if (state.frameLoader.d() == 1) {
            invalidateSelf();
        } else if (!running) {
            running = true;
            KoralGifFrameLoader loader = state.frameLoader;
            if (loader.l) {
                throw new IllegalStateException("Cannot subscribe to a cleared frame loader");
            }
            ArrayList callbacks = loader.d;
            if (callbacks.contains(this)) {
                throw new IllegalStateException("Cannot subscribe twice in a row");
            }
            // Read before add, because afterwards the list is never empty; the first subscriber on
            // a loader whose h is false sets h, clears l and calls f().
            boolean wasEmpty = callbacks.isEmpty();
            callbacks.add(this);
            if (wasEmpty && !loader.h) {
                loader.h = true;
                loader.l = false;
                loader.f();
            }
            invalidateSelf();
        }
    }

    /**
     * Removing a drawable that is not in d leaves the list unchanged; when the last subscriber
     * leaves, h is cleared, so the next first subscriber calls f() again.
     */
    private void unsubscribeFrameLoader() {
        running = false;
        KoralGifFrameLoader loader = state.frameLoader;
        ArrayList callbacks = loader.d;
        callbacks.remove(this);
        if (callbacks.isEmpty()) {
            loader.h = false;
        }
    }

    /**
     * Holds only the loader; both newDrawable overloads wrap this same state and ignore Resources.
     */
    public static final class GifState extends ConstantState {
        public final KoralGifFrameLoader frameLoader;

        public GifState(
                KoralGifFrameLoader frameLoader) {
            this.frameLoader = frameLoader;
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new GifDrawable(this);
        }

        @Override
        public Drawable newDrawable() {
            return new GifDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    }
}
