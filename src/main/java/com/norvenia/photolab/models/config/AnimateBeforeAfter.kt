package com.norvenia.photolab.models.config

/**
 * Feed screen option: cells of combos slide between the original and the result.
 */
class AnimateBeforeAfter {
    @JvmField var enable: Int = 0

    /**
     * How many times a cell repeats the animation; 0 or less means without end.
     */
    @JvmField var count: Int = 0

    /**
     * 1 slides the result in from the left towards the right.
     */
    @JvmField var animateToRight: Int = 0

    /**
     * Percent (1..100) of a cell's height that must be on screen before it animates.
     */
    @JvmField var visiblePercent: Int = 0

    companion object {
        private const val DEFAULT_VISIBLE_RATIO = 0.30f

        @JvmStatic
        fun isEnabled(animate: AnimateBeforeAfter?): Boolean = animate != null && animate.enable == 1

        @JvmStatic
        fun getCount(animate: AnimateBeforeAfter?): Int {
            val count = animate?.count ?: 0
            return if (count > 0) count else Int.MAX_VALUE
        }

        @JvmStatic
        fun isAnimateToRight(animate: AnimateBeforeAfter?): Boolean = animate?.animateToRight == 1

        /**
         * Share of the cell (0..1); 30% when unset or out of range.
         */
        @JvmStatic
        fun getVisiblePercent(animate: AnimateBeforeAfter?): Float {
            val percent = animate?.visiblePercent ?: 0
            return if (percent in 1..100) percent / 100f else DEFAULT_VISIBLE_RATIO
        }
    }
}
