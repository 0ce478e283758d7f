/*
 * Plays a before/after wipe on grid items that are far enough on screen. updateVisibleClips picks
 * the holders of a staggered grid that pass the visibility threshold and stops those that dropped
 * out. For each newly visible holder it asks loadImage for the image again, with a new
 * ClipAnimRequesListener. When the image is ready, that listener chains AnimatorSets built by
 * buildAnimators. Each set moves a divider by clipping an overlay and a base image, slides and
 * fades the before and after views, and slightly scales both images. Settings and the last
 * scheduled start time live in the companion and are shared by every listener, which spaces
 * successive starts one cycle apart.
 */
package com.norvenia.photolab.controls

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.RectEvaluator
import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.norvenia.photolab.adapters.groups.TypedContentAdapter.FxDocItemHolder
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager
import com.norvenia.photolab.utils.KtUtils.Companion.tagOf
import com.norvenia.stickers.utils.SimpleAnimatorListener
import com.norvenia.stickers.utils.UtilsCommon
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ComboClipAnimator {

    companion object {
        val LOG_TAG = tagOf(ComboClipAnimator::class)

        /**
         * Start delay, in animator time, used when no other clip was scheduled within the last
         * cycle.
         */
        private const val defaultDelay = 700L

        private const val shortDuration = 500L
        private val longDuration = 1920L
        /**
         * 3840 ms, twice longDuration: the spacing between two clip starts before speedFactor is
         * applied.
         */
        private val cycleDuration = 2 * longDuration

        /**
         * Divider stops as fractions of the width; the repeating steps swing between 5% and 95%,
         * and only the first and last steps touch 0.
         */
        private const val minScale = 0.05f
        private const val maxScale = 0.95f

        var speedFactor = 1f
        /**
         * Limits how many 5%-95%-5% swings run before the closing step; the repeat listener in
         * onResourceReady enforces it.
         */
        var maxRepeatCount = Integer.MAX_VALUE

        var isLayoutLtr = true

        /**
         * Uptime in ms at which the most recently scheduled clip begins, shared by all listeners;
         * releaseAll and stopAll set it to 0, so the next clip normally waits only defaultDelay.
         */
        private var lastAnimationStart = 0L

        /**
         * An item must show strictly more than this share of its height to be animated.
         */
        var minVisibleRatio = 0.30f

        /**
         * Applies the feed's clip settings to all animators: the animator duration scale, the
         * repeat count, the direction and the visible share an item needs.
         */
        @JvmStatic
        fun update(speedFactor: Float, maxRepeatCount: Int, rtl: Boolean, minVisibleRatio: Float) {
            this.speedFactor = speedFactor
            this.maxRepeatCount = maxRepeatCount
            isLayoutLtr = !rtl
            this.minVisibleRatio = minVisibleRatio
        }
    }

    /**
     * Span-sized array reused for the layout manager's first and last visible position lookups.
     */
    private var positionsBuffer: IntArray? = null
    /**
     * Holders whose clip was started here and not yet stopped; releaseAll, stopAll and the
     * reconcile loop remove entries.
     */
    private val animatingHolders = ArrayList<FxDocItemHolder>(2)

    /**
     * Scratch list rebuilt on each call; after reconciling, it holds only the holders that need a
     * new clip.
     */
    private val visibleHolders = ArrayList<FxDocItemHolder>(2)
    private val parentRect = Rect()
    private val itemRect = Rect()

    /**
     * Hands each animating holder to animateToStop, where stopAll calls reset instead; both empty
     * the list and forget the shared start time.
     */
    fun releaseAll() {
        lastAnimationStart = 0
        animatingHolders.forEach { it.animateToStop() }
        animatingHolders.clear()
    }

    /**
     * Rebuilds the animated set from the current viewport: still-visible running holders keep
     * their clip, other animating holders are stopped, and newly visible ones get a fresh listener
     * and load.
     */
    fun updateVisibleClips(layoutManager: FixStaggeredGridLayoutManager, recyclerView: EmptyRecyclerView) {
        // The buffer is reallocated only when its size no longer matches layoutManager.spanCount.
        if (positionsBuffer == null || positionsBuffer!!.size != layoutManager.spanCount) {
            positionsBuffer = IntArray(layoutManager.spanCount)
        }

        val firstVisibleItemPositions: IntArray = layoutManager.findFirstVisibleItemPositions(positionsBuffer)
        // minOrNull is null only for an empty array, which happens when spanCount is 0.
        val minPosition: Int? = firstVisibleItemPositions.minOrNull()
        // minPosition has already been read, and this call writes into the same positionsBuffer,
        // overwriting firstVisibleItemPositions.
        val lastVisibleItemPositions: IntArray = layoutManager.findLastVisibleItemPositions(positionsBuffer)
        val maxSpanCount = lastVisibleItemPositions.maxOrNull()

        // Stops when there are no spans, when the grid reports no visible item (a negative
        // position), or when the range is inverted.
        if (minPosition == null || maxSpanCount == null || minPosition < 0 || maxSpanCount < minPosition) {
            return
        }

        recyclerView.getGlobalVisibleRect(parentRect)

        visibleHolders.clear()
        // Scans from the smallest first-visible to the largest last-visible position across spans,
        // so every column is covered; positions without a bound FxDocItemHolder are skipped.
        for (position in minPosition..maxSpanCount) {
            val holder = recyclerView.findViewHolderForAdapterPosition(position) as? FxDocItemHolder
            if (holder != null) {
                val view = holder.itemView
                // A zero height would divide by zero in the ratio below.
                if (view.height <= 0) continue

                if (view.getGlobalVisibleRect(itemRect)) {
                    // Measures the part inside the parent from the clipped edge: with height 400,
                    // parent bottom 1000 and item top 880, the ratio is 120 / 400 = 0.3, which is
                    // not above the default 0.30, so the item is left out.
                    val ratio = if (itemRect.bottom >= parentRect.bottom) {
                        min((parentRect.bottom - itemRect.top).toFloat() / view.height, 1f)
                    } else {
                        min((itemRect.bottom - parentRect.top).toFloat() / view.height, 1f)
                    }
                    if (ratio > minVisibleRatio) {
                        visibleHolders.add(holder)
                    }
                }
            }
        }

        // Holders that are still visible and whose animator has started stay, and they leave
        // visibleHolders so they are not restarted; all others are stopped and removed.
        val holdersIter = animatingHolders.iterator()
        while (holdersIter.hasNext()) {
            val holder = holdersIter.next()

            val contains = visibleHolders.contains(holder)
            val listener = holder.clipAnimListener
            // isStarted is already true during an animator's start delay, so a clip that is still
            // waiting to begin counts as running.
            val animationIsRunning = listener?.currentAnimator?.isStarted == true

            if (contains && listener != null && animationIsRunning) {
                holder.bindingAdapterPosition
                visibleHolders.remove(holder)
            } else {
                holder.bindingAdapterPosition
                holder.animateToStop()
                holdersIter.remove()
            }
        }

        for (holder in visibleHolders) {
            holder.bindingAdapterPosition
            animatingHolders.add(holder)

            // reset runs before clipAnimListener is replaced, and the overlay request is cleared
            // before loadImage gets the new listener, whose onResourceReady starts the clip.
            holder.reset()
            holder.loadedId = holder.itemId
            holder.clipAnimListener = ClipAnimRequesListener(
                    holder.imageCollage,
                    holder.imageOverlay,
                    holder.beforeView,
                    holder.afterView,
                    holder.bindingAdapterPosition)

            // Clearing the overlay's Glide request cancels any pending load into it before the new
            // one begins.
            holder.requestManager?.clear(holder.imageOverlay)

            holder.loadImage(true, holder.clipAnimListener!!)
        }
    }

    fun stopAll() {
        lastAnimationStart = 0
        animatingHolders.forEach { it.reset() }
        animatingHolders.clear()
    }

    /**
     * Glide listener owning one item's clip: when the image arrives it starts the animation chain,
     * and the stopped flag and currentAnimator let the chain be halted.
     */
    class ClipAnimRequesListener(val imageView: ImageView,
                                 val overlayImageView: ImageView,
                                 val beforeView: View,
                                 val afterView: View,
                                 position: Int
    ) : RequestListener<Any?> {

        companion object {

            /**
             * Returns the item to its idle look: hides both label views, removes clipping, makes
             * the overlay transparent and undoes scaling. Every end path of the chain and
             * GoToStopListener call it; it does nothing once the image view is destroyed.
             */
            fun resetViews(listener: ClipAnimRequesListener) {
                val c = listener.imageView
                if (UtilsCommon.isViewDestroyed(c)) return

                listener.afterView.visibility = View.GONE
                listener.beforeView.visibility = View.GONE

                c.clipBounds = null

                listener.overlayImageView.alpha = 0f
                listener.overlayImageView.clipBounds = null

                c.scaleX = 1f
                c.scaleY = 1f
                listener.overlayImageView.scaleX = 1f
                listener.overlayImageView.scaleY = 1f
            }
        }

        /**
         * Returning false lets Glide report the failure to its target as usual; no clip starts.
         */
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Any?>, isFirstResource: Boolean) = false

        /**
         * Each end callback checks this flag and resets the views instead of starting the next
         * step.
         */
        var stopped = false

        private var reversed = false

        /**
         * The step now playing; updateVisibleClips reads its isStarted to tell whether the holder
         * is still animating.
         */
        var currentAnimator: AnimatorSet? = null

        /**
         * Lets a running animation finish without starting its next step; the views are reset
         * when it ends, or at once when nothing is running.
         */
        fun goToStop() {
            stopped = true
            if (currentAnimator?.isStarted != true) resetViews(this)
        }

        /**
         * Every path returns false, so Glide still sets the resource on its target; the clip
         * starts only if not stopped and the view is alive and laid out.
         */
        override fun onResourceReady(resource: Any, model: Any, target: Target<Any?>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            if (stopped) {
                return false
            }

            val c = imageView
            if (UtilsCommon.isViewDestroyed(c)) return false

            // Pivots and clip rects need the real size, so a view that has not been laid out gets
            // no clip.
            if (c.width == 0 || c.height == 0) {
                return false
            }

            c.pivotX = (c.width / 2).toFloat()
            overlayImageView.pivotX = (c.width / 2).toFloat()
            c.pivotY = (c.height / 2).toFloat()
            overlayImageView.pivotY = (c.height / 2).toFloat()

            c.clipBounds = null
            // The overlay starts clipped to a single pixel, matching step 1's divider at 0, so
            // fading it in shows almost nothing yet.
            overlayImageView.clipBounds = Rect(0, 0, 1, 1)

            c.clearAnimation()
            overlayImageView.clearAnimation()

            c.alpha = 1f
            overlayImageView.animate().alpha(1f).setDuration(40).start()

            afterView.alpha = 0f
            beforeView.alpha = 0f

            afterView.visibility = View.VISIBLE
            beforeView.visibility = View.VISIBLE

            var startDelay = defaultDelay

            val now = SystemClock.uptimeMillis()
            val sinceLastAnimationTime = now - lastAnimationStart
            val cycleStart = (cycleDuration * speedFactor).toLong()

            // Spaces clips a cycle apart in real time. With speedFactor 1 and the last clip
            // scheduled 1000 ms ago, sinceLastAnimationTime is 1000, below cycleStart 3840, so
            // startDelay is 2840 and this clip begins 3840 ms after that one. If the last clip is
            // still 2000 ms away, the value is -2000 and this clip starts together with it. After
            // a full cycle or more, the 700 ms default applies.
            if (sinceLastAnimationTime < 0) {
                startDelay = (-sinceLastAnimationTime / speedFactor).toLong()
            } else if (sinceLastAnimationTime < cycleStart) {
                startDelay = ((cycleStart - sinceLastAnimationTime) / speedFactor).toLong()
                if (startDelay < 0L) {
                    startDelay += cycleDuration
                }
            }
            // Multiplying by speedFactor turns the delay back into uptime milliseconds, the unit
            // sinceLastAnimationTime is measured in.
            lastAnimationStart = SystemClock.uptimeMillis() + (startDelay * speedFactor).toLong()

            var layoutParams = (afterView.layoutParams as FrameLayout.LayoutParams)
            // afterView is pinned to the leading edge and beforeView to the trailing edge; the
            // translations in buildAnimators are measured from these edges.
            layoutParams.gravity = Gravity.BOTTOM or if (isLayoutLtr) Gravity.LEFT else Gravity.RIGHT
            afterView.layoutParams = layoutParams

            layoutParams = (beforeView.layoutParams as FrameLayout.LayoutParams)
            layoutParams.gravity = Gravity.BOTTOM or if (isLayoutLtr) Gravity.RIGHT else Gravity.LEFT
            beforeView.layoutParams = layoutParams

            //1.0
            val animatorFromZero = buildAnimators(c.width, c.height, 0f, maxScale, 0)
            // Step 1 opens the divider from 0 to 95% after the computed delay, easing out sharply.
            animatorFromZero.duration = longDuration
            animatorFromZero.startDelay = startDelay
            animatorFromZero.interpolator = DecelerateInterpolator(3f)

            //2.0
            val animatorToZero = buildAnimators(c.width, c.height, maxScale, minScale, 0)
            // Step 2 sweeps back to 5% with the steep ease of
            // CustomAccelerateDecelerateInterpolator.
            animatorToZero.duration = longDuration
            animatorToZero.interpolator = CustomAccelerateDecelerateInterpolator()

            //3.0
            val endAnimator = buildAnimators(c.width, c.height, minScale, 0f, 0)
            // Step 3 closes the last 5% in 500 ms; its end listener always resets the views.
            endAnimator.duration = shortDuration
            endAnimator.interpolator = DecelerateInterpolator(2.0f)

            //4.0
            val repeatAnimatorToZero = buildAnimators(c.width, c.height, minScale, maxScale, 1)
            // Step 4 swings 5% to 95% and back to 5%, because buildAnimators gives each part
            // repeatCount 1 with REVERSE.
            repeatAnimatorToZero.duration = longDuration
            repeatAnimatorToZero.interpolator = CustomAccelerateDecelerateInterpolator()

            // At every step, a cancel or a stop resets the views instead of advancing.
            animatorFromZero.addListener(object : SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                override fun onEndOrCancel(cancel: Boolean) {
                    if (!stopped && !cancel) {
                        currentAnimator = animatorToZero
                        animatorToZero.start()
                    } else {
                        resetViews(this@ClipAnimRequesListener)
                    }
                }
            })

            animatorToZero.addListener(object : SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                override fun onEndOrCancel(cancel: Boolean) {
                    if (stopped || cancel) {
                        resetViews(this@ClipAnimRequesListener)
                    } else {
                        if (reversed) {
                            currentAnimator = endAnimator
                            endAnimator.start()
                        } else {
                            currentAnimator = repeatAnimatorToZero
                            repeatAnimatorToZero.start()
                        }
                    }
                }
            })

            repeatAnimatorToZero.addListener(object : SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                var count = 0
                override fun onEndOrCancel(cancel: Boolean) {
                    // count belongs to this single listener object, which is re-added to every
                    // clone, so it counts finished repeat runs. With maxRepeatCount 2, run 1 ends
                    // at count 1 and a clone starts; run 2 ends at count 2 and endAnimator closes
                    // the divider. A count above the limit resets the views.
                    count++
                    if (stopped || cancel || count > maxRepeatCount) {
                        resetViews(this@ClipAnimRequesListener)
                        return
                    }

                    if (reversed || count == maxRepeatCount) {
                        // Listeners are stripped from the finished animator first. On the first
                        // pass that animator is repeatAnimatorToZero itself, so every clone starts
                        // without listeners and gets this one exactly once.
                        currentAnimator?.removeAllListeners()
                        currentAnimator = endAnimator
                        endAnimator.start()
                    } else {
                        currentAnimator?.removeAllListeners()
                        currentAnimator = repeatAnimatorToZero.clone()
                        currentAnimator?.start()
                        currentAnimator?.addListener(this)
                    }
                }
            })

            endAnimator.addListener(object : SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                override fun onEndOrCancel(cancel: Boolean) {
                    resetViews(this@ClipAnimRequesListener)
                }
            })

            // With a start delay the set is already isStarted here, so updateVisibleClips treats a
            // delayed clip as running.
            animatorFromZero.start()
            currentAnimator = animatorFromZero

            return false
        }

        /**
         * Builds one step that moves the divider from localFrom to localTo of the width. In LTR,
         * with width 1000 and 1dp at 3 px, step 1 clips the overlay from (0,0,1,h) to (0,0,950,h)
         * and the base image from (4,0,1000,h) to (953,0,1000,h); RTL mirrors this from the right.
         * repeatMode is used as every part's repeat count.
         */
        fun buildAnimators(width: Int, height: Int, localFrom: Float, localTo: Float, repeatMode: Int): AnimatorSet {
            val startWidth = localFrom * width
            val endWidth = localTo * width

            // Leaves a 1dp gap between the overlay's clip and the base image's clip, and afterView
            // is shifted by the same amount.
            val width2 = UtilsCommon.dpToPx(1)

            val evaluator = RectEvaluator(Rect())
            var clipFrom: Rect
            var clipTo: Rect
            var clipFromEnd: Rect
            var clipToEnd: Rect

            var translateBeforeFrom: Float
            var translateBeforeTo: Float
            var translateAfterFrom: Float
            var translateAfterTo: Float

            if (isLayoutLtr) {
                clipFrom = Rect(0, 0, max(1, startWidth.toInt()), height)
                clipTo = Rect(0, 0, max(1, endWidth.toInt()), height)

                // beforeView sits at the right edge, so translating it by position minus width
                // puts its right edge on the divider; afterView starts at the left edge and moves
                // to just past the divider.
                translateBeforeFrom = startWidth - width
                translateBeforeTo = endWidth - width

                translateAfterFrom = startWidth
                translateAfterTo = endWidth

                clipFromEnd = Rect(clipFrom.right + width2, 0, width, height)
                clipToEnd = Rect(clipTo.right + width2, 0, width, height)

                translateAfterFrom += width2
                translateAfterTo += width2
            } else {
                clipFrom = Rect(min(width - 1, (width - startWidth).toInt()), 0, width, height)
                clipTo = Rect(min(width - 1, (width - endWidth).toInt()), 0, width, height)

                translateBeforeFrom = width - startWidth
                translateBeforeTo = width - endWidth

                translateAfterFrom = -startWidth
                translateAfterTo = -endWidth

                clipFromEnd = Rect(0, 0, clipFrom.left - width2, height)
                clipToEnd = Rect(0, 0, clipTo.left - width2, height)

                translateAfterFrom -= width2
                translateAfterTo -= width2
            }

            // The base image shows the part past the divider, while the overlay shows the part
            // before it.
            val animator = ObjectAnimator.ofObject(imageView, "clipBounds", evaluator, clipFromEnd, clipToEnd)
            animator.repeatCount = repeatMode
            animator.repeatMode = ValueAnimator.REVERSE

            val animatorOverlay = ObjectAnimator.ofObject(overlayImageView, "clipBounds", evaluator, clipFrom, clipTo)
            animatorOverlay.repeatCount = repeatMode
            animatorOverlay.repeatMode = ValueAnimator.REVERSE

            //[1f;1.1f]
            val L = 0.1f
            // Scale is 1.0 with the divider at either edge and 1.1 at the middle; 0.05 gives (0.5
            // - 0.45) * 0.2 + 1 = 1.01. A step spanning more than half the width peaks at 1.1
            // midway (step 2 runs 1.01, 1.1, 1.01); shorter steps hold the start value in the
            // middle.
            val fromScaleFactor = (0.5f - abs(0.5f - localFrom)) * (2 * L) + 1f
            val maxScaleFactor = if (abs(localTo - localFrom) > 0.5f) {
                1f + L
            } else {
                fromScaleFactor
            }
            val toScaleFactor = (0.5f - abs(0.5f - localTo)) * (2 * L) + 1f

            val animatorScaleX = ObjectAnimator.ofFloat(imageView, View.SCALE_X, fromScaleFactor, maxScaleFactor, toScaleFactor)
            animatorScaleX.repeatCount = repeatMode
            animatorScaleX.repeatMode = ValueAnimator.REVERSE
            val animatorScaleY = ObjectAnimator.ofFloat(imageView, View.SCALE_Y, fromScaleFactor, maxScaleFactor, toScaleFactor)
            animatorScaleY.repeatCount = repeatMode
            animatorScaleY.repeatMode = ValueAnimator.REVERSE
            val animatorOverlayScaleX = ObjectAnimator.ofFloat(overlayImageView, View.SCALE_X, fromScaleFactor, maxScaleFactor, toScaleFactor)
            animatorOverlayScaleX.repeatCount = repeatMode
            animatorOverlayScaleX.repeatMode = ValueAnimator.REVERSE
            val animatorOverlayScaleY = ObjectAnimator.ofFloat(overlayImageView, View.SCALE_Y, fromScaleFactor, maxScaleFactor, toScaleFactor)
            animatorOverlayScaleY.repeatCount = repeatMode
            animatorOverlayScaleY.repeatMode = ValueAnimator.REVERSE

            val beforeAnimator = ObjectAnimator.ofFloat(beforeView, View.TRANSLATION_X, translateBeforeFrom, translateBeforeTo)
            beforeAnimator.repeatCount = repeatMode
            beforeAnimator.repeatMode = ValueAnimator.REVERSE

            val afterAnimator = ObjectAnimator.ofFloat(afterView, View.TRANSLATION_X, translateAfterFrom, translateAfterTo)
            afterAnimator.repeatCount = repeatMode
            afterAnimator.repeatMode = ValueAnimator.REVERSE

            val beforeAlphaAnimator = ObjectAnimator.ofFloat(beforeView, View.ALPHA, localFrom, localTo)
            beforeAlphaAnimator.repeatCount = repeatMode
            beforeAlphaAnimator.repeatMode = ValueAnimator.REVERSE

            // afterView stays hidden in step 1, fades from 1 to 0 in step 3, and otherwise runs
            // opposite to beforeView, for example 0.05 to 0.95 in step 2.
            val afterAlphaAnimator = when {
                localFrom == 0f -> {
                    ObjectAnimator.ofFloat(afterView, View.ALPHA, 0f, 0f)
                }
                localTo == 0f -> {
                    ObjectAnimator.ofFloat(afterView, View.ALPHA, 1f, 0f)
                }
                else -> {
                    val afterAnim = ObjectAnimator.ofFloat(afterView, View.ALPHA, (1f - localFrom), (1f - localTo))
                    afterAnim.repeatCount = repeatMode
                    afterAnim.repeatMode = ValueAnimator.REVERSE
                    afterAnim
                }
            }

            return AnimatorSet().apply {
                playTogether(
                        animator,
                        animatorOverlay,
                        animatorScaleX,
                        animatorScaleY,
                        animatorOverlayScaleX,
                        animatorOverlayScaleY,
                        beforeAnimator,
                        afterAnimator,
                        beforeAlphaAnimator,
                        afterAlphaAnimator
                )
            }
        }
    }

    /**
     * Seventh-power ease-in-out: 0.25 maps to 0.5 * 0.5^7 ≈ 0.004, 0.5 to 0.5 and 0.75 to about
     * 0.996, so almost all movement happens near the midpoint and each step lingers near both
     * ends.
     */
    class CustomAccelerateDecelerateInterpolator : Interpolator {
        override fun getInterpolation(input: Float): Float {
            val x = input * 2
            if (input < 0.5f) {
                return 1f / 2f * x * x * x * x * x * x * x
            }
            val y = (input - 0.5f) * 2 - 1
            return 1f / 2f * y * y * y * y * y * y * y + 1f
        }
    }
}
