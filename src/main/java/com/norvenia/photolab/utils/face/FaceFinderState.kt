/*
 * Process-wide progress of the face search. SingletonHolder shares one instance, which keeps the
 * latest State and mirrors it to LiveData for observers. Callers pass only the fields that changed
 * to update, and the rest default to the current values.
 */
package com.norvenia.photolab.utils.face

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.norvenia.photolab.utils.singleton.SingletonHolder

class FaceFinderState {

    var state: State = State()
        private set

    private val liveState = MutableLiveData(state)

    val liveStateView: LiveData<State>
        get() {
            return liveState
        }

    fun update(
        running: Boolean = state.running,
        total: Int = state.total,
        ready: Int = state.ready,
        readyPerson: Int = state.readyPerson,
        clustering: Boolean = state.clustering,
    ) {
        // A new State is built and posted only when at least one field differs, so repeated
        // identical updates do not notify observers.
        if (state.total != total
            || state.ready != ready
            || state.readyPerson != readyPerson
            || state.running != running
            || state.clustering != clustering
        ) {
            val newState = State(running, total, ready, readyPerson, clustering)
            state = newState
            // postValue hands the value to the main thread. If several values are posted before it
            // runs, observers may see only the last one.
            liveState.postValue(newState)
        }
    }

    data class State(
        val running: Boolean,
        val total: Int,
        val ready: Int,
        val readyPerson: Int,
        val clustering: Boolean,
    ) {

        constructor() : this(false, 0, 0, 0, false)

        fun percent(byPerson: Boolean): Int {
            // Integer percent: with total 40 and ready 10, the result is 10*100/40 = 25. A total
            // of zero or less gives 0 instead of dividing by zero.
            return if (total <= 0) 0 else (if (byPerson) readyPerson else ready) * 100 / total
        }

        override fun toString(): String {
            return "State(isRunning=$running, total=$total, ready=$ready, readyPerson=$readyPerson, clustering=$clustering)"
        }
    }

    companion object : SingletonHolder<FaceFinderState>(::FaceFinderState)
}
