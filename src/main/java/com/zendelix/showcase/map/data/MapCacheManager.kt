package com.zendelix.showcase.map.data

import android.content.Context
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
    }
}
