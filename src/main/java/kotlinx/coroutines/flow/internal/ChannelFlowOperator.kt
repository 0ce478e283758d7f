package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Wraps the upstream flow f. It collects f in place when no channel is needed and the dispatcher
 * is unchanged; otherwise it collects through a channel.
 */
abstract class ChannelFlowOperator<S, T>(
    @JvmField val f: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    final override suspend fun collect(collector: FlowCollector<T>) {
        // No channel is required, so try to collect in place
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val originalContext = coroutineContext
            val newContext = originalContext + context
            // Adding this operator's context changed nothing, so upstream is collected directly in
            // the caller's coroutine.
            if (newContext == originalContext) return (this as ChannelFlowOperatorImpl<T>).f.collect(collector) // fast-path -- context did not change
            // The contexts differ, but the dispatcher may still be the same.
            if (newContext[ContinuationInterceptor] == originalContext[ContinuationInterceptor]) {
                // A SendingCollector only sends into a channel, so it is used as is. Other
                // collectors are wrapped so their emissions run back in originalContext.
                val result = if (collector is SendingCollector) {
                    collector
                } else {
                    UndispatchedContextCollector(collector, originalContext)
                }
                // The dispatcher is the same, so there is no thread switch. Only the context
                // elements are swapped while collecting.
                return withContextUndispatched(newContext, result, threadContextElements(newContext)) {
                    (this as ChannelFlowOperatorImpl<T>).f.collect(it)
                }
            }
            // Here the context is changed (!!!)
        }
        // Slow path when we need to preserve the context
        super.collect(collector)
    }

    /**
     * This is the producer side of the channel path: every upstream value is sent into scope.
     */
    public final override suspend fun collectTo(scope: ProducerScope<T>) =
        (this as ChannelFlowOperatorImpl<T>).f.collect(SendingCollector(scope))

    final override fun toString(): String = "$f -> ${super.toString()}"
}
