/*
 * Throttles activity starts. A lock taken with tryLockNextActivity holds for five seconds of
 * elapsed realtime and is dropped each time the owner reaches RESUMED.
 */
package com.norvenia.photolab.utils.lifecycle

import android.os.SystemClock
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.norvenia.photolab.activities.ToolbarActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OnLockNextActivityImpl(private val activityOrFragment: ActivityOrFragment) :
    OnLockNextActivity {
    var lastLockTime = 0L

    init {
        // the owner's own scope (LifecycleOwner extension), not the interface's view lifecycle scope;
        // the lock is reset every time the owner gets resumed
        (activityOrFragment as LifecycleOwner).lifecycleScope.launch(Dispatchers.Main) {
            // Runs on every entry to RESUMED, so returning to the screen clears any pending lock.
            activityOrFragment.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                lastLockTime = 0
            }
        }
    }

    /**
     * Checks and stamps in one call, so of two starts within five seconds only the first gets
     * true.
     */
    override fun tryLockNextActivity(): Boolean {
        if (isLockedStartNextActivity()) return false
        updateLockTime()
        return true
    }

    override fun updateLockTime() {
        lastLockTime = SystemClock.elapsedRealtime()
    }

    override fun isLockedStartNextActivity(): Boolean {
        // Example: a lock taken at 10_000 ms elapsed, checked at 13_000, gives 3_000 < 5_000 and
        // stays locked. At 15_000 the difference is 5_000 and the time check passes.
        if (SystemClock.elapsedRealtime() - lastLockTime < 5_000) return true

        val activity by lazy { activityOrFragment.getActivity() }

        // Once past the window, defers to the host ToolbarActivity's lock only when the wrapped
        // object is itself a Fragment.
        return if ((activityOrFragment is Fragment) && (activity is ToolbarActivity)) {
            (activity as ToolbarActivity).isLockedStartNextActivity()
        } else false
    }

}
