package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.fragments.ResultFragment;

/**
 * Undoes what showing the result tutorial changed: the popup reference is dropped, the help icon
 * comes back and, when the constructor hid them, the toolbar title and navigation button return.
 */
public final class ResultTutorialDismissListener implements PopupWindow.OnDismissListener {

    public final ResultFragment fragment;
    public final ResultActivity activity;
    public final boolean constructorShown;
    public final CharSequence oldTitle;

    public ResultTutorialDismissListener(ResultFragment fragment, ResultActivity activity, boolean constructorShown, CharSequence oldTitle) {
        this.fragment = fragment;
        this.activity = activity;
        this.constructorShown = constructorShown;
        this.oldTitle = oldTitle;
    }

    @Override
    public final void onDismiss() {
        fragment.popupWindow = null;
        activity.setHelpIconVisible(true);
        if (constructorShown) {
            activity.setTitleText(0, oldTitle);
            ImageButton navButton = activity.getNavigationButton();
            if (navButton != null && navButton.getVisibility() != View.VISIBLE) {
                navButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
