/*
 * One listener object serves many screens: target is cast to the class that each callback and type
 * value expect. Each callback switches on type for its own values and sends every other value to
 * its else branch. This means the instance must be registered only on the interface that matches
 * its type. onZoomChanged and onSplashScreenExit ignore type. Most branches return early if the
 * fragment is already destroyed, and the work is then done through the fragment's own members.
 */
package com.norvenia.photolab.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.loader.app.LoaderManager
import androidx.recyclerview.widget.RecyclerView
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.broadcasts.ConnectionLiveData
import com.norvenia.photolab.loaders.RetrofitLoaderManager
import com.norvenia.photolab.loaders.TagsLoader
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.controls.StickersImageView
import com.norvenia.stickers.utils.UtilsCommon
import java.util.LinkedList

/**
 * target and type are fixed at construction. target is not checked until a callback casts it, so a
 * wrong pairing throws only when that callback fires.
 */
class FragmentListener(val target: Any, val type: Int) :
    PopupMenu.OnDismissListener,
    KtUtils.OnPostExecute<Any?>,
    ConnectionLiveData.RestoreConnectionListener,
    OnItemClickListener,
    ActivityResultCallback<Any?>,
    StickersImageView.OnZoomChangeListener,
    SplashScreen.OnExitAnimationListener {

    override fun onItemClick(holder: RecyclerView.ViewHolder, v: View?) {
        when (type) {
            5 -> {
                val fragment = target as CompositionInfoFragment
                if (UtilsCommon.isFragmentDestroyed(fragment)) return
                val pos = holder.adapterPosition
                // A position of -1 means the holder is not bound to an adapter position, so the
                // tap is ignored.
                if (pos == -1) return
                val activity = fragment.requireActivity()
                // A position outside templateModels yields null, and a hidden template is also
                // skipped, so neither the dialog nor the event follows.
                val templateModel: TemplateModel? =
                    if (Utils.isValidIndex(pos, fragment.model.templateModels)) {
                        fragment.model.templateModels[pos] as CompositionStep
                    } else {
                        null
                    }
                if (templateModel != null && !templateModel.flags.hidden) {
                    val id = fragment.model.id

                    var dialog: InfoDialogFragment? = null
                    if (!UtilsCommon.isActivityDestroyed(activity)) {
                        val fragmentManager = (activity as AppCompatActivity).supportFragmentManager
                        val oldFragment =
                            fragmentManager.findFragmentByTag(InfoDialogFragment.TAG)
                        // Any existing InfoDialogFragment under the same tag is removed first, so
                        // only one is shown. commitAllowingStateLoss lets the removal go through
                        // even after the activity has saved its state.
                        if (oldFragment != null) {
                            val beginTransaction = fragmentManager.beginTransaction()
                            beginTransaction.remove(oldFragment)
                            beginTransaction.commitAllowingStateLoss()
                        }
                        dialog = InfoDialogFragment()
                        val args = Bundle()
                        // The dialog gets a new TemplateModel built from the step, together with
                        // the id of the parent composition.
                        args.putParcelable(TemplateModel.EXTRA, TemplateModel(templateModel))
                        args.putLong("parent_composition_id", id)
                        dialog.arguments = args
                        Utils.showDialogFragment(
                            fragmentManager,
                            dialog,
                            InfoDialogFragment.TAG
                        )
                    }
                    // The event is logged only when a dialog was created, that is, when the
                    // activity was not destroyed.
                    if (dialog != null) {
                        val compositionId = fragment.analyticId
                        val legacyId = templateModel.legacyId
                        val manager = AnalyticsWrapper.getAnalyticManager(activity)
                        val builder = EventParams.builder()
                        builder.putString("compositionId", AnalyticsEvent.sanitizeLegacyId(compositionId))
                        builder.putString("templateLegacyId", AnalyticsEvent.sanitizeLegacyId(legacyId))
                        manager.logEvent("composition_template_shown", builder.build(), false)
                    }
                }
            }

            else -> {
                val fragment = target as ShareToInstagramDialogFragment
                val adapter = fragment.shareAdapter
                if (UtilsCommon.isFragmentDestroyed(fragment) || adapter == null) return
                val pos = holder.adapterPosition
                if (pos == -1) return
                val model = adapter.getItem(pos) ?: return
                // The fragment's intent is changed in place to name the chosen app's component, so
                // each tap overwrites the component set by the previous one before sharing.
                val intent = fragment.intent
                intent.setClassName(model.packageName, model.className)
                fragment.shareViaIntent(intent)
            }
        }
        return
    }

    override fun onZoomChanged() {
        val fragment = target as EditMaskFragment
        if (UtilsCommon.isFragmentDestroyed(fragment)) return
        // The stroke width and the preview size both take the current radius. The preview is
        // shown, and hideRunnable is scheduled to hide it 300 ms later.
        val pRadius = fragment.getCurrentRadius()
        fragment.maskPainter.strokeWidth = pRadius
        fragment.updatePreviewSize(pRadius)
        fragment.animatePreview(true)
        fragment.collageView.postDelayed(fragment.hideRunnable, 300L)
    }

    override fun onActivityResult(result: Any?) {
        when (type) {
            6 -> {
                val fragment = target as DumpUserPhotosDialogFragment
                // The result is read as a map from permission name to granted flag.
                val result = result as Map<String, Boolean>

                if (UtilsCommon.isFragmentDestroyed(fragment)) return

                val isStorageGranted = PermissionHelper.isStorageGranted(result)
                // The choice is logged as allow or deny before any other check, so a denial is
                // recorded even though nothing else happens.
                AnalyticsEvent.logButtonTappedSimple(
                    fragment.requireContext(),
                    if (isStorageGranted) "allow" else "deny",
                    "permission_files_dialog"
                )

                // The fragment is checked again after logging, and a denied permission stops here.
                if (!isStorageGranted || UtilsCommon.isFragmentDestroyed(fragment)) return

                val context = fragment.requireContext()
                // Only dump state 1 schedules the dump and dismisses the dialog; in any other
                // state the dialog stays open.
                if (DumpUserPhotosDialogFragment.getDumpState(context) != 1) {
                    return
                }
                DumpUserPhotosDialogFragment.scheduleDump(context)
                fragment.dismissAllowingStateLoss()
            }

            else -> {
                val fragment = target as PhotoChooserCameraPreviewFragment
                val result = result as Map<String, Boolean>
                if (UtilsCommon.isFragmentDestroyed(fragment)) return

                // Storage and camera are checked separately, so one result can trigger both. The
                // camera preview is posted to the main looper and starts after this callback
                // returns.
                if (PermissionHelper.isStorageGranted(result)) {
                    fragment.client?.onStoragePermissionGranted()
                }
                if (PermissionHelper.isCameraGranted(result)) {
                    Handler(Looper.getMainLooper()).post { fragment.startCameraPreview() }
                }
            }
        }
    }

    override fun onSplashScreenExit(splashProvider: SplashScreenViewProvider) {
        val activity = target as BaseActivity
        val tag = LaunchPrivacyFragment.tag
        try {
            val splashIcon = splashProvider.iconView
            val splashTitle = splashProvider.view
            val content = activity.findViewById<View>(android.R.id.content)

            val location = IntArray(2)
            content.getLocationOnScreen(location)
            // The offset halves the difference between the space above the content and the space
            // below it. For example, a top of 80, a content height of 1800 and a title height of
            // 2000 give (80 - 120) / 2 = -20. The offset is 0 when either height is 0.
            val yShift =
                if (content.height != 0 && splashTitle.height != 0) (location[1] - (splashTitle.height - location[1] - content.height)) / 2 else 0
            // Half the bottom margin dimension is then subtracted, which turns the integer offset
            // into a float translation.
            var translationY =
                yShift - activity.resources.getDimension(R.dimen.launch_privacy_icon_margin_bottom) / 2

            // The icon moves for 500 ms. The title fade starts after that and also lasts 500 ms,
            // and remove() runs when the fade ends.
            splashIcon.animate().translationY(translationY).setInterpolator(
                LinearOutSlowInInterpolator()
            ).setDuration(500L).start()
            splashTitle.animate().alpha(0f).setStartDelay(500L).setDuration(500L)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        splashProvider.remove()
                    }
                }).start()
        } catch (t: Throwable) {
            // Any failure is logged and remove() is still called, the same as at the end of the fade.
            Log.w(tag, "splashProvider.remove()", t)
            splashProvider.remove()
        }
    }

    override fun onResult(result: Any?) {
        when (type) {
            // A null list is ignored, and so is a missing appsAdapter.
            2 -> with(target as ShareListLifecycleObserver) {
                (result as List<AppShareItem>?)?.let { outer.appsAdapter?.setItems(it) }
            }

            // The adapter is stored on outer before it is attached to the recycler view.
            3 -> with(target as WebShareListResultHolder) {
                val adapter = result as GroupRecyclerViewAdapter
                outer.adapter = adapter
                outer.recyclerView.setAdapter(adapter)
            }

            else -> {
                val fragment = target as PhotoMultiListFragment
                val result = result as LinkedList<Pair<Fragment, CropNRotateModel>>

                val adapter = fragment.adapter ?: return
                // Nothing is done when the adapter holds no models or the result is empty.
                if (adapter.nonNullCount <= 0 || result.size <= 0) return
                var updated = false
                for (pair in result) {
                    var needNotify: Boolean
                    // clear every slot that still holds this model
                    do {
                        @Suppress("USELESS_CAST")
                        val index = (adapter.models as List<CropNRotateModel?>)
                            .indexOf(pair.second)
                        if (index != -1) {
                            adapter.models[index] = null
                            --adapter.nonNullCount
                            needNotify = true
                        } else needNotify = false
                        updated = updated or needNotify
                    } while (needNotify)
                }
                // Without a cleared slot, no notification or pager update takes place.
                if (!updated) return
                adapter.notifyDataSetChanged()
                // notifyPagerEmpty runs only after the last model is cleared, while
                // updatePagerFragment runs after every update.
                if (adapter.nonNullCount <= 0) {
                    fragment.notifyPagerEmpty()
                }
                fragment.updatePagerFragment()
            }
        }
    }

    override fun onConnectionRestored() {
        when (type) {
            // Most of these branches hide the error snackbars before reloading that screen's data.
            4 -> {
                val fragment = target as CompositionCommentFragment
                ErrorHandler.hideSnackbars()
                fragment.reloadComments(false)
            }

            11 -> {
                val fragment = target as PhotoChooserWebFragment
                ErrorHandler.hideSnackbars()
                fragment.restartTagLoader()
                fragment.restartSearchLoader()
            }

            13 -> {
                val fragment = target as ProfileHeaderFragment
                // A restored connection is handled as a tap on the retry button, if that button
                // exists.
                if (fragment.retryButton != null) {
                    fragment.retryButton?.performClick()
                }
            }

            14 -> {
                val fragment = target as ProfileInfoFragment
                ErrorHandler.hideSnackbars()
                fragment.reloadInfo()
            }

            15 -> {
                val fragment = target as ResultWebProcessingFragment
                // The page reloads only if an error was shown, so a connection change during a
                // normal load does nothing.
                if (fragment.errorShown) {
                    ErrorHandler.hideSnackbars()
                    fragment.reloadPage()
                }
            }

            17 -> {
                val fragment = target as TagsListFragment
                if (UtilsCommon.isFragmentDestroyed(fragment)) return
                val loader = LoaderManager.getInstance(fragment)
                    .getLoader<Any>(563432)
                // A TagsLoader already registered under this id is asked to reload its content.
                // Otherwise RetrofitLoaderManager.load is called with the same id and the
                // fragment.
                if (loader is TagsLoader) {
                    loader.onContentChanged()
                } else {
                    RetrofitLoaderManager.load(
                        LoaderManager.getInstance(fragment),
                        563432,
                        fragment
                    )
                }
            }

            else -> {
                val fragment = target as UserEffectsFragment
                ErrorHandler.hideSnackbars()
                fragment.reload()
            }
        }
    }

    override fun onDismiss(menu: PopupMenu?) {
        when (type) {
            // Type 1 only clears the popup menu reference held by outer.
            1 -> (target as ProfileTabsMenuDismissHolder).outer.popupMenu = null
            else -> {
                val fragment = target as EasterEggDialogFragment
                val prefs: SharedPreferences = fragment.requireContext()
                    .getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                // A missing custom_config_id in the remote_config preferences sets the test button
                // to checked. Nothing here ever unchecks it, and a missing button is skipped.
                val configId = prefs.getString("custom_config_id", null)
                if (configId == null) {
                    fragment.configTestButton?.setChecked(true)
                }
            }
        }
    }

}
