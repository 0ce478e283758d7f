/*
 * Registers objects with the default EventBus and ties that registration to an Android lifecycle.
 * bindToLifecycle keeps a weak list of bound subscribers to refuse a second binding and registers
 * at once if the owner has already reached the requested state. It then adds an observer that
 * registers on start or resume, unregisters on stop or pause, and drops the list entry on destroy.
 * registerFragment applies this to a fragment at the STARTED level.
 */
package com.norvenia.photolab.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus

class EventBusUtils {

    companion object {
        /**
         * Shared by all bindings; weak references keep entries from holding subscribers alive, and
         * duplicates are found with ==.
         */
        private val subscribers = ArrayList<WeakReference<Any>>()

        fun registerSubscriber(subscriber: Any) {
            val eventBus = EventBus.getDefault()
            // The isRegistered guard makes repeated calls harmless, which matters because a newly
            // added observer also fires for events up to the current state.
            if (eventBus.isRegistered(subscriber)) return
            eventBus.register(subscriber)
        }

        // Returns null if the subscriber is already bound
        fun bindToLifecycle(lifecycleOwner: LifecycleOwner, lifecycleState: Lifecycle.State, subscriber: Any): LifecycleObserver? {
            val contains = subscribers.any { it.get() == subscriber }
            if (!contains) subscribers.add(WeakReference(subscriber))
            if (contains) return null

            // Registering here, then again from the replayed ON_START or ON_RESUME, is absorbed by
            // the isRegistered check in registerSubscriber.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(lifecycleState)) {
                registerSubscriber(subscriber)
            }

            val obs: LifecycleObserver
            // Any other state, including CREATED, gets the ON_START/ON_STOP pair.
            if (lifecycleState == Lifecycle.State.RESUMED) {
                obs = object : LifecycleObserver {
                    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                    fun onResume() {
                        registerSubscriber(subscriber)
                    }

                    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                    fun onPause() {
                        val eventBus = EventBus.getDefault()
                        eventBus.unregister(subscriber)
                    }

                    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                    fun onDestroy() {
                        // Dropping the entry on destroy lets the same subscriber be bound again to
                        // a later lifecycle.
                        subscribers.removeAll(predicate = { it.get() == subscriber })
                    }
                }
            } else {
                obs = object : LifecycleObserver {
                    @OnLifecycleEvent(Lifecycle.Event.ON_START)
                    fun onStart() {
                        registerSubscriber(subscriber)
                    }

                    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                    fun onStop() {
                        val eventBus = EventBus.getDefault()
                        eventBus.unregister(subscriber)
                    }

                    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                    fun onDestroy() {
                        subscribers.removeAll(predicate = { it.get() == subscriber })
                    }
                }
            }

            lifecycleOwner.lifecycle.addObserver(obs)

            // The observer is returned so a caller can remove it from the lifecycle.
            return obs
        }

        fun registerFragment(fragment: Fragment) {
            // The fragment subscribes itself, staying registered between ON_START and ON_STOP; the
            // returned observer is not kept.
            bindToLifecycle(fragment, Lifecycle.State.STARTED, fragment)
        }
    }
}
