/*
 * Holds the go-pro button styles and shared dismiss state for the composition feed, plus the
 * dialog actions behind that button. showDismissDialog offers two answers. "Not now" records
 * lastShownTime, has the fragment animate its button away and hides the view. The other answer
 * goes through onFeedGoProClicked, which finds a BaseActivity and passes the "gopro_feed"
 * placement to isPlacementBlocked.
 */
package com.norvenia.photolab.controls

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.informe.barbify.R
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.fragments.CompositionFragment
import com.norvenia.stickers.utils.UtilsCommon

class GoProFeed {
    companion object {
        /**
         * Three button looks: two set by a background drawable and one by a solid background tint;
         * all keep the default white tint.
         */
        val STYLES = arrayOf(
                Style(bgDrawableRes = R.drawable.gopro_feed_bg_stroke),
                Style(bgDrawableRes = R.drawable.gopro_feed_bg_gradient),
                Style(bgTint = 0xFF05B0FF.toInt()),
        )

        /**
         * Uptime in ms of the last "not now" answer; it stays 0 until one is given and is shared
         * by every caller.
         */
        var lastShownTime = 0L

        /**
         * Asks whether to hide the feed's go-pro button; yes hides it and starts the config's
         * dismissTime from now (CompositionFragment.updateGoProButton), the other button opens Pro.
         */
        @JvmStatic
        fun showDismissDialog(fragment: CompositionFragment, view: View) {
            // requireContext below needs a live fragment, so a dead one gets no dialog.
            if (UtilsCommon.isDead(fragment)) return
            MaterialAlertDialogBuilder(fragment.requireContext(), R.style.Theme_Photo_Styled_Dialog)
                .setMessage(R.string.gopro_feed_dismiss)
                .setPositiveButton(R.string.watermark_gopro_not_now) { _, _ ->
                    lastShownTime = SystemClock.uptimeMillis()
                    // The fragment is checked again because the click may arrive after it has
                    // died; the view is hidden either way.
                    if (!UtilsCommon.isDead(fragment)) fragment.animateGoProButton(false)
                    view.visibility = View.GONE
                }
                .setNegativeButton(R.string.watermark_gopro_go_pro) { _, _ ->
                    onFeedGoProClicked(fragment, view.context)
                }
                .show()
        }

        /**
         * Opens Pro for the "gopro_feed" placement (web pro banner or in-app purchase).
         */
        @JvmStatic
        fun onFeedGoProClicked(fragment: CompositionFragment, context: Context?) {
            if (UtilsCommon.isDead(fragment)) return
            // Prefers the fragment's activity and falls back to the given context; without a
            // BaseActivity, nothing happens.
            val activity = fragment.activity as? BaseActivity ?: context as? BaseActivity ?: return
            activity.isPlacementBlocked("gopro_feed")
        }
    }

    /**
     * Button colours and background: tint defaults to white, while bgTint and bgDrawableRes stay
     * null unless a style sets them.
     */
    data class Style(val tint: Int = Color.WHITE,
                     val bgTint: Int? = null,
                     val bgDrawableRes: Int? = null,
                     val isDefault: Boolean = false)
}
