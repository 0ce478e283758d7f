/*
 * This abstract LiveData loads its value from a Cursor on a background coroutine whenever it gains
 * an active observer. Subclasses supply the query and the conversion. The first successful load
 * registers a content observer on the cursor's notification URI, and each later change, or a call
 * to reload, cancels the running load and starts a new one. Becoming inactive cancels loading and
 * unregisters the observer. Each queried cursor is closed when its load ends.
 */
package com.norvenia.photolab.livedata

import android.content.Context
import android.database.Cursor
import androidx.lifecycle.LiveData
import com.norvenia.photolab.observers.ContentObserverWrapper
import com.norvenia.photolab.observers.DeliverSelfContentObserver
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlin.reflect.KProperty0
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class CursorLiveData<T>(_context: Context) : LiveData<T>() {
    protected val appContext: Context = _context.applicationContext

    /**
     * Written from a background load in registerObserver and read from onInactive, so writes must
     * be visible across threads.
     */
    @Volatile
    private var observerWrapper: ContentObserverWrapper? = null

    private val observer = object : DeliverSelfContentObserver() {
        override fun onChange(selfChange: Boolean) {
            @Suppress("DeferredResultUnused")
            loadJob?.cancel()
            loadJob = GlobalScope.launch(Dispatchers.Default) {
                loadData()
            }
        }
    }

    protected abstract fun queryCursor(): Cursor?
    protected abstract fun convertCursor(cursor: Cursor, isActual: KProperty0<Boolean>): T

    /**
     * Cancelling this job makes the isActive checks in loadData fail, so a superseded load posts
     * nothing.
     */
    private var loadJob: Job? = null

    override fun onActive() {
        @Suppress("DeferredResultUnused")
        loadJob?.cancel()
        loadJob = GlobalScope.launch(Dispatchers.Default) {
            loadData()
        }
    }

    override fun onInactive() {
        loadJob?.cancel()
        loadJob = null

        observerWrapper?.let {
            it.unregister(appContext)
            observerWrapper = null
        }
    }

    /**
     * Loads again, as after a content change.
     */
    fun reload() {
        observer.onChange(false)
    }

    /**
     * As an extension on the launching scope, isActive reflects the job stored in loadJob, and it
     * is rechecked after each costly step.
     */
    private suspend fun CoroutineScope.loadData() {
        val cursor = queryCursor()
        try {
            if (!isActive) return

            // A null cursor is delivered as a null value and registers no observer.
            if (cursor == null) {
                postValue(null)
                return
            }

            //touch the cursor to fill it
            cursor.count

            // The count read just above forces the query to run before the observer is attached.
            registerObserver(cursor, this::isActive)
            if (!isActive) return

            //convert to T
            val result = convertCursor(cursor, this::isActive)
            if (!isActive) return

            //deliver value
            postValue(result)
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.recordCrash(appContext, null, e)
        } finally {
            UtilsCommon.closeSilently(cursor)
        }
    }

    /**
     * Synchronized so that overlapping loads create only one wrapper. Later loads reuse the
     * existing one even if their cursor reports a different notification URI.
     */
    @Synchronized
    private fun registerObserver(cursor: Cursor, isActual: KProperty0<Boolean>) {
        if (observerWrapper == null) {
            val observerWrapper = ContentObserverWrapper(observer, cursor.notificationUri)
            observerWrapper.register(appContext)
            this.observerWrapper = observerWrapper

            // Registration is undone when this load was cancelled while registering and nothing observes.
            if (!isActual()) {
                // If onInactive already ran while this load was registering, it found no wrapper
                // to remove, so cleanup is done here.
                if (!hasActiveObservers()) {
                    observerWrapper.unregister(appContext)
                    this.observerWrapper = null
                }
                return
            }
        }
    }
}
