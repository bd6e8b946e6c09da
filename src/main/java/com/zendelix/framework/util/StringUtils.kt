package com.zendelix.framework.util

object StringUtils {

    /** Whether the text holds more than white space. */
    @JvmStatic
    fun hasText(text: String?): Boolean = !text.isNullOrBlank()
}
