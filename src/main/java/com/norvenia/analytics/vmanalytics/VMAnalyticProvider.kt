/*
 * Batches analytics events in an in-memory queue and sends them as query-string URLs through the
 * wrapper's sendRequest. Each event gets an increasing request number that is saved to
 * preferences, and enqueueEvent then calls scheduleFlush, which either sends at once or launches a
 * delayed coroutine aimed at the end of the flush interval. sendPending starts at most one sending
 * coroutine at a time under requestLock. That coroutine runs sendRequests, which takes batches of
 * events sharing the first event's common params, packs as many as fit the length limit into one
 * URL, and removes them from the queue only after a successful send. When offline, the queue is
 * trimmed to 200 entries and a Wi-Fi state receiver retries once connectivity returns.
 */
package com.norvenia.analytics.vmanalytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider.EventWithNum
import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider.VMEvent
import com.norvenia.photolab.fragments.EasterEggDialogFragment
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * analyticsUtils is cast to AnalyticsWrapper throughout, including during construction for
 * flushIntervalMillis, so the constructor requires that concrete type.
 */
class VMAnalyticProvider(private val context: Context, private val analyticsUtils: IVMAnalyticsUtils) :
    IVMAnalyticProvider {

  /**
   * Read lazily on first use from the saved counter, defaulting to 0, so the first event after a
   * fresh install gets number 1.
   */
  private val requestNumber = lazy { AtomicLong(VMAnalyticProvider.getPrefs(context).prefs.getLong(PREFS_KEY_REQUEST_NUMBER, 0)) }
  /**
   * Single add, peek and poll calls rely on the queue's own thread safety, while multi-step
   * operations (trim, bulk add, batch collection, removal after send) synchronize on the queue
   * object.
   */
  private val eventQueue: ConcurrentLinkedQueue<EventWithNum> = ConcurrentLinkedQueue()
  private val requestLock = Any()
  @Volatile
  private var requestJob: Job? = null

  /**
   * actionTime is the wall-clock millisecond the delayed flush was aimed at; scheduleFlush
   * compares it with a new target to decide whether to keep or cancel the job.
   */
  data class FlushEventsJobData(val job: Job, val actionTime: Long)

  private val flushLock = Any()
  /**
   * Read and replaced only while holding flushLock.
   */
  private var flushJobData: FlushEventsJobData? = null
  @Volatile
  private var lastSendTime = System.currentTimeMillis()
  /**
   * Converts the configured seconds to milliseconds, for example 30 becomes 30000; a value of 0 or
   * less makes isSendTimeoutPassed always false and stops non-blocking sends in sendPending.
   */
  private val flushIntervalMillis: Long = TimeUnit.SECONDS.toMillis(
          Settings.get((analyticsUtils as AnalyticsWrapper).appContext).analyticsFlushSeconds.toLong()
  )

  /**
   * Both branches enqueue; useQueue is passed as canSkipSchedule, and true makes scheduleFlush use
   * actionTime 0 and send without waiting for the interval.
   */
  override fun sendEvent(event: VMEvent, useQueue: Boolean) {
    if (useQueue) {
      enqueueEvent(event, true)
    } else {
      enqueueEvent(event, false)
    }
  }

  private fun enqueueEvent(event: VMEvent, canSkipSchedule: Boolean) {
    try {
      val num = requestNumber.value.addAndGet(1)
      val activityCount = (analyticsUtils as AnalyticsWrapper).activityCount.get()
      // While no activity is counted the counter is written through at once, so numbers survive if
      // the background process is killed.
      if (activityCount <= 0) {
        saveRequestNumber()
      }

      // An empty queue means this event starts a new interval, so it waits a full interval from
      // now rather than from an older send.
      if (eventQueue.peek() == null) {
        lastSendTime = System.currentTimeMillis()
      }

      eventQueue.add(EventWithNum(event, num))

      scheduleFlush(canSkipSchedule)
    } catch (e: Throwable) {
      Log.e(TAG, "add", e)
    }
  }

  /**
   * Drops the oldest events beyond 200 and returns how many went, for example 230 queued polls 30
   * and returns 30; at 200 or fewer the loop range is empty and 0 is returned.
   */
  private fun trimQueue(): Int {
    var extra = 0
    synchronized(eventQueue) {
      extra = eventQueue.size - 200
      for (i in 1..extra) {
        eventQueue.poll()
      }
    }
    return Math.max(extra, 0)
  }

  /** The analytics preferences (push source, attribution, request counter). */
  val preferences: SharedPreferences
    get() = getPrefs(context).prefs

  fun getPendingEvents(): ArrayList<EventWithNum> = takePendingEvents()

  /**
   * The terminate service is needed while events wait to be sent, and, when includeRunning is
   * set, while a request is still running.
   */
  fun needsTerminateService(includeRunning: Boolean): Boolean {
    return eventQueue.peek() != null || (includeRunning && requestJob?.isActive == true)
  }

  /**
   * Before copying, closes out the current screen: the time since the last close, measured on the
   * uptime clock, is added to screenStartMillis before the kill event is sent, and a terminated
   * background event is logged. The returned list is a copy and the queue keeps its events.
   */
  fun takePendingEvents(): ArrayList<EventWithNum> {
    val wrapper = analyticsUtils as AnalyticsWrapper
    val appContext = wrapper.appContext
    val previousScreen = wrapper.previousScreen
    if (previousScreen != null) {
      val screenStartTime = wrapper.screenStartMillis
      if (screenStartTime != -1L) {
        var pauseTime = wrapper.lastCloseMillis
        if (pauseTime != -1L) {
          pauseTime = SystemClock.uptimeMillis() - pauseTime
        } else {
          pauseTime = 0
        }
        wrapper.screenStartMillis = screenStartTime + pauseTime
        wrapper.sendEvent(previousScreen, "kill")
      }
      AnalyticsEvent.logAppEnterBackground(
        appContext, previousScreen, "terminated", false
      )
    }

    val events = ArrayList<EventWithNum>(400)

    events.addAll(eventQueue)

    return events
  }

  /**
   * Queues events handed over by SendAnalyticsEventsService; events already queued here, the same
   * objects when called in the app's process, are skipped.
   */
  fun addPendingEvents(events: Collection<EventWithNum>) {
    // Duplicates are detected with equals on EventWithNum, a linear scan of the queue for each
    // incoming event.
    synchronized(eventQueue) {
      for (event in events) {
        if (!eventQueue.contains(event)) eventQueue.add(event)
      }
    }
  }

  /**
   * The lazy clock read keeps both comparisons on one timestamp. For example, with interval 30000
   * and lastSendTime 1000, now 31000 returns true; a lastSendTime later than now, after the clock
   * moved back, also counts as passed.
   */
  private fun isSendTimeoutPassed(): Boolean {
    val millis: Lazy<Long> = lazy {
      System.currentTimeMillis()
    }

    return flushIntervalMillis > 0 && (lastSendTime + flushIntervalMillis <= millis.value || lastSendTime > millis.value)
  }

  private fun scheduleFlush(canSkip: Boolean) {
    if (eventQueue.peek() == null || flushIntervalMillis == -1L) {
      return
    }

    // 0 means send now; otherwise the target is the end of the current interval.
    val actionTime: Long = if (canSkip || isSendTimeoutPassed()) {
      0
    } else {
      lastSendTime + flushIntervalMillis
    }
    synchronized(flushLock) {
      val curJob = flushJobData
      if (curJob != null) {
        // A pending job aimed within 10 ms of the new target is kept as is; any other pending job
        // is cancelled and replaced.
        if (abs(actionTime - curJob.actionTime) < FLIP_RANGE) {
          return
        } else {
          curJob.job.cancel()
        }
      }

      // Only targets more than 10 ms ahead get a delayed job. For example, lastSendTime 1000,
      // interval 30000 and now 5000 give actionTime 31000 and a wait of about 26000 ms; nearer
      // targets fall through to an immediate send.
      if (actionTime > 0 && actionTime - FLIP_RANGE > System.currentTimeMillis()) {
        var waitTime = 0L
        if (actionTime > System.currentTimeMillis()) {
          waitTime = actionTime - System.currentTimeMillis()
          if (waitTime <= FLIP_RANGE) {
            waitTime = 0L
          }
        }
        val job = GlobalScope.launch(Dispatchers.Default) {
          delay(waitTime)
          if (isActive) {
            // If a send ran during the wait, lastSendTime has moved, so instead of sending it
            // reschedules for the new interval end while events remain.
            if (isSendTimeoutPassed()) {
              sendPending(false)
            } else if (eventQueue.peek() != null) {
              scheduleFlush(false)
            }
          }
        }
        flushJobData = FlushEventsJobData(job, actionTime)
        return
      }
    }
    // Runs outside flushLock so the send is not started while holding the scheduling lock.
    sendPending(false)
  }

  private fun logError(message: String, throwable: Throwable) {
    Log.e(TAG, message, throwable)
    FirebaseAnalyticsProvider.getInstance(context).logException(throwable)
  }

  private fun saveRequestNumber() {
    // Locks on the class because the preferences helper is shared across instances; commit writes
    // synchronously.
    synchronized(VMAnalyticProvider::class) {
      getPrefs(context).edit2()
        .also { it.editor.putLong(PREFS_KEY_REQUEST_NUMBER, requestNumber.value.get()) }
        .editor.commit()
    }
  }

  /**
   * Returns true when nothing remains to send; a non-blocking call returns true as soon as a job
   * is started or already running. Offline it returns false, and with block false and a
   * non-positive interval nothing is sent.
   */
  fun sendPending(block: Boolean): Boolean {
    if (eventQueue.peek() != null && (block || flushIntervalMillis > 0)) {
      if (UtilsCommon.isOnline((analyticsUtils as AnalyticsWrapper).appContext)) {
        synchronized(requestLock) {
          // A running job keeps collecting batches until the queue is empty, so it also picks up
          // the new events.
          if (requestJob != null && requestJob!!.isCompleted.not()) {
            return@synchronized
          } else if (eventQueue.peek() != null && block.not()){
            requestJob = GlobalScope.launch(Dispatchers.Default) {
              sendRequests(this)
            }
          }
        }
        // The blocking path holds the calling thread, first waiting for any running job, then
        // starting and awaiting a fresh one if events remain; the result is whether the queue
        // ended empty.
        if (block) {
          requestJob?.let {  job ->
            if (job.isCompleted.not()) {
              runBlocking {
                job.join()
              }
            }
          }
          if (eventQueue.peek() != null && UtilsCommon.isOnline(analyticsUtils.appContext)) {
            val job = synchronized(requestLock) {
              if (requestJob != null && requestJob!!.isCompleted.not()) {
                requestJob!!
              } else if (eventQueue.peek() == null) {
                // Returns from sendPending itself, because synchronized is inline.
                return true
              } else {
                requestJob = GlobalScope.launch(Dispatchers.Default) {
                  sendRequests(this)
                }
                requestJob!!
              }
            }
            return runBlocking {
              job.join()
              eventQueue.peek() == null
            } 
          }
          return eventQueue.peek() == null
        }
      } else {
        // Offline, the queue is capped at 200 and, for non-blocking calls, the receiver is
        // registered to retry; it unregisters itself once online.
        trimQueue()
        if (block.not()) {
          context.registerReceiver(internetConnectionReceiver, wifiIntentFilter)
        }
        return false
      }
    }

    return true
  }

  private fun sendRequests(scope: CoroutineScope) {
    // The counter is persisted before any network use, so numbers already handed out are not
    // reused after a crash.
    saveRequestNumber()
    lastSendTime = System.currentTimeMillis()
    var exception: Throwable? = null
    try {
      while (scope.isActive) {
        val events = collectBatch()
        if (events.isNotEmpty()) {
          var eventsSize = events.size
          var event = events[0]
          val requestParams = StringBuilder()
          // The first event's common params stand for the whole batch, since collectBatch only
          // groups events whose params match them.
          val commonParams = event.event.commonParams

          var containsIdfa = false
          for (commonParam in commonParams) {
            requestParams.append('&').append(commonParam.name).append('=').append(commonParam.value)

            if ("idfa" == commonParam.name) {
              containsIdfa = true
            }
          }
          // collectBatch ignores idfa when grouping, so a default value is added only when the
          // first event carries none.
          if (containsIdfa.not()) {
            if (VMAnalyticManager.defaultName != null) {
              requestParams.append('&').append("idfa").append('=').append(VMAnalyticManager.defaultName)
            }
          }

          val urlSb =
            StringBuilder(if (EasterEggDialogFragment.useHttpsController.get((analyticsUtils as AnalyticsWrapper).appContext)) "https" else "http").append("://events.example/?")

          var i = 0
          var r = 1
          events.appendEvent(i, urlSb)
          while (r < eventsSize) {
            if (scope.isActive.not()) {
              break
            }

            // Snapshot of the URL before appending, kept so it can be restored if the next event
            // makes it too long.
            val tmpUrl = urlSb.toString()
            event = events[r]

            // Append the next event to the query
            urlSb.append("&")
            events.appendEvent(r, urlSb)

            // If final url would exceed max, we fall back to the last-known-good url.
            if (urlSb.length + requestParams.length > AnalyticsLimitPolicy.requestMaxLength) {
              // Events that did not fit are cut from the batch list only, not from the queue, so
              // they are sent in the next loop. For example, if adding the fifth event exceeds the
              // limit, r is 4 and eventsSize becomes 4; a first event that is too long on its own
              // is still sent.
              urlSb.setLength(0)
              urlSb.append(tmpUrl)
              events.subList(r, eventsSize).clear()
              eventsSize = events.size
              break
            }
            r++
          }

          urlSb.append(requestParams)

          if (scope.isActive.not()) {
            break
          }

          // Only IOException is handled here; other throwables end the loop through the outer
          // catch.
          val requestSended = try {
            analyticsUtils.sendRequest(urlSb.toString())
          } catch (e: IOException) {
            logError("sendRequests(): exception while sending request", e)
            exception = e
            false
          }

          if (requestSended) {
            var removedItems = 0
            synchronized(eventQueue) {
              events.forEach {
                if (eventQueue.remove(it)) {
                  removedItems++
                }
              }
            }
            // A mismatch means some posted events were already gone from the queue, so the loop
            // stops rather than continue.
            if (removedItems != eventsSize) {
              Log.e(TAG, "sendRequests(): Posted events cann't be removed!")
              break
            }
          } else {
            break
          }

        } else {
          break
        }
      }
    } catch (e: Throwable) {
      exception = e
      logError("sendRequests()", e)
    } finally {
      // Runs only if the coroutine was not cancelled. A false result from sendRequest leaves
      // exception null, so the remaining events are rescheduled, while an exception leaves them
      // for the next trigger; an empty queue past the close delay stops the terminate service.
      lastSendTime = System.currentTimeMillis()
      if (scope.isActive) {
        trimQueue()
        if (eventQueue.peek() != null) {
          // After a failure the remaining events wait for the next trigger
          if (exception == null) {
            scheduleFlush(false)
          }
        } else if ((analyticsUtils as AnalyticsWrapper).isPastCloseDelay()) {
            analyticsUtils.stopTerminateService()
        }
      }
    }
  }

  // Takes queued events in order while they share the common params of the first one
  private fun collectBatch(): MutableList<EventWithNum> {
    synchronized(eventQueue) {
      val queueIterator = eventQueue.iterator()
      if (queueIterator.hasNext().not()) {
        return mutableListOf()
      }

      val list = ArrayList<EventWithNum>(MAX_POST_SIZE)

      var nextEvent = queueIterator.next()
      list.add(nextEvent)

      // masterSize counts the first event's params other than idfa, which is the number of matches
      // a following event must reach.
      val commonParams = nextEvent.event.commonParams
      var masterSize = commonParams.size

      val masterMap = HashMap<String, String>(masterSize)
      for (param in commonParams) {
        if ("idfa" != param.name) {
          masterMap[param.name] = param.value
        } else {
          masterSize--
        }
      }

      while (queueIterator.hasNext()) {
        nextEvent = queueIterator.next()

        val nextCommonParamsIterator = nextEvent.event.commonParams.iterator()

        var commonParamCounter = 0

        while (nextCommonParamsIterator.hasNext()) {
          val nextEventCommonParam = nextCommonParamsIterator.next()
          val nextEventCommonParamName = nextEventCommonParam.name
          // timestamp matches whatever its value. For example, the first event has {a=1,
          // timestamp=5, idfa=x}, so masterSize is 2; {a=1, timestamp=9} scores 2 and joins, while
          // {a=2} breaks at a and ends the batch.
          if (nextEventCommonParamName == "timestamp") {
            commonParamCounter++
          } else if (nextEventCommonParamName == "idfa") {
            continue
          } else if (TextUtils.equals(masterMap[nextEventCommonParam.name], nextEventCommonParam.value)) {
            commonParamCounter++
          } else {
            break
          }
        }

        if (commonParamCounter == masterSize) {
          list.add(nextEvent)
        } else {
          // The batch ends at the first event that does not match, so queue order is kept across
          // requests.
          break
        }

        if (list.size >= MAX_POST_SIZE) {
          break
        }
      }
      return list
    }
  }


  companion object {

    private const val TAG = "VMAnalyticProv"
    private const val PREFS_NAME = "VMAnalyticProv"
    private const val PREFS_KEY_REQUEST_NUMBER = "prefs_request_number"
    /**
     * Tolerance in milliseconds for treating two flush targets as the same and for skipping very
     * short waits.
     */
    private const val FLIP_RANGE = 10L
    private const val MAX_POST_SIZE = 20

    @Volatile
    private var prefsHelperInstance: PrefsHelper? = null

    /** The provider of the app's analytics wrapper. */
    @JvmStatic
    fun getInstance(context: Context): VMAnalyticProvider = AnalyticsWrapper.getInstance(context).provider

    /**
     * Returns the cached helper without locking when one exists.
     */
    fun getPrefs(context: Context): PrefsHelper {
      val tmpInstance: PrefsHelper? = prefsHelperInstance
      if (tmpInstance != null) {
        return tmpInstance
      }

      return synchronized(this) {
        val instance = PrefsHelper(context)
        prefsHelperInstance = instance
        instance
      }
    }

    /**
     * Appends event_num[position]=number, then the event's own query part, with every key indexed
     * by the same position.
     */
    private fun List<EventWithNum>.appendEvent(position: Int, sb: StringBuilder) {
      val numberEvent = this[position]
      val event = numberEvent.event
      sb.append("event_num[").append(position).append("]=").append(numberEvent.number).append('&').append(event.toQueryString(position))
    }

    /**
     * Values are trimmed and cut to 256 characters, or to valueMaxLength for data keys, then
     * URL-encoded as UTF-8, with one retry before falling back to encode_error. Empty or
     * whitespace-only values are dropped, for example key x with value " a b " becomes &x[0]=a+b.
     */
    private fun VMEvent.toQueryString(position: Int): String {
      val suffix = "[" + position.toString() + "]="
      val eventPrefix = "event$suffix"
      val sb = StringBuilder(eventPrefix).append(eventName)
      for (param in params) {
        val key = param.name
        var value = param.value
        val noEmptyValue = if (TextUtils.isEmpty(value).not()) {
          value = value.trim()
          if (TextUtils.isEmpty(value).not()) {
            val limit = if (key != null && (key.startsWith("data.") || key == "data"))
              AnalyticsLimitPolicy.valueMaxLength else 256
            if (value.length > limit) {
              value = value.substring(0, limit)
            }
            try {
              URLEncoder.encode(value, "utf-8")
            } catch (ex: Throwable) {
              CrashReporter.getInstance().recordException(ex)
              ex.printStackTrace()
              try {
                URLEncoder.encode(value, "utf-8")
              } catch (ex: Throwable) {
                CrashReporter.getInstance().recordException(ex)
                ex.printStackTrace()
                "encode_error"
              }
            }
          } else {
            null
          }
        } else {
          null
        }

        if (TextUtils.isEmpty(noEmptyValue).not()) {
          sb.append('&').append(param.name).append(suffix).append(noEmptyValue)
        }
      }

      // URLEncoder turns spaces into plus signs, so this replacement affects only the event name
      // and the keys.
      return sb.toString().replace(' ', '_')
    }
  }

  private val wifiIntentFilter = IntentFilter("android.net.wifi.STATE_CHANGE")
  /**
   * Registered only while offline and unregisters itself before retrying a non-blocking send.
   */
  private var internetConnectionReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (UtilsCommon.isOnline((analyticsUtils as AnalyticsWrapper).appContext)) {
        context.unregisterReceiver(this)
        sendPending(false)
      }
    }
  }

  interface IVMAnalyticsUtils {
  }

  /**
   * Wraps the private analytics preferences file; edit and edit2 both return a wrapper around a
   * new editor that the caller must commit or apply.
   */
  class PrefsHelper(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    inner class PrefsHelperEditor(val editor: SharedPreferences.Editor)

    fun edit2(): PrefsHelperEditor {
      val editor = prefs.edit()
      return PrefsHelperEditor(editor)
    }

    fun edit(): PrefsHelperEditor = edit2()
  }

}
