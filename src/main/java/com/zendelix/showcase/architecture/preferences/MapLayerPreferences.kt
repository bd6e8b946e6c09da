package com.zendelix.showcase.architecture.preferences

import android.app.Application
import android.content.Context

/**
 * The layers the user shows on the map; the alerts layer is on unless switched off.
 */
class MapLayerPreferences private constructor(context: Context) {

    private val preferences = context.getSharedPreferences("map_layers", Context.MODE_PRIVATE)

    fun isAlertsLayerEnabled(): Boolean = preferences.getBoolean(ALERTS, true)

    fun setAlertsLayerEnabled(enabled: Boolean) = preferences.edit().putBoolean(ALERTS, enabled).apply()

    companion object {
        private const val ALERTS = "alerts_layer"

        @JvmStatic
        fun from(context: Context): MapLayerPreferences = MapLayerPreferences(context)
    }
}
