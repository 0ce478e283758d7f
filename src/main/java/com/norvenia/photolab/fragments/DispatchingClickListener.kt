/*
 * Dispatches clicks from many fragments through one View.OnClickListener, choosing the behaviour
 * by the action number given at construction. Each branch casts target with an unchecked `as` to
 * the type that action expects, so a mismatched pair throws ClassCastException only when the view
 * is clicked. Most branches first check UtilsCommon.isDetached on the fragment and do nothing once
 * it is detached. Any action outside 0 to 12 reaches the ResultWebProcessingFragment branch. The
 * branches share no state beyond the two constructor values.
 */
package com.norvenia.photolab.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.ResultActivity
import com.norvenia.photolab.controls.tutorial.ResultTutorialLayout
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.config.Postprocessing
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.sync.CustomConfig
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.web.WebActionUriParser
import com.norvenia.stickers.editor.PlusControl
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.ResultTutorialDismissListener

/**
 * target must be of the type that action casts to. For example, action 7 needs a HistoryFragment
 * and action 12 needs a ResultFragment.
 */
class DispatchingClickListener(val target: Any, val action: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // For action 0 the target is the holder, but the detach check and the refresh
                // apply to its outer fragment.
                val fragment = (this.target as FeedFragmentHolder).outer
                if (!UtilsCommon.isDetached(fragment)) fragment.refreshFeed()
            }
            1 -> {
                val fragment = this.target as CompositionInfoFragment
                if (!UtilsCommon.isDetached(fragment)) {
                    val activity = fragment.requireActivity()
                    AnalyticsEvent.logButtonTappedSimple(
                        activity,
                        "combo_about_share",
                        AnalyticsUtils.getActivityScreenName(activity)
                    )
                    val url = fragment.model.docShareUrl
                    // The sheet is attached to the fragment's child fragment manager. It receives
                    // the same event name and screen name that were just logged, so the share
                    // analytics match the tap.
                    ShareBottomSheetDialogFragment.show(
                        fragment.childFragmentManager,
                        url,
                        "combo_about_share",
                        AnalyticsUtils.getActivityScreenName(activity)
                    )
                }
            }
            2 -> {
                val configDialogFragment = this.target as ConfigAlertDialogFragment
                if (!UtilsCommon.isDetached(configDialogFragment)) {
                    // Runs the dialog's own positive-button handling with a null DialogInterface
                    // before closing it. dismissAllowingStateLoss avoids the IllegalStateException
                    // a plain dismiss throws after the host state has been saved.
                    configDialogFragment.onClick(null, DialogInterface.BUTTON_POSITIVE)
                    configDialogFragment.dismissAllowingStateLoss()
                }
            }
            3 -> {
                val easterEggDialogFragment = this.target as EasterEggDialogFragment
                // This is the one branch without a detach check. configCustomButton must be
                // non-null here, or the `!!` throws.
                CustomConfig.showCustomListPopup(
                        easterEggDialogFragment,
                        easterEggDialogFragment.configCustomButton!!,
                        { SwitchFunction1(easterEggDialogFragment, 1).invoke(it) },
                        FragmentListener(easterEggDialogFragment, 7)
                )
            }
            4 -> {
                val editComboDialogFragment = this.target as EditComboDialogFragment
                if (!UtilsCommon.isDetached(editComboDialogFragment)) {
                    editComboDialogFragment.dismissAllowingStateLoss()
                }
            }
            5 -> {
                val fragment = this.target as FeedFragment
                if (!UtilsCommon.isDetached(fragment)) {
                    fragment.refreshFeed()
                }
            }
            6 -> {
                val fxSearchFragment = this.target as FxSearchFragment
                if (!UtilsCommon.isDetached(fxSearchFragment)) {
                    fxSearchFragment.showSelectedFilter(null)
                }
            }
            7 -> {
                val historyFragment = this.target as HistoryFragment
                if (!UtilsCommon.isDetached(historyFragment)) {
                    val intentMainActivity = MainActivity.createLaunchIntent(
                        historyFragment.requireActivity(),
                        1000, null, null,
                    )
                    // CLEAR_TOP with SINGLE_TOP finishes any activities above an existing
                    // MainActivity and delivers this intent to that instance rather than stacking
                    // a new one.
                    intentMainActivity.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    historyFragment.requireActivity().startActivity(intentMainActivity)
                }
            }
            8 -> {
                val fragment = this.target as LaunchPrivacyFragment
                if (!UtilsCommon.isDetached(fragment)) {
                    // The empty Bundle goes to the activity's fragment manager, not the fragment's
                    // own. Only a result listener registered there for "key_accepted" receives it.
                    fragment.requireActivity().supportFragmentManager.setFragmentResult("key_accepted", Bundle())
                }
            }
            9 -> {
                val photoChooserCameraPreviewFragment =
                    this.target as PhotoChooserCameraPreviewFragment
                if (!UtilsCommon.isDetached(photoChooserCameraPreviewFragment)) {
                    // supportFinishAfterTransition finishes the host activity and plays the
                    // reverse activity transition where the platform supports it.
                    photoChooserCameraPreviewFragment.requireActivity().supportFinishAfterTransition()
                }
            }
            10 -> {
                val fragment = this.target as ProCompositionFragment
                if (!UtilsCommon.isDetached(fragment)) {
                    val activity = fragment.getActivity()
                    // With a host that is not a BaseActivity, nothing happens, not even the
                    // analytics event.
                    if (activity is BaseActivity) {
                        val comboId = fragment.compositionModel.legacyId
                        val manager: VMAnalyticManager = AnalyticsWrapper.getAnalyticManager(activity)
                        val builder = EventParams.builder()
                        builder.put("legacyId", AnalyticsEvent.toAnalyticsValue(comboId))
                        manager.logEvent("gopro_combo_button", builder.build(), false)

                        // The same fragment is passed in both constructor slots, and this object
                        // serves both as the URI handler callback and as the purchase fallback.
                        val placementCallback = ProComboBillingProcessor(fragment, fragment)
                        val proCombo = Settings.getProAction(activity, "pro_combo")
                        // A configured "pro_combo" action is tried first as a "callback:" URI. For
                        // example, "x" becomes "callback:x". If the setting is empty or the
                        // handler returns false, startPurchase is the fallback.
                        if (!TextUtils.isEmpty(proCombo)) {
                            if (WebActionUriParser.handleUriString(
                                    fragment.requireContext(),
                                    "callback:" + proCombo,
                                    placementCallback, null
                                )
                            ) {
                                // A handled URI ends the click here, so startPurchase is not
                                // called as well.
                                return
                            }
                        }
                        placementCallback.startPurchase()
                    }
                }
            }
            11 -> {
                val fragment = this.target as ProfileTabsFragment
                if (!UtilsCommon.isDetached(fragment)) {
                    FbMigrateDialogFragment.showDialog(
                        fragment.requireActivity(),
                        FbMigrateDialogFragment.Type.LOGGED_IN_FB,
                        null
                    )
                }
            }
            12 -> {
                val fragment = this.target as ResultFragment
                if (!UtilsCommon.isDetached(fragment)) {
                    // The flag is cleared on every tap, even when no new popup is created below.
                    fragment.showTutorial = false
                    // A non-null popupWindow means a tutorial popup already exists, so a second
                    // one is not created. A host that is not a ResultActivity also gets no popup.
                    if (fragment.popupWindow == null && fragment.activity is ResultActivity) {
                        val activity = fragment.activity as ResultActivity
                        // The coordinator holds the toolbar and the content: the overlay's menu
                        // circles are measured from the toolbar's top, its plus hole from this view.
                        val contentView =
                            activity.findViewById<View>(R.id.coordinator_layout)
                        val hasMasks = !UtilsCommon.isEmpty(fragment.editableMasks)
                        val canAddText = fragment.canAddText()
                        val hasPostprocessing: Boolean
                        // Postprocessing counts only if the input is not animated, the template
                        // and steps support it, and the map entry for the default kind is true. A
                        // missing entry reads as null and so counts as false. For example, map
                        // {A=true} with default kind B gives false.
                        if (!fragment.isAnimatedInput &&
                            ProcessingResultEvent.supportsPostprocessing(
                                fragment.templateModel,
                                fragment.compositionSteps
                            )
                        ) {
                            val kind: Postprocessing.Kind = fragment.getDefaultPostprocessingKind()
                            val hasKind = fragment.mHasPostprocessingMap[kind]
                            hasPostprocessing = hasKind != null && hasKind
                        } else {
                            hasPostprocessing = false
                        }
                        val gifAvailable = fragment.isGifAvailable()
                        // the plus control is passed only when it has something to offer
                        val showPlus = canAddText || hasPostprocessing || gifAvailable
                        val isComposition = fragment.templateModel is CompositionModel
                        val constructorShown = activity.shouldShowConstructor()
                        // With nothing to offer, the layout gets a null plus control instead of
                        // the editor's.
                        val plusControl: PlusControl? =
                            if (showPlus) fragment.editor.plusControl else null
                        // The popup is stored on the fragment, and that stored value is what the
                        // guard above tests on the next tap.
                        fragment.popupWindow = ResultTutorialLayout.createPopup(
                            activity, ResultTutorialLayout(
                                activity,
                                hasMasks,
                                fragment.showProBanner,
                                canAddText,
                                hasPostprocessing,
                                gifAvailable,
                                isComposition,
                                constructorShown,
                                plusControl,
                                contentView
                            ),
                            contentView, constructorShown,
                            hasMasks
                        )
                        activity.setHelpIconVisible(false)
                        // The title is read before setTitleText can blank it below. It prefers the
                        // custom titleView text and falls back to the activity title when there is
                        // no titleView.
                        val oldTitle =
                            if (activity.titleView != null) activity.titleView!!.text
                            else activity.title
                        if (constructorShown) {
                            // hide toolbar title
                            activity.setTitleText(0, "")
                            val navButton = activity.navigationButton
                            // Visibility is changed only when the button exists and is not already
                            // GONE.
                            if (navButton != null && navButton.visibility != View.GONE) {
                                navButton.visibility = View.GONE
                            }
                        }
                        // The listener receives the same constructorShown flag and the saved
                        // title, so dismissal can rely on what was hidden here.
                        fragment.popupWindow?.setOnDismissListener(
                            ResultTutorialDismissListener(
                                fragment,
                                activity,
                                constructorShown,
                                oldTitle
                            )
                        )
                    }
                }
            }
            else -> {
                val fragment = this.target as ResultWebProcessingFragment
                if (!UtilsCommon.isDetached(fragment)) {
                    // cancel, unlike dismiss, also runs the dialog's cancel handling. If the
                    // dialog is null, nothing happens.
                    fragment.dialog?.cancel()
                }
            }
        }
    }
}
