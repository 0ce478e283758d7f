/*
 * Wraps a Kotlin Function0 as a Runnable; run invokes it and drops the result, whatever the mode.
 */
package unnamed

import kotlin.jvm.functions.Function0

class Function0Runnable(
    private val function: Function0<*>,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> function.invoke()
            else -> function.invoke()
        }
    }
}
