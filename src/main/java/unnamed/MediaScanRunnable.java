/*
 * Runnable that holds a media file scanner and a payload. The only constructor stores a Looper as
 * the payload and sets mode 0. run then calls the scanner's scan synchronously on whichever thread
 * executes the runnable.
 */
package unnamed;

import android.net.Uri;
import android.os.Looper;

import com.norvenia.photolab.utils.MediaFileScanner;
import com.norvenia.stickers.utils.UtilsCommon;

public final class MediaScanRunnable implements Runnable {
    public final int mode;
    public final Object payload;
    public final MediaFileScanner scanner;

    public MediaScanRunnable(MediaFileScanner mediaFileScanner, Looper looper) {
        this.mode = 0;
        this.scanner = mediaFileScanner;
        this.payload = looper;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.scanner.scan();
                return;
            default:
                Uri uri = (Uri) this.payload;
                if (!UtilsCommon.isEmptyUri(uri)) {
                    throw null;
                }
                throw null;
        }
    }
}
