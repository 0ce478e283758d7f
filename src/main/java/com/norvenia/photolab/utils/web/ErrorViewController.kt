/*
 * Drives an error panel inside a root view: it looks up the panel's snackbar, text, retry and
 * close views once, shows them with a fade-and-scale animation, and hides the panel on retry. Each
 * lookup may yield null and every use is null-checked, so a layout without the panel gives the
 * calls no visible effect. Callers wire the retry and close actions, then call showError whenever
 * a load fails.
 */
package com.norvenia.photolab.utils.web

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.informe.barbify.R
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.stickers.utils.SimpleAnimatorListener
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.GuardedClickListener

class ErrorViewController constructor(
    val activityOrFragment: ActivityOrFragment?,
    root: View,
    @IdRes containerId: Int,
) {
    val context: Context = root.context

    /**
     * Lookups run once at construction, so views added to the layout later are not seen.
     */
    private val container = root.findViewById<View>(containerId)
    private val snackbar = container?.findViewById<View>(R.id.web_error_snackbar)
    private val errorText = container?.findViewById<TextView>(R.id.web_error_text)
    private val retryButton = container?.findViewById<Button>(R.id.web_error_retry)
    val closeButton = container?.findViewById<View>(R.id.web_error_close)

    /**
     * Uses the panel's standard container id.
     */
    constructor(
        fragment: ActivityOrFragment?,
        root: View,
    ) : this(fragment, root, R.id.web_error_container)

    fun hide() {
        container?.visibility = View.GONE
    }

    fun setRetryAction(runnable: Runnable) {
        // Hiding comes before the action, so the action may show the error again.
        retryButton?.setOnClickListener {
            hide()
            runnable.run()
        }
    }

    /**
     * Shows the close button; a click runs the callback unless a fragment owner is still attached.
     */
    fun setCloseCallback(runnable: Runnable) {
        closeButton?.visibility = View.VISIBLE
        closeButton?.setOnClickListener(GuardedClickListener(this, runnable, 1))
    }

    fun showError(detailedMessage: String?) {
        container?.visibility = View.VISIBLE
        retryButton?.visibility = View.VISIBLE

        // Offline, the detail is replaced by the no-connection text; a null detail while online
        // leaves the text empty.
        errorText?.text =
            if (UtilsCommon.isOnline(context)) detailedMessage else context.getString(R.string.no_connection)

        (snackbar ?: retryButton)?.also { v ->
            v.clearAnimation()
            // The pivot sits at the centre and two-thirds down, e.g. a 90px-tall view pivots at
            // y=60, so it grows more upward than downward.
            v.pivotX = v.width / 2f
            v.pivotY = v.height * 2 / 3f
            // The start state is reset each time so a repeated call replays the animation from
            // faded and shrunk.
            v.alpha = 0f
            v.scaleX = 0.8f
            v.scaleY = 0.8f
            v.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(400)
                .setInterpolator(LinearOutSlowInInterpolator())
                .setListener(object : SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                    override fun onEndOrCancel(cancel: Boolean) {
                        if (activityOrFragment?.isFragmentAttached() == true) {
                            return
                        }

                        // Forces the fully shown state, which matters when the animation was
                        // cancelled partway.
                        v.also {
                            it.alpha = 1f
                            it.scaleX = 1f
                            it.scaleY = 1f
                        }
                    }
                })
                .start()
        }
    }
}
