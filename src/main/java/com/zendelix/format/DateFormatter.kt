// Formats ISO-8601 times as the context's locale writes dates.
package com.zendelix.format

import com.zendelix.sdk.utils.TimestampUtils

import android.content.Context
import android.text.format.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class DateFormatter(private val context: Context) {

    /** A time to be written with DateUtils flags; an empty text for no or an unreadable time. */
    inner class FormattedDate(private val millis: Long?) {
        fun format(flags: Int): String = millis?.let { DateUtils.formatDateTime(context, it, flags) } ?: ""

        /** The time in milliseconds since 1970; 0 for no time. */
        fun timeInMillis(): Long = millis ?: 0L
        /** As [format], but today, yesterday and tomorrow by name. */
        fun beautify(flags: Int): String = millis?.let {
            if (Math.abs(it - System.currentTimeMillis()) < 2 * DateUtils.DAY_IN_MILLIS) {
                DateUtils.getRelativeTimeSpanString(it, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString()
            } else format(flags)
        } ?: ""

        /** The time as ISO 8601 (UTC); null for no time. */
        fun toIsoString(): String? = millis?.let { TimestampUtils.iso8601Timestamp(it) }
    }

    fun fromMillis(millis: Long): FormattedDate = FormattedDate(millis)

    /** The time of an ISO-8601 text such as "2026-06-01T08:30:00Z" or "2026-06-01". */
    fun format(timestamp: String?): FormattedDate = FormattedDate(timestamp?.let { millis(it) })

    /** The time of an ISO-8601 text, or null for no or an unreadable time. */
    fun parse(timestamp: String?): FormattedDate? = timestamp?.let { millis(it) }?.let { FormattedDate(it) }

    private fun millis(timestamp: String): Long? {
        for (pattern in PATTERNS) {
            try {
                return SimpleDateFormat(pattern, Locale.ROOT)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(timestamp)?.time
            } catch (e: ParseException) {
                // next pattern
            }
        }
        return null
    }

    private companion object {
        val PATTERNS = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")
    }
}
