/*
 * Runs one of three UI actions on a fragment with one extra argument, chosen by taskId. Ids 0 and
 * 1 make a small view change, but only while the fragment is still alive: clearing a button's
 * background, or stretching the pager to full height. Any other id treats the argument as a
 * package name and opens an image picker from the photo chooser pager. It first checks that more
 * photos may be added and that the action blocker allows the pick. It then sets the blocker, so a
 * second pick cannot start before the result returns.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import com.norvenia.photolab.exceptions.GalleryAppNotFoundException
import com.norvenia.photolab.fragments.ConfigAlertV2DialogFragment
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.stickers.utils.UtilsCommon

class FragmentTaskRunnable(val fragment: Fragment, val arg: Any, val taskId: Int) : Runnable {
    override fun run() {
        when (taskId) {
            0 -> {
                val alertFragment = fragment as ConfigAlertV2DialogFragment
                val compoundButton = arg as CompoundButton
                val TAG = ConfigAlertV2DialogFragment.TAG
                if (!UtilsCommon.isFragmentDead(alertFragment)) {
                    // Color 0 is fully transparent, so this clears the button's background.
                    compoundButton.setBackgroundColor(0)
                }
            }

            1 -> {
                val pagerFragment = fragment as PhotoChooserPagerFragment
                val params = arg as ViewGroup.LayoutParams
                val TAG = PhotoChooserPagerFragment.TAG
                if (!UtilsCommon.isFragmentDead(pagerFragment)) {
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT
                    pagerFragment.viewPager.setLayoutParams(params)
                }
            }

            else -> {
                val pagerFragment = fragment as PhotoChooserPagerFragment
                val pkg = arg as String
                val actionBlocker = pagerFragment.actionBlocker
                val context = pagerFragment.requireContext()
                val allowed: Boolean
                if (pagerFragment.isMultiTemplate) {
                    val listFragment = pagerFragment.multiListFragment
                    if (listFragment != null) {
                        var canPick = true
                        val adapter = listFragment.adapter

                        // A missing adapter, or one whose filled slots already reach its item
                        // count, means no slot is free. In that case the max-photos message is
                        // shown and the pick is refused without consulting the blocker.
                        if (adapter == null || adapter.nonNullCount >= adapter.itemCount) {
                            canPick = false
                            listFragment.showMaxPhotosMessage()
                        }
                        allowed = if (canPick) pagerFragment.actionBlocker.isAllowed else false
                    } else {
                        allowed = pagerFragment.actionBlocker.isAllowed
                    }
                } else {
                    allowed = pagerFragment.actionBlocker.isAllowed
                }
                if (allowed) {
                    val TAG = PhotoChooserPagerFragment.TAG
                    Log.i(TAG, "selectImage() OK")

                    try {
                        val target = Intent()
                        target.type = "image/*"
                        target.addCategory(Intent.CATEGORY_OPENABLE)
                        target.putExtra(Intent.EXTRA_LOCAL_ONLY, false)

                        // For example, a template allowing 5 photos with 2 filled gives maxItems
                        // 3, which enables multi-select; with 4 filled, maxItems is 1 and only
                        // single selection is offered.
                        var maxItems = 1
                        if (pagerFragment.isMultiTemplate) {
                            val listFragment = pagerFragment.multiListFragment
                            if (listFragment != null) {
                                val adapter = listFragment.adapter
                                if (adapter != null) {
                                    maxItems = listFragment.template.maxPhotos - adapter.nonNullCount
                                }
                            }
                        }
                        if (maxItems > 1) {
                            target.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }

                        try {
                            // A null or empty package leaves the intent open to any app that can
                            // handle it.
                            if (!TextUtils.isEmpty(pkg)) {
                                target.setPackage(pkg)
                            }

                            target.action = Intent.ACTION_GET_CONTENT
                            pagerFragment.startActivityForResult(target, 1003)
                            actionBlocker.blocked = true
                        } catch (e: android.content.ActivityNotFoundException) {
                            // If no app handles ACTION_GET_CONTENT, the same intent is retried as
                            // ACTION_OPEN_DOCUMENT with request code 1005 instead of 1003.
                            target.action = Intent.ACTION_OPEN_DOCUMENT
                            pagerFragment.startActivityForResult(target, 1005)
                            actionBlocker.blocked = true
                        }

                    } catch (e: android.content.ActivityNotFoundException) {
                        // This is reached only when the document-picker fallback also finds no
                        // app, and the user is shown a gallery-not-found error.
                        ErrorLocalization.logAndShowError(context, TAG, GalleryAppNotFoundException())
                    } catch (e: Throwable) {
                        ErrorLocalization.logAndShowError(context, TAG, e)
                    }
                }
            }

        }
    }
}
