/*
 * Handles taps on a drawer toggle icon. Below full progress it opens the activity's drawer and
 * logs a sidebar button action. At progress 1 (the arrow) it acts as back.
 */
package com.norvenia.photolab.activities

import android.view.View
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import com.norvenia.photolab.utils.analytics.AnalyticsEvent

class DrawerToggleClickListener(
    private val activity: ToolbarActivity,
    private val drawable: DrawerArrowDrawable
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Only exactly 1.0 counts as the arrow, so a tap during the morph still opens the drawer.
        if (drawable.progress != 1.0f) {
            activity.openDrawer(AnalyticsEvent.SidebarActionType.button_sidebar)
        } else {
            activity.setBackPressedEnabled(true)
        }
    }

}
