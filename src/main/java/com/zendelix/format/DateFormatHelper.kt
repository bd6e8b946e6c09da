// Formats values for display in the context's locale; for now whole percentages.
package com.zendelix.format

import android.content.Context
import java.text.NumberFormat
import java.util.Locale

class DateFormatHelper private constructor(private val locale: Locale) {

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

    companion object {
        @JvmStatic
        fun getFormatter(context: Context): DateFormatHelper =
            DateFormatHelper(context.resources.configuration.locales[0] ?: Locale.getDefault())
    }
}
