/*
 * Shows one status row about face search, in one of two layouts chosen by person: a grid row with
 * a message, a spinner and a continue button, or a person row with a progress bar and a secondary
 * spinner. setState takes each new FaceFinderState.State, decides whether the row should show at
 * all, and if visibility stays the same refreshes only when the active flag or, in person mode,
 * the percentage changed. onBindViewHolder reads the stored state to fill whichever holder
 * onCreateViewHolder built.
 */
package com.norvenia.photolab.adapters.groups

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.color.MaterialColors
import com.informe.barbify.R
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.face.FaceFinderState
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.FaceSearchClickListener

public class FaceStateAdapter(
    clickListener: FaceSearchClickListener,
    activityOrFragment: ActivityOrFragment,
    private val person: Boolean
) : LayoutAdapter(
    activityOrFragment,
    if (person) R.layout.person_status_item else R.layout.photo_chooser_face_progress,
    android.R.id.button1,
    clickListener
) {

    private val context: Context = activityOrFragment.requireContext()

    /**
     * Null until the first non-null setState; binding dereferences it with !!, relying on the row
     * staying hidden (init hides it) until setState has run.
     */
    private var state: FaceFinderState.State? = null

    init {
        setVisible(false)
    }

    override fun getAdapterName(): String = TAG

    override fun onBindViewHolder(holder: LayoutAdapterHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val active = isActive
        if (holder is GridHolder) {
            val context = context
            if (active) {
                holder.text.text = context.getString(R.string.photo_chooser_person_more_photos)
                holder.progress.visibility = View.VISIBLE
                holder.button.visibility = View.GONE
                // Tints the spinner with the theme's colorOutline attribute.
                CompatibilityHelper.setProgressColor(
                    holder.progress,
                    MaterialColors.getColor(
                        holder.progress,
                        R.attr.colorOutline
                    )
                )
            } else {
                // When idle, the message is formatted with the current percentage, and the button
                // is offered instead of the spinner.
                val message = context.getString(
                    R.string.photo_chooser_faces_continue, state!!.percent(person)
                )
                holder.text.text = message
                holder.progress.visibility = View.GONE
                holder.button.visibility = View.VISIBLE
            }
        } else if (holder is PersonHolder) {
            // The secondary spinner shows only while active; the bar always shows the percentage.
            holder.secondaryProgress.visibility = if (active) View.VISIBLE else View.GONE
            holder.progress.progress = state!!.percent(person)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayoutAdapterHolder {
        val holder: LayoutAdapterHolder = if (person) {
            PersonHolder(inflater.inflate(layoutRes, parent, false))
        } else {
            GridHolder(inflater.inflate(layoutRes, parent, false))
        }
        return holder
    }

    /**
     * Active while running, or in person mode also while clustering, e.g. running false and
     * clustering true is active only when person is true.
     */
    private val isActive: Boolean
        get() = state?.running == true || person && state?.clustering == true

    fun setState(state: FaceFinderState.State?) {
        // A null state is ignored and the last state is kept.
        if (state == null) return
        // Visible while running, while fewer faces are ready than the total (e.g. ready 10 of
        // total 12), or in person mode while clustering.
        val visible = state.running || (if (person) {
            state.readyPerson < state.total
        } else {
            state.ready < state.total
        }) || person && state.clustering
        // Read before overwriting this.state, because isActive and percent read the stored state.
        val wasActive = isActive
        val wasPercent = this.state?.percent(person)
        this.state = state
        // A change in visibility is left to setVisible alone; otherwise the row is refreshed only
        // on a real change.
        if (visible != this.visible) {
            setVisible(visible)
        } else {
            val nowActive = isActive
            var update = wasActive != nowActive
            if (person && !update) {
                val nowPercent = state.percent(person)
                // The first state, with no earlier percent, always triggers a refresh.
                update = wasPercent == null || wasPercent != nowPercent
            }
            if (update) {
                refreshAll()
            }
        }
    }

    class GridHolder(itemView: View) : LayoutAdapterHolder(itemView) {
        val text: TextView = itemView.findViewById(android.R.id.text1)
        val progress: ProgressBar = itemView.findViewById(android.R.id.progress)
        val button: Button = itemView.findViewById(android.R.id.button1)
    }

    class PersonHolder(itemView: View) : LayoutAdapterHolder(itemView) {
        val progress: ProgressBar = itemView.findViewById(android.R.id.progress)
        val secondaryProgress: ProgressBar = itemView.findViewById(android.R.id.secondaryProgress)
    }

    companion object {
        val TAG = UtilsCommon.getTag("FaceStateAdapter")
    }
}
