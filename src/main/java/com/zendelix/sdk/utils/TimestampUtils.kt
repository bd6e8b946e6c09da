package com.zendelix.sdk.utils

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimestampUtils {

    /**
     * The time in ISO-8601, in UTC: "2026-06-01T08:30:00Z".
     */
    @JvmStatic
    @JvmOverloads
    fun iso8601Timestamp(timeMillis: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(timeMillis))

    /**
     * The time of an ISO-8601 text ("2026-06-01T08:30:00Z", with or without zone or time), or null.
     */
    @JvmStatic
    fun millisFromIso8601Timestamp(text: String): Long = parse(text) ?: 0L

    @JvmStatic
    fun parse(text: String?): Long? {
        if (text.isNullOrEmpty()) return null
        // "Z" and "+01:00" as the RFC 822 zone "+0000" / "+0100", which every API level parses.
        val normalized = text.replace(Regex("Z$"), "+0000").replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
        val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")
        for (pattern in patterns) {
            val format = SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val position = ParsePosition(0)
            val date = format.parse(normalized, position)
            if (date != null && position.index == normalized.length) return date.time
        }
        return null
    }
}
