package com.zendelix.formatter

import android.content.Context

/**
 * Hands out the formatters for the context's locale.
 */
class FormatterFactory private constructor(private val context: Context) {

    fun timeFormatter(): TimeFormatter = TimeFormatter(context.resources.configuration.locales[0])

    companion object {
        @JvmStatic
        fun create(context: Context): FormatterFactory = FormatterFactory(context)
    }
}
