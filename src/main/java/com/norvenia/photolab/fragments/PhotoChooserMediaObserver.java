package com.norvenia.photolab.fragments;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Base of the photo chooser's media store observer. It keeps the fragment as outer and the time of
 * the last handled change, which the refresh step writes and the throttling reads.
 */
public abstract class PhotoChooserMediaObserver extends ContentObserver {

    public final PhotoChooserPagerFragment outer;
    public long lastChangeTime;

    public PhotoChooserMediaObserver(Handler handler, PhotoChooserPagerFragment outer) {
        super(handler);
        this.outer = outer;
    }
}
