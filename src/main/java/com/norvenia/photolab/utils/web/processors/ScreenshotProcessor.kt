/*
 * Switches FLAG_SECURE on the host activity's window to allow or block screenshots. A requested
 * change is not applied immediately. The processor registers a one-shot onPause observer, marks
 * the transparent-activity state as true, and starts TransparentActivity without animation. When
 * the host pauses, the observer sets or clears the flag and resets the state to false. Selecting
 * the web tab always requests that screenshots be shown.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Intent
import android.view.WindowManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.activities.transparent_activity.TransparentActivity
import com.norvenia.photolab.domain.usecase.transparent_activity.TransparentActivityUC
import com.norvenia.photolab.fragments.MainTabsFragment
import com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragment
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScreenshotProcessor(
    private val activityOrFragment: ActivityOrFragment,
    pageSelectedOwner: MainTabsFragment.OnPageSelectedOwner,
) : WebActionProcessor {

    fun updateShowScreenshot(showScreenshot: Boolean) {
        // isSecure is null when there is no activity, which never equals a Boolean, so the method
        // returns early.
        val isSecure =
            activityOrFragment.getActivity()?.let { it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        // Nothing to change unless the requested state differs from the current one
        if (showScreenshot != isSecure) return

        // The activity is looked up again inside the coroutine because it may be gone by the time
        // the coroutine runs.
        activityOrFragment.lifecycleScope.launch(Dispatchers.Main) {
            val activity = activityOrFragment.getActivity() ?: return@launch
            // The flag is changed on the next pause of the host, which normally happens when the
            // started TransparentActivity comes to the front.
            activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onPause(owner: LifecycleOwner) {
                    // The observer removes itself first, so it acts on a single pause only.
                    activity.lifecycle.removeObserver(this)
                    activity.window?.apply {
                        if (showScreenshot) {
                            clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        } else {
                            addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                    }
                    EntryPointAccessors.fromApplication(
                        activity.applicationContext,
                        ScreenshotProcessorEntryPoint::class.java
                    )
                        .getTransparentActivityUC().setHasRunTransparentActivityAfterAction(false)
                }
            })

            // Set to true before the activity is started, and set back to false by the onPause
            // observer.
            EntryPointAccessors.fromApplication(
                activity.applicationContext,
                ScreenshotProcessorEntryPoint::class.java
            )
                .getTransparentActivityUC().setHasRunTransparentActivityAfterAction(true)

            activity.startActivity(
                Intent(activity, TransparentActivity::class.java)
            )
            // Zero for both animations turns off the transition, so the transparent activity
            // appears without visible movement.
            activity.overridePendingTransition(0, 0)
        }
    }

    init {
        (pageSelectedOwner as WebTabFragment).pageSelectedListeners.add(object :
            MainTabsFragment.OnPageSelectedListener {
            override fun onPageReselected() {
            }

            override fun onPageUnselected() {
            }

            override fun onPageSelected() {
                updateShowScreenshot(true)
            }
        })
    }

    class InputData(
        @SerializedName("enable") val enable: Boolean,
        @SerializedName("web_extra") val webExtra: JsonElement? = null,
    ) {
        companion object
    }

    /**
     * Accessed through EntryPointAccessors.fromApplication to obtain the TransparentActivityUC
     * from outside injected classes.
     */
    interface ScreenshotProcessorEntryPoint {
        fun getTransparentActivityUC(): TransparentActivityUC
    }
}
