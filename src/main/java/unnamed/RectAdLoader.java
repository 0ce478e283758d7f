/*
 * Clears any Glide request on the image view of a DummyRectAd when run.
 */
package unnamed;

import com.bumptech.glide.Glide;
import com.norvenia.photolab.ads.rect.DummyRectAd;
import com.norvenia.photolab.ads.rect.RectAd;

public final class RectAdLoader implements Runnable {

    public final RectAd ad;

    public RectAdLoader(RectAd ad) {
        this.ad = ad;
    }

    @Override
    public final void run() {
        // The ad must be a DummyRectAd, or this cast throws ClassCastException.
        final DummyRectAd rectAd = (DummyRectAd) this.ad;
        if (rectAd.imageView != null) {
            // Cancels any pending load for the view and releases the resources Glide holds for it.
            Glide.with(rectAd.context).clear(rectAd.imageView);
        }
    }
}
