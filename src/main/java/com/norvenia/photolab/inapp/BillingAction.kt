package com.norvenia.photolab.inapp

/**
 * A step that a BillingWrapper runs once it is ready. Kind 0 hands a finished inventory query to
 * the wrapper's inventory listener (arg: a product is owned, extra: pro was held before); kind 1
 * consumes the owned purchase of the product id in arg.
 */
class BillingAction(
    private val billingWrapper: BillingWrapper?,
    private val kind: Int,
    private val arg: Any?,
    private val extra: Any?
) : Runnable {

    override fun run() {
        val wrapper = billingWrapper ?: return
        when (kind) {
            KIND_INVENTORY_LOADED -> wrapper.onInventoryFinished(arg == true, extra == true)
            KIND_CONSUME -> wrapper.consume(arg as String?)
        }
    }

    companion object {
        const val KIND_INVENTORY_LOADED = 0
        const val KIND_CONSUME = 1
    }
}
