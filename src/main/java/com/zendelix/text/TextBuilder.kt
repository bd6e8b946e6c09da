// Builds a text from a string resource whose %1$s and %2$s are filled in.
package com.zendelix.text

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

class TextBuilder private constructor(private val context: Context, private val resId: Int, private val quantity: Int? = null) {

    private var first: CharSequence = ""
    private var second: CharSequence = ""

    fun withFirst(text: CharSequence): TextBuilder = apply { first = text }

    fun withSecond(text: CharSequence): TextBuilder = apply { second = text }

    /** A plural's text for its quantity, else the string with both parts filled in. */
    fun build(): String =
        if (quantity != null) context.resources.getQuantityString(resId, quantity, quantity) else context.getString(resId, first, second)

    object Factory {
        @JvmStatic
        fun create(context: Context, @StringRes resId: Int): TextBuilder = TextBuilder(context, resId)

        /** The plural's text for [count], whose %d is filled with it. */
        @JvmStatic
        fun plural(context: Context, @PluralsRes resId: Int, count: Int): TextBuilder = TextBuilder(context, resId, count)
    }
}
