/*
 * Holds an easter-egg version number and a parsed test content URI as companion values.
 */
package com.norvenia.photolab.utils

import android.net.Uri

class EasterEggApp {

    companion object {
        val easterEggVersion = 0
        private val testUri = Uri.parse("content://com.norvenia.easteregg/barbify?support_easter_egg_ver=2.0.0&app_version=0.5.2")
    }
}
