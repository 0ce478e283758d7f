/*
 * Shows an empty screen whose lifetime follows a Boolean LiveData from its view model: it finishes
 * when that value is false. Every finish also suppresses the exit animation.
 */
package com.norvenia.photolab.activities.transparent_activity

import android.os.Bundle
import android.view.ViewStub
import androidx.activity.viewModels

class TransparentActivity : Hilt_TransparentActivity() {

    companion object {
        const val NO_TRANSITION_ANIM = 0
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both the enter and exit animation resources plays no transition when the
        // activity closes.
        overridePendingTransition(NO_TRANSITION_ANIM, NO_TRANSITION_ANIM)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val viewModel by viewModels<TransparentActivityViewModel>()
        viewModel.shouldFinish.observe(this, { shouldFinish ->
            if (shouldFinish == false) {
                finish()
            }
        })
        // A ViewStub draws nothing, so the content view stays empty.
        setContentView(ViewStub(this))
    }
}
