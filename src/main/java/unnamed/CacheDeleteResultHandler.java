/*
 * Reports the Throwable-or-null outcome of a background task as a tip toast. A null result shows a
 * fixed success text, and an error shows its localized message. Kind 0 uses the cached-images
 * text, and any other kind uses the dead-links text.
 */
package unnamed;

import android.content.Context;

import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

public final class CacheDeleteResultHandler implements KtUtils.OnPostExecute {
    public final int kind;
    public final Context context;

    public CacheDeleteResultHandler(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onResult(Object obj) {
        String localizedMessage;
        Context context = this.context;
        switch (this.kind) {
            case 0: {
                Throwable error = (Throwable) obj;
                if (error != null) {
                    localizedMessage = error.getLocalizedMessage();
                } else {
                    localizedMessage = null;
                }
                // An error whose localized message is null falls back to the same success text.
                Utils.showToastText(context, localizedMessage == null ? "Cached images deleted" : localizedMessage, ToastType.TIP);
                return;
            }
            default: {
                Throwable error = (Throwable) obj;
                if (error != null) {
                    localizedMessage = error.getLocalizedMessage();
                } else {
                    localizedMessage = null;
                }
                Utils.showToastText(context, localizedMessage == null ? "All remote links are dead" : localizedMessage, ToastType.TIP);
                return;
            }
        }
    }
}
