package com.zendelix.sdk.utils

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
}
