/*
 * Counts down on a TextView to one hour past TimeOfPack.currentHourMillis(), passing each
 * one-second tick and the finish to a TimerCallback and then starting over. The owner's lifecycle
 * drives it: resume starts a fresh countdown, pause cancels it, and destroy cancels it and
 * unregisters.
 */
package com.norvenia.photolab.sdkeyboard.utils

import android.os.CountDownTimer
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.norvenia.sdkeyboard.data.TimeOfPack
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset

internal class LifecycleAwareTimer(
    private val lifecycleOwner: LifecycleOwner,
    private val countdownView: TextView,
    private val callback: TimerCallback
) : DefaultLifecycleObserver {

    private var countDownTimer: CountDownTimer? = null

    init {
        // Lifecycle observers receive catch-up events, so an owner that is already resumed
        // triggers onResume and starts the timer here.
        lifecycleOwner.lifecycle.addObserver(this)
    }

    fun startTimer() {
        // Cancelling first leaves only one timer writing to the view when startTimer runs again on
        // resume or finish.
        countDownTimer?.cancel()
        countDownTimer = null

        val nextHourMillis =
            TimeOfPack.currentHourMillis() + TimeUnit.HOURS.toMillis(1) - Instant.now()
                .atZone(ZoneOffset.UTC).toInstant().toEpochMilli()

        // A deadline that has already passed is clamped to zero, so the timer finishes at once and
        // restarts.
        countDownTimer = object : CountDownTimer(max(0L, nextHourMillis), 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                countdownView.text = TimeOfPack.formatDuration(millisUntilFinished)
                callback.onTick(millisUntilFinished)
            }

            override fun onFinish() {
                callback.onFinish()
                startTimer()
            }
        }

        countDownTimer?.start()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        countDownTimer?.cancel()
        lifecycleOwner.lifecycle.removeObserver(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        countDownTimer?.cancel()
    }

    override fun onResume(owner: LifecycleOwner) {
        startTimer()
    }
}
