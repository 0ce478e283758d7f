/*
 * Supplies a single share entry for "other" apps, shown as a tinted share icon on a circle in the
 * theme's primary colour, with a label. Both colours are resolved once at construction from theme
 * attributes. The fragment's context must be available then, or NullContextException is thrown.
 */
package com.norvenia.photolab.adapters.groups

import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.color.MaterialColors
import com.informe.barbify.R
import com.norvenia.photolab.exceptions.NullContextException
import com.norvenia.photolab.fragments.WebShareListFragment
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.stickers.utils.UtilsCommon

class ShareAllSystemAdapter(
    activityOrFragment: WebShareListFragment,
    listener: WebShareListFragment
) : ShareBaseAdapter(activityOrFragment, listener) {

    companion object {
        val TAG: String = UtilsCommon.getTag("ShareAllSystemAdapter")
    }

    /**
     * Falls back to white if colorOnPrimary does not resolve in the theme.
     */
    private val iconTint = MaterialColors.getColor(
        activityOrFragment.context ?: throw NullContextException(),
        R.attr.colorOnPrimary,
        Color.WHITE
    )

    /**
     * One circle drawable, tinted colorPrimary with a red fallback, is shared by every bind.
     */
    private val circleDrawable = ShapeDrawable(OvalShape()).apply {
        DrawableCompat.setTint(
            this,
            MaterialColors.getColor(
                activityOrFragment.context ?: throw NullContextException(),
                R.attr.colorPrimary,
                Color.RED
            )
        )
    }

    override fun getItemCount(): Int {
        // The group always holds exactly this one item.
        return 1
    }

    override fun getAdapterName(): String {
        return TAG
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ShareBaseAdapter.ShareItemViewHolder
        // The base class sizes the item width before the icon and label are filled in.
        super.bindItemWidth(vh)

        val iconView = vh.icon
        iconView.setImageResource(R.drawable.ic_share_other)
        CompatibilityHelper.tintImageView(iconView, iconTint)
        iconView.background = circleDrawable

        vh.label.text = context.getString(R.string.share_other)
    }
}
