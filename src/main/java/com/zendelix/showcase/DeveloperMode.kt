package com.zendelix.showcase

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.resources.Resources2

/**
 * The developer settings are on when a developer has chosen the API server.
 */
class DeveloperMode(private val context: Context) {
    val isActive: Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(Resources2.StringResources.developerApiServerEnabled), false)
}
