/*
 * When run, passes the packs' next value into the selfie list adapter through updatePack.
 */
package unnamed

import com.norvenia.photolab.sdkeyboard.data.Packs
import com.norvenia.sdkeyboard.adapters.SelfieListAdapter

class SelfieAdapterUpdateRunnable(
    val adapter: SelfieListAdapter,
    val packs: Packs
) : Runnable {
    override fun run() {
        adapter.updatePack(packs.next)
    }
}
