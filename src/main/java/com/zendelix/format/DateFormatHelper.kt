// Formats values for display in the context's locale: whole percentages and dates.
package com.zendelix.format

import android.content.Context
import java.text.NumberFormat
import java.util.Locale

class DateFormatHelper private constructor(private val context: Context) {

    private val locale: Locale = context.resources.configuration.locales[0] ?: Locale.getDefault()

    /** Formats a whole percentage (42 → "42%" or "42 %", as the locale writes it). */
    inner class PercentFormat {
        private var text: CharSequence = ""

        fun format(percentage: Int): PercentFormat {
            text = NumberFormat.getPercentInstance(locale).format(percentage / 100.0)
            return this
        }

        fun build(): CharSequence = text
    }

    fun percentFormat(): PercentFormat = PercentFormat()

    fun dateFormatter(): DateFormatter = DateFormatter(context)

    companion object {
        @JvmStatic
        fun getFormatter(context: Context): DateFormatHelper = DateFormatHelper(context)

        @JvmStatic
        fun create(context: Context): DateFormatHelper = DateFormatHelper(context)
    }
}
