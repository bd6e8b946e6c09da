package com.zendelix.showcase.settings

import android.content.Context

/**
 * Remembers the hint dialogs the user asked not to be shown again, each by its key.
 */
class DialogSettings(context: Context) {

    private val preferences = context.getSharedPreferences("dialog_settings", Context.MODE_PRIVATE)

    fun shouldShow(key: String): Boolean = !preferences.getBoolean(key, false)

    fun setDontShowAgain(key: String) = preferences.edit().putBoolean(key, true).apply()
}
