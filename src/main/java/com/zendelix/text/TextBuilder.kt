// Builds a text from a string resource whose %1$s and %2$s are filled in, with texts appended.
package com.zendelix.text

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

class TextBuilder private constructor(private val context: Context, private val resId: Int, private val quantity: Int? = null) {

    private var first: CharSequence = ""
    private var second: CharSequence = ""
    private val appended = mutableListOf<CharSequence>()

    fun withFirst(text: CharSequence): TextBuilder = apply { first = text }

    fun withSecond(text: CharSequence): TextBuilder = apply { second = text }

    /** Fills in a value, such as a number of days, as %1$s. */
    fun withValue(value: CharSequence): TextBuilder = withFirst(value)

    /** Fills in a count, such as a number of tracks, as %1$s. */
    fun withCount(count: CharSequence): TextBuilder = withFirst(count)

    /** Fills in a distance, such as "300 m", as %1$s. */
    fun withDistance(distance: CharSequence): TextBuilder = withFirst(distance)

    /** Fills in a direction, such as "north-east", as %2$s. */
    fun withDirection(direction: CharSequence): TextBuilder = withSecond(direction)

    /** Adds a text after the resource's text, with a space between. */
    fun append(text: CharSequence): TextBuilder = apply { appended.add(text) }

    fun append(@StringRes resId: Int): TextBuilder = append(context.getString(resId))

    /** A plural's text for its quantity, else the string with both parts filled in; then what was appended. */
    fun build(): String = (listOf(
        if (quantity != null) context.resources.getQuantityString(resId, quantity, quantity) else context.getString(resId, first, second).trimEnd()
    ) + appended).joinToString(" ")

    companion object Factory {
        @JvmStatic
        fun create(context: Context, @StringRes resId: Int): TextBuilder = TextBuilder(context, resId)

        /** The plural's text for [count], whose %d is filled with it. */
        @JvmStatic
        fun plural(context: Context, @PluralsRes resId: Int, count: Int): TextBuilder = TextBuilder(context, resId, count)
    }
}
