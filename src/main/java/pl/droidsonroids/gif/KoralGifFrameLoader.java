/*
 * Plays a gif through Glide one frame at a time. The constructor parses the bytes into a
 * GifInfoHandle, renders the first frame into n and copies it into o, which is given to the
 * KoralGifDecoder b. f() loads b through the bitmap request builder j into a new DelayTarget. When
 * Glide delivers the bitmap, the target posts message 1 for the frame's due time, and the
 * main-thread handler calls g(). g() makes that target current, tells the callbacks, queues the
 * old target for clearing and calls f() again, so frames keep coming while h is true. a() releases
 * everything and sets l, so a frame delivered later is cleared instead of shown.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.util.Util;

import java.util.ArrayList;

public class KoralGifFrameLoader
{
    // request manager, frame request builder, bitmap pool, main-thread handler and frame decoder
    public final RequestManager f;
    public final RequestBuilder<Bitmap> j;
    public final BitmapPool g;
    public final Handler c;
    public final KoralGifDecoder b;

    // true when the gif has fewer than two frames
    public final boolean e;
    // bytes taken by the two frame bitmaps
    public final int q;
    // frame width and height
    public final int r;
    public final int s;

    // frame callbacks
    public final ArrayList<FrameCallback> d;

    public final GifInfoHandle a;
    // recycled, started and frame-loading flags
    public boolean l;
    public boolean h;
    public boolean i;
    // first frame and the decoder's working bitmap
    public Bitmap n;
    public Bitmap o;
    // current, pending and next frame targets
    public DelayTarget k;
    public DelayTarget m;
    public DelayTarget p;

    public KoralGifFrameLoader(Glide glide, byte[] gif) throws GifIOException {
        BitmapPool bitmapPool =  glide.getBitmapPool();
        RequestManager requestManager = Glide.with(glide.getContext());

        a = new GifInfoHandle(gif);

        // Disk caching is off, the memory cache is skipped and the size is the original, so each
        // frame request is decoded afresh.
        j = Glide.with(glide.getContext()).asBitmap()
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).useAnimationPool(true).skipMemoryCache(true)
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL));

        d = new ArrayList<>();
        this.f = requestManager;
        c = new Handler(Looper.getMainLooper(), new FrameLoaderCallback());
        this.g = bitmapPool;

        // d() reads a, so this line must come after a is assigned.
        e = d() < 2;

        n = bitmapPool.get(a.getWidth(), a.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Alpha is turned off for opaque gifs.
        n.setHasAlpha(!a.isOpaque());
        a.renderFrame(n);

        // For example, a 100x100 ARGB_8888 frame is 40000 bytes, so q is 80000, counting both n
        // and o.
        q = Util.getBitmapByteSize(n) * 2;

        r = n.getWidth();
        s = n.getHeight();

        o = bitmapPool.get(a.getWidth(), a.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(o);
        canvas.drawBitmap(n, 0, 0, null);
        // Detaches the canvas from o once the first frame is copied in.
        canvas.setBitmap(null);
        b = new KoralGifDecoder(o, a);
    }

    // releases the bitmaps, targets and the gif handle
    public final void a()
    {
        d.clear();

        if(n != null)
        {
            g.put(n);
            n = null;
        }

        if(o != null)
        {
            g.put(o);
            o = null;
        }

        // With h false, f() returns without requesting another frame.
        h = false;
        if(k != null)
        {
            f.clear(k);
            k = null;
        }
        if(m != null)
        {
            f.clear(m);
            m = null;
        }
        if(p != null)
        {
            f.clear(p);
            p = null;
        }
        a.recycle();
        // Set last. g() checks it so that frames delivered after release are only cleared.
        l = true;
    }

    // current frame bitmap
    public final Bitmap b()
    {
        // Falls back to the first frame n until a loaded target becomes current.
        return k != null ? k.i : n;
    }

    // current frame index, -1 if none
    public final int c()
    {
        return k != null ? k.g : -1;
    }

    // frame count
    public final int d()
    {
        return a.getNumberOfFrames();
    }

    // allocated bytes
    public final int e()
    {
        // Adds the handle's own allocation to the two frame bitmaps.
        return (int)a.getAllocationByteCount() + q;
    }

    // requests the next frame
    public final void f()
    {
        // Returns when playback isn't started, a request is already in flight, or the gif has a
        // single frame.
        if(!h || i || e)
        {
            return;
        }
        // A frame that arrived while stopped is shown now, without a new request.
        if(p != null)
        {
            DelayTarget next = p;
            p = null;
            g(next);
            return;
        }
        // Set before the request so that further f() calls start nothing until g() clears it.
        i = true;
        GifInfoHandle info = a;

        int nextIndex = info.getCurrentFrameIndex();
        // The wait is the duration of the frame before the requested index, wrapping at 0. For
        // example, with 5 frames, index 0 waits for frame 4 and index 3 waits for frame 2.
        int delay = info.getFrameDuration(nextIndex > 0 ? nextIndex - 1 : info.getNumberOfFrames() - 1);
        long targetTime = SystemClock.uptimeMillis() + delay;
        m = new DelayTarget(c, nextIndex, targetTime);

        // The random signature gives each request a distinct key, so repeated loads of the same
        // decoder object never share one.
        ObjectKey requestKey = new ObjectKey(Math.random());
        RequestOptions requestOptions = new RequestOptions().signature(requestKey);
        // The model loaded is the decoder object b itself, not the gif bytes.
        j.apply(requestOptions).load(b).into(m);
    }

    // handles a loaded frame
    public final void g(DelayTarget delayTarget)
    {
        // Cleared first so that the f() call at the end can issue the next request.
        i = false;
        if(l)
        {
            // 2: clear the target
            c.obtainMessage(2, delayTarget).sendToTarget();
            return;
        }
        if(!h)
        {
            // While stopped, the frame is parked in p and k is left unchanged.
            p = delayTarget;
            return;
        }
        // i is null when the load was cleared. k then stays unchanged, but f() still asks for the
        // next frame.
        if(delayTarget.i != null)
        {
            DelayTarget previous = k;
            k = delayTarget;

            //trigger new frame
            ArrayList<FrameCallback> callbacks = this.d;
            // Walking the list backwards means a callback that removes itself from d does not
            // cause another callback to be skipped.
            for(int i = callbacks.size() - 1; i >= 0; i--)
            {
                FrameCallback cb = callbacks.get(i);
                cb.a();
            }
            if(previous != null)
            {
                // The old target is cleared only after the callbacks have been told, and through
                // the handler, so its bitmap stays in place until the queued message runs.
                c.obtainMessage(2, previous).sendToTarget();
            }
        }
        f();
    }

    public static class DelayTarget extends CustomTarget<Bitmap> {
        // handler, frame index and uptime at which the frame is due
        public final Handler f;
        public final int g;
        public final long h;

        // loaded frame bitmap
        public Bitmap i;

        public DelayTarget(Handler handler, int index, long frameTime) {
            this.f = handler;
            this.g = index;
            this.h = frameTime;
        }

        // frame loaded
        @Override
        public final void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
            this.i = bitmap;
            // 1: the frame is ready
            Message msg = f.obtainMessage(1, this);
            // The frame is handled no earlier than its due uptime. If that time has already
            // passed, the message is delivered as soon as the looper reaches it.
            f.sendMessageAtTime(msg, h);
        }

        @Override
        public final void onLoadCleared(Drawable placeholder) {
            // A null bitmap makes g() skip this target.
            this.i = null;
        }
    }

    public class FrameLoaderCallback implements Handler.Callback
    {
        @Override
        public final boolean handleMessage(Message msg)
        {
            // 1: a frame is ready, 2: a target is to be cleared
            if(msg.what == 1)
            {
                // Only message 1 returns true. Message 2 falls through to false after the target
                // is cleared.
                g((DelayTarget)msg.obj);
                return true;
            }
            else if(msg.what == 2)
            {
                RequestManager requestManager = KoralGifFrameLoader.this.f;
                DelayTarget target = (DelayTarget)msg.obj;
                requestManager.clear(target);
            }
            return false;
        }
    }

    public interface FrameCallback
    {
        // called when a new frame is ready
        void a();
    }
}
