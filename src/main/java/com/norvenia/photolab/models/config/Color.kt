package com.norvenia.photolab.models.config

/**
 * A config colour as text ("#RRGGBB" or "#AARRGGBB") for the light theme, the dark theme, or
 * both (default).
 */
class Color {
    @JvmField var light: String? = null
    @JvmField var dark: String? = null
    @JvmField var default: String? = null

    /**
     * The colour that does not depend on the theme: default, else light, else dark.
     */
    val colorString: String?
        get() = default ?: light ?: dark
}
