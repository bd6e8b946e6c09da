package com.zendelix.formatter

import com.zendelix.sdk.utils.TimestampUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Writes the time of an ISO-8601 timestamp in a time zone.
 */
class TimeFormatter(private val locale: Locale) {

    inner class FormattedTime(private val millis: Long?, private val timeZone: TimeZone) {
        /** [SHORT] gives hours and minutes ("14:30"), any other style adds the seconds; an unreadable time is "". */
        fun format(style: Int): String = millis?.let {
            SimpleDateFormat(if (style == SHORT) "HH:mm" else "HH:mm:ss", locale).apply { this.timeZone = timeZone }.format(Date(it))
        } ?: ""
    }

    fun formatTime(timestamp: String, timeZoneId: String): FormattedTime =
        FormattedTime(TimestampUtils.parse(timestamp), TimeZone.getTimeZone(timeZoneId))

    companion object {
        const val SHORT = 1
    }
}
