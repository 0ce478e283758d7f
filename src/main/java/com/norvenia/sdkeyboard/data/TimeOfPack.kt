/*
 * Time helpers for packs: cutting the current time down to the start of its UTC hour, formatting
 * epoch millis in the device zone, and formatting durations as clock text.
 */
package com.norvenia.sdkeyboard.data

import android.util.Log
import com.norvenia.photolab.utils.KtUtils
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

class TimeOfPack {
    companion object {
        private val TAG = KtUtils.tagOf(TimeOfPack::class)

        private val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)

        /**
         * Null gives null; otherwise the instant is shown in the system default zone in the
         * locale's short date-time style.
         */
        fun Long?.formatTime(): String? {
            if (this == null) return null
            return ZonedDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault()).format(formatter)
        }

        /**
         * Works in UTC, so 10:37:12.5 UTC yields the millis of 10:00:00.000 whatever the device
         * zone.
         */
        fun currentHourMillis(): Long {
            val instant = Instant
                .now()
                .atZone(ZoneOffset.UTC)
                .withSecond(0)
                .withNano(0)
                .withMinute(0)
                .toInstant()
            val millis = instant.toEpochMilli()
            Log.d(TAG, "currentHour $millis for $instant")
            return millis
        }

        fun formatDuration(durationMillis: Long) : String {
            val duration = Duration.ofMillis(durationMillis)
            // Hours are total hours, not wrapped at a day: 90061000 ms gives 25:01:01.
            return String.format("%02d:%02d:%02d", duration.toHours(), duration.toMinutesPart(), duration.toSecondsPart())
        }
    }
}
