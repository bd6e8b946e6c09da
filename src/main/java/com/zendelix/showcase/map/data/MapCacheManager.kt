package com.zendelix.showcase.map.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * The map tiles kept to show maps again, in the app's cache directory.
 */
class MapCacheManager private constructor(private val context: Context) {

    fun clear() {
        File(context.cacheDir, "map_tiles").deleteRecursively()
    }

    companion object {
        @JvmStatic
        fun get(context: Context) = MapCacheManager(context.applicationContext)

        /**
         * The map preferences: the chosen map style and the map's layers.
         */
        @JvmStatic
        fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("map_preferences", Context.MODE_PRIVATE)

        /**
         * Tells the listener of every change of the map preferences, until [unregister].
         */
        @JvmStatic
        fun register(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            preferences(context).registerOnSharedPreferenceChangeListener(listener)

        @JvmStatic
        fun unregister(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            preferences(context).unregisterOnSharedPreferenceChangeListener(listener)
    }
}
