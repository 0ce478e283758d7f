package com.norvenia.sdkeyboard.adapters

import androidx.annotation.LayoutRes
import com.informe.barbify.R

/**
 * How SelfieListAdapter draws a selfie: round in the app and in the keyboard, or rounded squares
 * in the keyboard's large list.
 */
enum class Style(@LayoutRes val layoutRes: Int) {
    CIRCLE_APP(R.layout.sd_kbd_selfie_item_circle),
    CIRCLE_IME(R.layout.sd_kbd_selfie_item_circle_ime),
    ROUNDED_IME(R.layout.sd_kbd_selfie_item_rounded),
}
