package com.norvenia.photolab.sdkeyboard.activities

import android.os.Bundle
import com.norvenia.photolab.activities.BaseActivity

/**
 * Base of the keyboard's own screens: the content comes from getLayoutId, and leaving with back
 * counts as closing the screen without finishing it (onClose(true), a cancelled result).
 */
abstract class KbdBaseActivity : BaseActivity() {

    abstract fun getLayoutId(): Int

    open fun setResultCode(code: Int) {
        setResult(code)
    }

    open fun onClose(skipped: Boolean) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
    }

    override fun onBackPressHandled(force: Boolean): Boolean {
        if (super.onBackPressHandled(force)) return true
        onClose(true)
        setResultCode(RESULT_CANCELED)
        return false
    }
}
