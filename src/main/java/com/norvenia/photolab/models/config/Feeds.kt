/*
 * Holds the feed configuration (tabs, special combos and the combos banner) and the helpers that
 * carry combo and feed ids through Bundles, Intents, SavedStateHandle and URIs. Banner and
 * special-combo actions both pass through internalProcessAction. That method adds missing feed and
 * combo_id query parameters, tries the internal deep-link handler and otherwise opens the URI.
 * SpecialComboIterator turns each doc into a SpecialComboAction, cycling through the overlays.
 * fillCombos must run before a banner's combos are read, because that field is transient and
 * starts unset.
 */
package com.norvenia.photolab.models.config

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.SavedStateHandle

import com.informe.barbify.R
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.controls.OverlayDrawable
import com.norvenia.photolab.db.ComboStorage
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.fragments.FeedFragment.FeedType
import com.norvenia.photolab.utils.UrlOpener
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.isNotEmpty
import com.norvenia.photolab.utils.isNotEmptyArray

import java.util.Random

import kotlin.jvm.Transient

class Feeds(
        val tabs: Array<FeedTab?>?,
        val supportTest: Int,
        val startUrl: String?,
) {
    class FeedTab(
            val id: String?,
            val title: LocalizedString?,
            val url: String?,
            val supportTest: Int,
            val combosBanner: String?,
            val specialCombos: Array<String>?,
    ) {
        /**
         * Compares id with each enum's toString form, so a null id or one matching none of BEST,
         * TRENDING or RECENT gives null.
         */
        val feedType: FeedFragment.FeedType?
            get() = when (id) {
                FeedFragment.FeedType.BEST.toString() -> FeedFragment.FeedType.BEST
                FeedFragment.FeedType.TRENDING.toString() -> FeedFragment.FeedType.TRENDING
                FeedFragment.FeedType.RECENT.toString() -> FeedFragment.FeedType.RECENT
                else -> null
            }
    }

    class SpecialCombo(
            val templates: IntArray?,
            val action: String?,
            val overlaysV2: Array<String>?,
            val randomOverlay: Int?,
    ) {
        /**
         * A combo needs a non-null templates array with at least one entry, plus either an action
         * or at least one overlay.
         */
        fun isValid() = templates != null && templates.isNotEmpty() && (action.isNotEmpty() || overlaysV2.isNotEmptyArray())
    }

    class CombosBanner(
            val action: String?,

            val title: LocalizedString?,

            val button: LocalizedString?,

            val tintColor: String?,

            val gradient: Array<String>?,

            val count: Int?,

            val url: String?,

            @Transient
            var combos: List<Item>?,
    ) {

        /**
         * Banner actions carry no doc, so no combo_id is added to the URI here.
         */
        fun processAction(context: Context, lifecycleOwner: LifecycleOwner?, feedType: FeedType? = null) {
            internalProcessAction(action, context, lifecycleOwner, feedType)
        }

        fun fillCombos(combosList: List<CompositionAPI.Doc>) {
            val combos: MutableList<Item> = mutableListOf()
            // With count null and 10 docs, 7 items are taken and the button is added after them,
            // for 8 items in all.
            val maxCount = count ?: 7
            combosList.take(maxCount).forEach {
                combos.add(Item(it))
            }
            // trailing button item
            combos += Item(null, 0.75f, button, tintColor = tintColor)
            // Each call replaces the list rather than appending to it.
            this.combos = combos
        }

        class Item(
                val previewUrl: String?,

                val aspect: Float,

                val text: LocalizedString? = null,

                val tintColor: String? = null,
        ) {
            /**
             * Items built from a doc leave text and tint null, so only the trailing button item
             * carries a label.
             */
            constructor(doc: CompositionAPI.Doc) : this(doc.feedPreviewUrl, doc.feedPreviewAspect)
        }
    }

    abstract class SpecialAction(
            val overlay: Overlay?,
            val action: String?,
            val doc: CompositionAPI.Doc,
    ) {
        private var _drawable: Drawable? = null

        fun getDrawable(context: Context): Drawable? {
            // With no overlay there is nothing to draw, so this returns null.
            val overlay = overlay ?: return null

            // Builds a ripple tinted with colorControlHighlight, with the overlay as its content
            // and a solid white mask.
            return _drawable ?: RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorControlHighlight)),
                    OverlayDrawable(context, overlay), ColorDrawable(Color.WHITE))
        }

        val hasAction get() = action.isNotEmpty()

        /**
         * The base version does nothing; WebComboAction overrides it to log the selection.
         */
        open fun sendSelectedEvent(context: Context,
                                   compositionAnalyticsId: String?,
                                   no_ad_position: Int,
                                   tabLegacyId: String?,
                                   tag: String?,
        ) {
        }

        /**
         * Returns false with no side effects when there is no action. Otherwise the doc is saved
         * to ComboStorage before dispatch, and the method returns true even if opening the URI
         * later fails.
         */
        fun processAction(context: Context, lifecycleOwner: LifecycleOwner?, feedType: FeedType? = null): Boolean {
            if (!hasAction) {
                return false
            }

            ComboStorage.saveCombo(context, doc)

            internalProcessAction(action, context, lifecycleOwner, feedType, doc)
            return true
        }
    }

    class WebComboAction(
            overlay: Overlay?,
            action: String,
            webDoc: CompositionAPI.Doc,
    ) : SpecialAction(overlay = overlay, action = action, doc = webDoc) {

        override fun sendSelectedEvent(context: Context,
                                       compositionAnalyticsId: String?,
                                       no_ad_position: Int,
                                       tabLegacyId: String?,
                                       tag: String?,
        ) {
            // Forwards every argument unchanged to the template-selected analytics event.
            AnalyticsEvent.logCompositionTemplateSelected(context, compositionAnalyticsId, no_ad_position, tabLegacyId, tag)
        }
    }

    class SpecialComboAction(
            overlay: Overlay?,
            action: String?,
            doc: CompositionAPI.Doc,
    ) : SpecialAction(overlay = overlay, action = action, doc = doc)

    class SpecialComboIterator(
            val specialCombo: SpecialCombo,
            val overlays: List<Overlay>,
    ) {
        /**
         * Grows without bound; next applies the modulo when the value is used.
         */
        var idx = 0

        init {
            // Throws if templates is null. The sort works in place, so it reorders the array held
            // by the shared SpecialCombo.
            specialCombo.templates!!.sort()
            reset()
        }

        fun next(doc: CompositionAPI.Doc): SpecialAction {
            // With 3 overlays and idx starting at 2, successive calls use overlays 2, 0, 1, 2.
            // With no overlays the action gets null and idx stays unchanged.
            val overlay = if (overlays.isEmpty()) null else overlays[idx++ % overlays.size]
            return SpecialComboAction(overlay, specialCombo.action, doc)
        }

        fun reset() {
            // When randomOverlay is 1, the rotation starts at a random index from 0 to size minus
            // 1; otherwise it starts at 0.
            idx = if (specialCombo.randomOverlay == 1 && overlays.isNotEmpty()) {
                Random().nextInt(overlays.size)
            } else {
                0
            }
        }
    }

    companion object {

        const val QUERY_COMBO_ID = "combo_id"

        const val QUERY_FEED = "feed"

        const val EXTRA_COMBO_FEED_ID = "combo_feed_id"

        const val EXTRA_COMBO_ID = "target_combo_id"

        /**
         * A null bundle gives null. A null feedId leaves the bundle untouched. Otherwise the same
         * bundle is changed and returned.
         */
        fun addExtraComboFeedId(feedId: String?, bundle: Bundle?): Bundle? {
            return if (bundle == null) {
                null
            } else {
                if (feedId != null) {
                    bundle.putString(EXTRA_COMBO_FEED_ID, feedId)
                }
                bundle
            }
        }

        /**
         * Same contract as addExtraComboFeedId, but for the integer combo id.
         */
        fun addExtraComboId(targetComboId: Int?, bundle: Bundle?): Bundle? {
            return if (bundle == null) {
                null
            } else {
                if (targetComboId != null) {
                    bundle.putInt(EXTRA_COMBO_ID, targetComboId)
                }
                bundle
            }
        }

        fun getComboFeedId(savedState: SavedStateHandle): String? {
            return savedState.get<String>(EXTRA_COMBO_FEED_ID)
        }

        /**
         * Unlike the Bundle version, this always returns the given intent.
         */
        fun addExtraComboId(targetComboId: Int?, intent: Intent): Intent {
            if (targetComboId != null) {
                intent.putExtra(EXTRA_COMBO_ID, targetComboId)
            }
            return intent
        }

        /**
         * Checks for the key first, so an absent key reads as null rather than relying on
         * getString's default.
         */
        fun getComboFeedId(args: Bundle?): String? {
            return if (args?.containsKey(EXTRA_COMBO_FEED_ID) == true) {
                args.getString(EXTRA_COMBO_FEED_ID)
            } else {
                null
            }
        }

        fun getComboId(savedState: SavedStateHandle): Int? {
            return savedState.get<Int>(EXTRA_COMBO_ID)
        }

        fun getComboId(intent: Intent?): Int? {
            // hasExtra is needed because getIntExtra's default of 0 could not be told apart from a
            // stored 0.
            return if (intent?.hasExtra(EXTRA_COMBO_ID) == true) {
                intent.getIntExtra(EXTRA_COMBO_ID, 0)
            } else {
                null
            }
        }

        fun getComboId(args: Bundle?): Int? {
            // Checks containsKey because getInt returns 0 for a missing key.
            return if (args?.containsKey(EXTRA_COMBO_ID) == true) {
                args.getInt(EXTRA_COMBO_ID)
            } else {
                null
            }
        }

        fun getComboId(uri: Uri): Int? {
            // A missing or non-numeric combo_id parameter gives null.
            return uri.getQueryParameter(QUERY_COMBO_ID)?.toIntOrNull()
        }

        fun isMainFeedType(feedType: FeedType?): Boolean {
            return feedType == FeedType.BEST || feedType == FeedType.TRENDING || feedType == FeedType.RECENT
        }

        fun getFeedTab(options: Content.Screen.Options?, feedType: FeedType): FeedTab? {
            // Returns the first tab whose id equals the feed type's string form, or null if
            // options, feeds or tabs is null.
            return options?.feeds?.tabs?.find { feedType.toString() == it?.id }
        }

        private fun internalProcessAction(action: String?, context: Context, lifecycleOwner: LifecycleOwner?, feedType: FeedType? = null, doc: CompositionAPI.Doc? = null) {
            // A null action does nothing.
            action ?: return

            var uri = Utils.parseUriOrNull(action)

            // Adds the feed parameter only for the three main feed types, and never overwrites one
            // already in the action. For example, a parameterless action opened from TRENDING
            // gains a feed parameter set to TRENDING's string form.
            if (isMainFeedType(feedType) && uri != null && uri.getQueryParameter(QUERY_FEED) == null) {
                uri = uri.buildUpon().appendQueryParameter(QUERY_FEED, feedType.toString()).build()
            }

            // Only SpecialAction passes a doc, so only special combos get the doc id as combo_id,
            // and again only when the action lacks one.
            if (doc != null && uri != null && uri.getQueryParameter(QUERY_COMBO_ID) == null) {
                uri = uri.buildUpon().appendQueryParameter(QUERY_COMBO_ID, doc.id.toString()).build()
            }

            // fall back to opening the url when it is not handled as a deep link
            if (!DeepLinksActivity.handleInternalLink(context, lifecycleOwner, uri)) {
                // If the URI failed to parse it is still passed on as null. Any error from opening
                // is printed and swallowed, so callers never see it.
                try {
                    UrlOpener.openUrl(context, uri)
                } catch (ignore: Throwable) {
                    ignore.printStackTrace()
                }
            }
        }
    }
}
