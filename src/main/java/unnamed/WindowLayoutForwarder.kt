/*
 * Forwards each window layout update into the channel with trySend, which never suspends; a failed
 * send is ignored.
 */
package unnamed

import androidx.core.util.Consumer
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.channels.Channel

class WindowLayoutForwarder(val channel: Channel<WindowLayoutInfo>) : Consumer<WindowLayoutInfo> {

    override fun accept(t: WindowLayoutInfo) {
        channel.trySend(t)
    }
}
