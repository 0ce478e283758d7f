/*
 * Observes LiveData that delivers an array of Intents and launches them once the state is OK. The
 * observer detaches itself on the first OK or ERROR state, so it acts on at most one final
 * outcome. The liveData field must be set by whoever registers this observer, otherwise the
 * observer cannot detach. A leading MainActivity intent is dropped from a multi-intent array, and
 * launch flags are reset before starting.
 */
package com.norvenia.photolab.activities.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.utils.KtUtils.Companion.tagOf
import com.norvenia.stickers.utils.UtilsCommon

class InternalDeepLinkProcessor(
    private val context: Context,
    private val owner: LifecycleOwner?,
    uri: Uri
) : Observer<StatedData<out Array<Intent>>> {

    /**
     * Holds the observed source, so that onChanged can remove itself and drop the reference.
     */
    @JvmField var liveData: MutableLiveData<StatedData<out Array<Intent>>>? = null

    companion object {
        private val tag = tagOf(InternalDeepLinkProcessor::class)
        private val RESUMED_STATE = Lifecycle.State.RESUMED
    }

    override fun onChanged(state: StatedData<out Array<Intent>>) {
        when (state.state) {
            StatedData.State.PROCESS -> {

            }
            StatedData.State.ERROR -> {
                liveData?.let {
                    it.removeObserver(this)
                    this.liveData = null
                }
            }
            StatedData.State.OK -> {
                liveData?.let {
                    it.removeObserver(this)
                    this.liveData = null
                }
                var intents = state.payload
                // A null owner makes this null == false, which is false, so launching goes ahead.
                // Only an owner below RESUMED suppresses it.
                val isBg = owner?.lifecycle?.currentState?.isAtLeast(RESUMED_STATE) == false
                if (!isBg && intents != null && !UtilsCommon.isArrayEmpty(intents)) {

                    // For example, [MainActivity, A, B] becomes [A, B] and lenght 2, while
                    // [MainActivity] alone is kept as is.
                    var lenght = intents.size
                    if (lenght > 1) { //pop MainActivity intent if exists
                        val npullActivityIntent =
                            MainActivity::class.qualifiedName == intents[0].component?.className
                        if (npullActivityIntent) {
                            intents = intents.copyOfRange(1, lenght)
                            lenght--
                        }
                    }

                    for (intent in intents) {
                        // intents carrying a target combo id keep their flags
                        if (!intent.hasExtra("target_combo_id")) {
                            // Setting flags to 0 drops whatever launch flags the producer put on
                            // the intent.
                            intent.flags = 0
                        }
                    }

                    // With one intent, short-circuiting skips startActivities. If startActivities
                    // reports false, only the last intent is started, as a copy.
                    if (lenght == 1 || !ContextCompat.startActivities(context, intents, null)) {
                        context.startActivity(Intent(intents[intents.size - 1]))
                    }
                }
            }
        }
    }
}
