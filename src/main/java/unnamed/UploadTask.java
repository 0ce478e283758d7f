/*
 * Runnable that, when run, hands a fragment, a list of tabs, an image view and an attempt number
 * to PhotoChooserPagerFragment.addGalleryPhotos.
 */
package unnamed;

import android.widget.ImageView;

import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;

import java.util.List;

public final class UploadTask implements Runnable {

    /**
     * Set to 1 by the only constructor; run sends every value to the same call.
     */
    public final int mode;

    public final Object uploader;
    public final Object context;
    public final Object completion;

    /**
     * Passed through unchanged; run itself neither counts nor retries.
     */
    public final int attempt;

    public UploadTask(PhotoChooserPagerFragment fragment, List tabs, ImageView imageView, int attempt) {
        this.mode = 1;
        this.uploader = fragment;
        this.context = tabs;
        this.completion = imageView;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        switch (this.mode) {
            default:
                PhotoChooserPagerFragment.addGalleryPhotos(
                        (PhotoChooserPagerFragment)this.uploader,
                        (List)this.context,
                        (ImageView)this.completion,
                        this.attempt);
                return;
        }
    }
}
