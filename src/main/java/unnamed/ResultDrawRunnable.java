/*
 * Drives the steps of a drawing-screen tutorial and demo on a ResultDrawFragment, one step per
 * index. Several steps post the next step on the fragment's collage view after a delay. Each step
 * first checks UtilsCommon.isDead and does nothing if it returns true, so a chain stops once the
 * fragment is gone. Starting at index 2, the chain runs step 4 after 1500 ms, step 5 after 500 ms
 * more and the default step after 1000 ms more, 3000 ms in all.
 */
package unnamed;

import android.widget.PopupWindow;

import com.informe.barbify.R;
import com.norvenia.photolab.controls.tutorial.DrawCropTutorialLayout;
import com.norvenia.photolab.draw.ResultDrawActivity;
import com.norvenia.photolab.draw.ResultDrawFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ResultDrawRunnable implements Runnable {
    public final int index;
    public final ResultDrawFragment fragment;

    public ResultDrawRunnable(ResultDrawFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        ResultDrawFragment fragment = this.fragment;
        switch (this.index) {
            case 0:
                // getClass() only dereferences fragment, so a null fragment throws
                // NullPointerException before isDead is reached.
                fragment.getClass();
                if (!UtilsCommon.isDead(fragment)) {
                    fragment.setRadiusPreviewVisible(false);
                    return;
                }
                return;
            case 1:
                fragment.getClass();
                if (!UtilsCommon.isDead(fragment)) {
                    fragment.stopPlayback();
                    // The cast requires the hosting activity to be a ResultDrawActivity;
                    // requireActivity throws if the fragment has no activity.
                    ResultDrawActivity activity = (ResultDrawActivity) fragment.requireActivity();
                    // The tutorial popup is anchored to the activity's base_content_parent view.
                    PopupWindow popWnd = DrawCropTutorialLayout.showAsPopup(activity, new DrawCropTutorialLayout(activity), activity.findViewById(R.id.base_content_parent));
                    // The fragment and the popup go to a TaskRunnable of kind 15, posted after
                    // 1200 + 1600 = 2800 ms.
                    fragment.collageView.postDelayed(new TaskRunnable(15, fragment, popWnd), 1200 + 1600);
                    return;
                }
                return;
            case 2:
                fragment.getClass();
                if (!UtilsCommon.isDead(fragment)) {
                    fragment.showTutorial(false);
                    // Step 4 is posted instead of run directly, so it starts 1500 ms later and
                    // repeats the isDead check at that time.
                    fragment.collageView.postDelayed(new ResultDrawRunnable(fragment, 4), 1500);
                    return;
                }
                return;
            case 3:
                fragment.getClass();
                if (!UtilsCommon.isDead(fragment)) {
                    fragment.showDemo(false);
                    return;
                }
                return;
            case 4:
                fragment.getClass();
                if (!UtilsCommon.isDead(fragment)) {
                    fragment.stopPlayback();
                    // After playback stops, step 5 follows 500 ms later.
                    fragment.collageView.postDelayed(new ResultDrawRunnable(fragment, 5), 500);
                    return;
                }
                return;
            case 5:
                fragment.getClass();
                if (!UtilsCommon.isDead(fragment)) {
                    // The crop button shows a ripple before crop mode is toggled; step 6 is posted
                    // 1000 ms after that.
                    Utils.pressWithRipple(fragment.cropButton);
                    fragment.toggleCropMode();
                    fragment.collageView.postDelayed(new ResultDrawRunnable(fragment, 6), 1000);
                    return;
                }
                return;
            // Any index outside 0 to 5, including the 6 posted by step 5, lands here and ends the
            // chain without posting anything.
            default:
                fragment.getClass();
                if (!UtilsCommon.isDead(fragment)) {
                    fragment.showTutorial(true);
                    fragment.setLockFrameVisible(1.0f, false);
                    return;
                }
                return;
        }
    }
}
