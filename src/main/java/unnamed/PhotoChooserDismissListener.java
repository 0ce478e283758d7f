package unnamed;

import android.widget.PopupWindow;

import com.norvenia.photolab.activities.NewPhotoChooserActivity;

/**
 * Clears the photo chooser's star tutorial popup once it closes, so a later check can show it
 * again.
 */
public final class PhotoChooserDismissListener implements PopupWindow.OnDismissListener {

    public final NewPhotoChooserActivity activity;

    public PhotoChooserDismissListener(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss() {
        activity.starTutorialPopup = null;
    }
}
