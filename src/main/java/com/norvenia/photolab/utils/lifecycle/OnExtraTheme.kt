/*
 * Returns an intent carrying the host's theme extra, starting from an intent that may be null.
 */
package com.norvenia.photolab.utils.lifecycle

import android.content.Intent

interface OnExtraTheme {
    fun withExtraTheme(intent: Intent?): Intent
}
