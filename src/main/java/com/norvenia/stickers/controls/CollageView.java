/*
 * Adds bundle helpers, corner icons and overlap placement to the sticker image view. Static
 * methods read, build and filter a Bundle whose "stickers" entry holds one Bundle per sticker.
 * onDraw paints lock and new icons in the top corners through drawCornerIcon, which reuses
 * paddingRect and iconBounds on every call. alignOverlapping uses setOffset to move a sticker off
 * others that share its center.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Iterator;

public class CollageView extends StickersImageView {

    public static final int DEFAULT_FLAG = 0;

    /**
     * When true, saved view state is dropped on restore and super receives null instead.
     */
    public boolean ignoreRestoredState = false;

    public CollageView(Context context) {
        super(context);
    }

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns null when the bundle is null, lacks the key, or holds a null list.
     */
    public static ArrayList<Bundle> getStickersList(Bundle bundle) {
        if (bundle != null && bundle.containsKey("stickers")) {
            ArrayList<Bundle> list = bundle.getParcelableArrayList("stickers");
            if (list != null) return list;
        }
        return null;
    }

    // Removes stickers of the Watermark kind
    public static void removeWatermarkStickers(Bundle bundle) {
        ArrayList<Bundle> list = getStickersList(bundle);
        if (UtilsCommon.isEmpty(list)) {
            return;
        }
        // Filters a copy and writes it back only when something was removed, so the bundle is
        // otherwise left as it was; null entries are kept.
        ArrayList<Bundle> ret = new ArrayList<>(list);
        Iterator<Bundle> it = ret.iterator();
        while (it.hasNext()) {
            Bundle stickerBundle = it.next();
            if (stickerBundle == null) {
                continue;
            }
            // The class loader must be set before get so the StickerKind value can be read back;
            // the match is by identity with Watermark.
            stickerBundle.setClassLoader(StickerKind.class.getClassLoader());
            if (stickerBundle.get(StickerKind.EXTRA) == StickerKind.Watermark) {
                it.remove();
            }
        }

        if (ret.size() < list.size()) {
            bundle.putParcelableArrayList("stickers", ret);
        }
    }

    public static Bundle createStickersBundle(ArrayList<Bundle> stickers) {
        if (stickers == null || stickers.size() == 0) return null;
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("stickers", stickers);
        return bundle;
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(ignoreRestoredState ? null : state);
    }

    public Uri getCurrentWatermark() {
        ImageStickerDrawable d = getWatermarkSticker();
        return d != null ? d.imageUri : null;
    }

    public WatermarkStickerDrawable getWatermarkSticker() {
        // Only the first sticker is checked, so a watermark anywhere else returns null.
        if (getStickers().size() > 0) {
            StickerDrawable d = getStickers().first();
            if (d instanceof WatermarkStickerDrawable) {
                return (WatermarkStickerDrawable) d;
            }
        }

        return null;
    }

    /**
     * Width over height, e.g. 1200 by 800 gives 1.5, or -1 when either size is not positive.
     */
    public float getRatio() {
        if (imageWidth > 0 && imageHeight > 0) {
            return (float) imageWidth / imageHeight;
        }
        return -1.0f;
    }

    public Iterator<StickerDrawable> getStickersIterator() {
        return getStickers().descendingIterator();
    }

    @Override
    public int getImageStickersCount() {
        int count = 0;
        Iterator<StickerDrawable> iterator = getStickers().descendingIterator();
        while (iterator.hasNext()) {
            StickerDrawable d = iterator.next();
            // instanceof also counts subclasses, and getCurrentWatermark shows that a
            // WatermarkStickerDrawable is an ImageStickerDrawable, so watermarks are counted.
            if (d instanceof ImageStickerDrawable) {
                count++;
            }
        }
        return count;
    }

    public static void setOffset(int stickerIndex, PointF p) {
        // Magnitude is 0.2 for indexes 0 to 7, 0.4 for 8 to 15 and 0.3 from 16 on. Direction
        // cycles every 8 indexes through the four axes, then the four diagonals, so index 10 gives
        // (0.4, 0). A negative index falls to default and yields (0, 0).
        float scale = (stickerIndex < 8 ? 1f : stickerIndex < 16 ? 2f : 1.5f) * 0.2f;
        switch (stickerIndex % 8) {
            case 0:
                p.set(0 * scale, 1 * scale);
                break;
            case 1:
                p.set(0 * scale, -1 * scale);
                break;
            case 2:
                p.set(1 * scale, 0 * scale);
                break;
            case 3:
                p.set(-1 * scale, 0 * scale);
                break;

            case 4:
                p.set(1 * scale, 1 * scale);
                break;
            case 5:
                p.set(-1 * scale, -1 * scale);
                break;
            case 6:
                p.set(-1 * scale, 1 * scale);
                break;
            case 7:
                p.set(1 * scale, -1 * scale);
                break;

            default:
                p.set(0, 0);
                break;
        }
    }

    public Drawable lockIconDrawable;
    public Drawable newIconDrawable;
    public final Rect paddingRect = new Rect();
    public final Rect iconBounds = new Rect();

    public final void drawCornerIcon(Canvas canvas, Drawable drawable, int gravity) {
        Rect padding = paddingRect;
        drawable.getPadding(padding);
        // The drawable's own padding becomes its inset from the corner: left padding for LEFT
        // gravity, otherwise right padding, and top padding vertically.
        final int offsetLeftRevert = (gravity & Gravity.LEFT) == Gravity.LEFT
                ? padding.left
                : padding.right;
        final int offsetBottomRevert = padding.top;

        final int w = drawable.getIntrinsicWidth();
        final int h = drawable.getIntrinsicHeight();
        // paddingRect is reused as the container (the view minus its padding and the image
        // padding), so the insets above must be read before this line.
        padding.set(getPaddingLeft() + (int) getImagePadding().left, getPaddingTop() + (int) getImagePadding().top, getWidth() - getPaddingRight() - (int) getImagePadding().right, getHeight() - getPaddingBottom() - (int) getImagePadding().bottom);
        // s shrinks the icon so icon plus inset fits in half the container width: a width of 300,
        // intrinsic width 150 and inset 50 give s = 0.75; the insets are then scaled by s twice.
        final float s = Math.min(1f, padding.width() / 2f / (w + offsetLeftRevert));
        Gravity.apply(gravity,
                (int) (w * s),
                (int) (h * s),
                padding, (int) (offsetLeftRevert * s * s), (int) (offsetBottomRevert * s * s), iconBounds);
        drawable.setBounds(iconBounds);
        drawable.draw(canvas);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The icons are drawn after super, so they sit on top of the image and stickers.
        super.onDraw(canvas);
        if (lockIconDrawable != null) {
            drawCornerIcon(canvas, lockIconDrawable, Gravity.TOP | Gravity.RIGHT);
        }

        if (newIconDrawable != null) {
            drawCornerIcon(canvas, newIconDrawable, Gravity.TOP | Gravity.LEFT);
        }
    }

    public void setLockIconDrawable(Drawable lockIconDrawable) {
        this.lockIconDrawable = lockIconDrawable;
    }

    public void setNewIconDrawable(Drawable newIconDrawable) {
        this.newIconDrawable = newIconDrawable;
    }

    public void setFixedMask(int fixedMask) {
        // Sets fixedMask on every sticker.
        for(Iterator<StickerDrawable> it = getStickersIterator(); it.hasNext(); ) {
            it.next().fixedMask = fixedMask;
        }
    }

    /**
     * Shifts the sticker away from the center of other stickers
     * it would lie exactly on top of.
     */
    public final void alignOverlapping(StickerDrawable sticker) {
        if (getStickers().size() == 0) return;
        RectF now = sticker.getRectCopy();
        int count = 0;
        PointF offset = new PointF();
        Iterator<StickerDrawable> it = getStickers().descendingIterator();
        Iterator nextIt = getStickers().descendingIterator();
        // Each match places now at its original spot plus setOffset(count), undoing the previous
        // offset first so offsets never add up. The scan then restarts from the top, since the new
        // center may equal a sticker already passed; count caps this at 20 matches.
        while (it.hasNext() && count < 20) {
            StickerDrawable d = it.next();
            // Centers are compared with exact float equality; the sticker itself and clipped
            // stickers are ignored.
            if (d != sticker && !d.hasClip()
                    && d.getRectCopy().centerX() == now.centerX()
                    && d.getRectCopy().centerY() == now.centerY()) {
                if (count > 0) {
                    setOffset(count - 1, offset);
                    now.offset(-offset.x, -offset.y);
                }
                setOffset(count, offset);
                now.offset(offset.x, offset.y);
                it = nextIt;
                nextIt = getStickers().descendingIterator();
                count++;
            }
        }

        // setRectNotify runs only when the sticker was actually moved.
        if (count > 0) {
            sticker.setRectNotify(now);
        }
    }
}
