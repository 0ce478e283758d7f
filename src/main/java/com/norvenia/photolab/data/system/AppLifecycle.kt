/*
 * Exposes whether the app is in the foreground as a StateFlow that starts as true. The suspend
 * tasks set it directly. The constructor also queues two runnables on PhotoLab lists: the
 * first-start one emits true and the battery one emits false, each from GlobalScope.
 */
package com.norvenia.photolab.data.system

import com.norvenia.photolab.PhotoLab
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppLifecycle {

    private val _foregroundFlow: MutableStateFlow<Boolean> = MutableStateFlow(true)
    val foregroundFlow: StateFlow<Boolean> = _foregroundFlow.asStateFlow()

    /** Run by AppLifecycleTask on the IO dispatcher: mode 0 marks foreground, any other background. */
    suspend fun foregroundTask() = _foregroundFlow.emit(true)

    suspend fun backgroundTask() = _foregroundFlow.emit(false)

    init {
        val firstStartTask = Runnable {
            GlobalScope.launch {
                _foregroundFlow.emit(true)
            }
        }
        // Each constructor call creates new Runnable instances, so this contains check does not
        // stop a second AppLifecycle from adding its own pair.
        if (!PhotoLab.firstStartTasks.contains(firstStartTask)) {
            PhotoLab.firstStartTasks.add(firstStartTask)
        }

        val batteryTask = Runnable {
            GlobalScope.launch {
                _foregroundFlow.emit(false)
            }
        }
        if (!PhotoLab.batteryTasks.contains(batteryTask)) {
            PhotoLab.batteryTasks.add(batteryTask)
        }
    }
}
