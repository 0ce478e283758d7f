/*
 * Shows or hides the photo chooser preview overlay as the app bar scrolls, acting only when the
 * collapsed state flips.
 */
package com.norvenia.photolab.controls.coordinatorlayout

import com.google.android.material.appbar.AppBarLayout
import com.norvenia.photolab.controls.PhotoChooserPreviewOverlayController
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

class PersonOverlayListener internal constructor(
    private val activityOrFragment: ActivityOrFragment,
    private val previewOverlayController: PhotoChooserPreviewOverlayController,
    private val triggerOffset: Int
) : AppBarLayout.OnOffsetChangedListener {

    private var collapsed: Boolean? = null
    private var lastCollapsed: Boolean? = null

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // With height 200 and triggerOffset 56, offsets below -144 count as collapsed, and -144
        // itself does not.
        collapsed = verticalOffset < triggerOffset - appBarLayout.height

        if (activityOrFragment.isFragmentAttached()) return

        // lastCollapsed starts null, so the first pass through here always sets the overlay.
        collapsed
            ?.takeIf { collapsed -> (lastCollapsed != collapsed) }
            ?.let {
                previewOverlayController.setOverlayVisible(it.not())
                lastCollapsed = collapsed
            }
    }
}
