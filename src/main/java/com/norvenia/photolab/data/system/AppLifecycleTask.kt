/*
 * Runnable that, when run, launches one of the lifecycle's two tasks in a global coroutine on the
 * IO dispatcher.
 */
package com.norvenia.photolab.data.system

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class AppLifecycleTask(val lifecycle: AppLifecycle, val mode: Int) : Runnable {

    override fun run() {
        when (mode) {
            // Mode 0 picks the foreground task; any other value picks the background task.
            0 -> GlobalScope.launch(Dispatchers.IO) { lifecycle.foregroundTask() }
            else -> GlobalScope.launch(Dispatchers.IO) { lifecycle.backgroundTask() }
        }
    }
}
