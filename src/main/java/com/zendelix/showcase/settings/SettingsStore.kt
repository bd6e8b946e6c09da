package com.zendelix.showcase.settings

import android.content.Context

/**
 * One-time flags of the app: a flag reads true until it is set, so a screen shows its first-time
 * hint once.
 */
class SettingsStore(context: Context) {

    private val preferences = context.getSharedPreferences("settings_store", Context.MODE_PRIVATE)

    fun getFlag(key: String): Boolean = !preferences.getBoolean(key, false)

    fun setFlag(key: String) = preferences.edit().putBoolean(key, true).apply()

    /** Whether a hint that can be dismissed is still to be shown: the flag under another name. */
    fun shouldShow(key: String): Boolean = getFlag(key)

    fun dismiss(key: String) = setFlag(key)
}
