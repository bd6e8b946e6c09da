package com.zendelix.showcase

import com.zendelix.showcase.framework.AppLog

/**
 * The app's log of what it does in the background.
 */
object AppLogger {
    @JvmStatic
    fun log(message: String) = AppLog.debug("AppLogger", message)
}
