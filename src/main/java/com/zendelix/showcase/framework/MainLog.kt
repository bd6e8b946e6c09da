package com.zendelix.showcase.framework

import android.util.Log

/** The app's debug log. */
object MainLog {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
