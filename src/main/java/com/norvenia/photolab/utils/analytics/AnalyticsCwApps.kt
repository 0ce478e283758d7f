package com.norvenia.photolab.utils.analytics

/**
 * The apps looked for by the check_version event: each key is a URI scheme (or a whole URI), each
 * value the code sent when an installed app opens it. For wcaKey the handling packages themselves
 * are reported.
 */
object AnalyticsCwApps {
    @JvmField
    val TAG: String = "AnalyticsCwApps"

    @JvmField
    val wcaKey: String = "whatsapp"

    @JvmField
    val apps: Map<String, String> = linkedMapOf(wcaKey to "w")
}
