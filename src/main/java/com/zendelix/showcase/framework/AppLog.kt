package com.zendelix.showcase.framework

import android.util.Log

object AppLog {
    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}
