// Builds a text from a string resource whose %1$s and %2$s are filled in.
package com.zendelix.text

import android.content.Context
import androidx.annotation.StringRes

class TextBuilder private constructor(private val context: Context, @StringRes private val resId: Int) {

    private var first: CharSequence = ""
    private var second: CharSequence = ""

    fun withFirst(text: CharSequence): TextBuilder = apply { first = text }

    fun withSecond(text: CharSequence): TextBuilder = apply { second = text }

    fun build(): String = context.getString(resId, first, second)

    object Factory {
        @JvmStatic
        fun create(context: Context, @StringRes resId: Int): TextBuilder = TextBuilder(context, resId)
    }
}
