/*
 * Routes clicks from several unrelated screens through one View.OnClickListener, where mode picks
 * a branch and that branch casts the fragment and target fields to the types it expects. A mode
 * that does not match the fragment or target passed in throws ClassCastException at click time,
 * not at construction. Most branches return early when UtilsCommon.isFragmentDead reports the
 * fragment, before touching it or the target. Modes 2 and the final else branch run without that
 * check.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.photolab.controls.GoProFeed
import com.norvenia.photolab.controls.tutorial.PhotoChooserMultiMoveTutorialLayout
import com.norvenia.photolab.fragments.CompositionFragment
import com.norvenia.photolab.fragments.DumpUserPhotosDialogFragment
import com.norvenia.photolab.fragments.LaunchPrivacyFragment
import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment
import com.norvenia.photolab.fragments.PhotoMultiListFragment
import com.norvenia.photolab.fragments.ProcessingServerErrorDialogFragment
import com.norvenia.photolab.models.neuroport.NeuroLayoutsViewModel
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.CustomBounceInterpolator
import com.norvenia.stickers.utils.UtilsCommon

class MultiActionClickListener(
    public val fragment: Fragment, public val target: Any,public val mode:Int
)  : View.OnClickListener {

    override fun onClick(v: View?) {
        when (mode){
            0->{
                val fragment=fragment as CompositionFragment
                val v=target as View
                if (UtilsCommon.isFragmentDead(fragment)) return
                // Stores the uptime of this click in the shared GoProFeed.lastShownTime.
                // uptimeMillis stops during deep sleep, so the value is only comparable with other
                // uptime readings.
                GoProFeed.lastShownTime = SystemClock.uptimeMillis()
                fragment.animateGoProButton(false)
                // Runs CompositionTaskRunner in mode 2 about 200 ms later on the target view's
                // message queue, after animateGoProButton(false) has been started.
                v.postDelayed(CompositionTaskRunner(fragment, 2), 200)
            }
            1-> {
                val fragment=fragment as CompositionFragment
                val context=target as Context
                // A true isLockedStartNextActivity also drops the click, so neither the analytics
                // event nor updateLockTime runs.
                if (UtilsCommon.isFragmentDead(fragment) || fragment.isLockedStartNextActivity()) return
                val feedType = fragment.getCurrentFeedType()
                val manager: VMAnalyticManager = AnalyticsWrapper.getManager(context)
                val builder = EventParams.builder()
                // The safe call passes null as the feed_name value when there is no current feed
                // type.
                builder.putString("feed_name", feedType?.toString())
                manager.logEvent("feed_subscribe_button_tapped", builder.build(), false)
                fragment.updateLockTime()
                (fragment.requireActivity() as BaseActivity).isPlacementBlocked("feed")
            }
            2->{
                val fragment=fragment as DumpUserPhotosDialogFragment
                val dialog=target as AlertDialog
                // Delegates to the dialog fragment's own DialogInterface handler as if the
                // positive button had been pressed.
                fragment.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            }
            3->{

                val fragment=fragment as LaunchPrivacyFragment
                val checkbox=target as CompoundButton
                if (UtilsCommon.isFragmentDead(fragment)) return

                // Resetting translationY to 0 first makes every click replay the full 0 to 16 dp
                // bounce instead of continuing from where an earlier run stopped.
                checkbox.translationY = 0f
                checkbox.animate()
                    .translationY(UtilsCommon.dpToPx(16f))
                    .setDuration(800)
                    .setInterpolator(CustomBounceInterpolator()).start()

            }
            4->{
                val fragment=fragment as NeuroPortraitLayoutViewFragment
                val model=target as NeuroLayoutsViewModel
                if (UtilsCommon.isFragmentDead(fragment)) return
                model.retry()
            }
            5->{
                val fragment=fragment as PhotoMultiListFragment
                val activity=target as NewPhotoChooserActivity
                if (UtilsCommon.isFragmentDead(fragment)) return
                val parent = activity.appBarCoordinator
                // The popup is kept on the fragment, and the help control is hidden while it is
                // shown; the dismiss listener below brings the control back.
                fragment.popupWindow = PhotoChooserMultiMoveTutorialLayout
                    .createPopup(activity, PhotoChooserMultiMoveTutorialLayout(activity, parent), parent)
                fragment.animateControlHelp(false);
                fragment.popupWindow!!.setOnDismissListener { fragment.animateControlHelp(true) }
            }
            else->{
                val fragment=fragment as ProcessingServerErrorDialogFragment
                val context=target as Context
                // Any Throwable from sendToApp or startActivity, such as ActivityNotFoundException
                // when nothing handles the view intent, is only printed, so the click cannot crash
                // the app.
                try {
                    fragment.sendToApp(context, "instagram")
                    fragment.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example_account/"))
                    )
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }

    }
}
