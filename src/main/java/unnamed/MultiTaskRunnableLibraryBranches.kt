package unnamed

import android.media.AudioTrack
import android.os.Handler
import androidx.media3.common.util.ConditionVariable
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.b_2
import androidx.work.Operation
import androidx.work.WorkInfo
import androidx.work.WorkRequest
import androidx.work.impl.OperationImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkerUpdater
import androidx.work.impl.model.WorkSpec

/**
 * Branches of MultiTaskRunnable that are lambdas of media3/ExoPlayer and WorkManager internals; left out of
 * the build (see README): the served libraries hold the originals and no built code dispatches these ops.
 */
class MultiTaskRunnableLibraryBranches(val target: Any?, val extra: Any?, val holder: Any?, val data: Any?, val kind: Any?, val index: Int) : Runnable {
    override fun run() {
        when (index) {
            0 -> {
                val t = target as AudioTrack
                val l = extra as AudioSink.Listener?
                val h = holder as Handler
                val e = data as AudioSink.AudioTrackConfig
                val v = kind as ConditionVariable

                // Result code 0 reaches the listener only if one is set and the handler's thread
                // is still alive.
                val complete = {
                    if (l != null && h.looper.thread.isAlive) {
                        h.post(
                            b_2(
                                l,
                                e,
                                0
                            )
                        )
                    }
                    v.d();
                    synchronized(DefaultAudioSink.i0) {
                        // k0 counts pending releases under the i0 lock; the last one shuts j0 down
                        // and clears it, and j0!! throws if it is already null.
                        --DefaultAudioSink.k0
                        if (DefaultAudioSink.k0 == 0) {
                            DefaultAudioSink.j0!!.shutdown()
                            DefaultAudioSink.j0 = null
                        }
                    }
                }

                // Same bookkeeping as complete, but posts code 1 and then rethrows.
                val fail = { ex: Throwable ->
                    if (l != null && h.looper.thread.isAlive) {
                        h.post(
                            b_2(
                                l,
                                e,
                                1
                            )
                        )
                    }
                    v.d()
                    synchronized(DefaultAudioSink.i0) {
                        --DefaultAudioSink.k0
                        if (DefaultAudioSink.k0 == 0) {
                            DefaultAudioSink.j0!!.shutdown()
                            DefaultAudioSink.j0 = null
                        }
                    }
                    throw ex
                }

                fun release() {
                    try {
                        t.flush()
                        t.release()
                    } catch (e: Throwable) {
                        // fail always rethrows, so complete never runs after a failure and k0
                        // drops exactly once per release.
                        fail(e)
                    }

                    complete()
                }

                release()

            }

            1 -> {
                val t = target as WorkManagerImpl
                val d = extra as String
                val v = holder as OperationImpl
                val l = data as Function0<*>
                val e = kind as WorkRequest
                t.c.apply state@{
                    val dao = D()
                    val spec = dao.q(d)
                    // More than one entry for the name means a chain, which cannot be updated.
                    if (spec.size > 1) {
                        v.a(Operation.State.FAILURE(UnsupportedOperationException("Can't apply UPDATE policy to the chains of work.")))

                    } else {
                        val idAndState = spec.firstOrNull()
                        // With no existing work under the name, l runs instead.
                        if (idAndState == null) {
                            l.invoke()
                            // Leaves only the apply block.
                            return@state
                        }
                        val id = idAndState.a
                        val workSpec = dao.k(id)
                        if (workSpec == null) {
                            v.a(Operation.State.FAILURE(IllegalStateException("WorkSpec with $id, that matches a name \"$d\", wasn't found")))
                            return@state
                        }
                        // The stored spec and the new request must be of the same worker type.
                        if (!workSpec!!.f()) {
                            v.a(Operation.State.FAILURE(UnsupportedOperationException("Can't update OneTimeWorker to Periodic Worker. Update operation must preserve worker's type.")))
                            return@state
                        }

                        // A cancelled entry is not updated: dao.a(id) runs, then l.
                        if (idAndState.b == WorkInfo.State.CANCELLED) {
                            dao.a(id)
                            l.invoke()
                        } else {
                            // The new spec keeps the existing id, so the update replaces the
                            // stored work in place.
                            val newWorkSpec = WorkSpec.b(
                                e.d(),
                                idAndState.a, null, null, null, 0, 0L, 0, 0, 0L, 0,0x7ffffe
                            )
                            try {
                                WorkerUpdater.a(
                                    t.f,
                                    this,
                                    t.b,
                                    t.e,
                                    newWorkSpec,
                                    e.c()
                                )
                                // Success is reported only if WorkerUpdater.a returns without
                                // throwing.
                                v.a(Operation.a)

                            } catch (th: Throwable) {
                                v.a(Operation.State.FAILURE(th))
                            }

                        }
                    }
                }
            }
        }
    }
}
