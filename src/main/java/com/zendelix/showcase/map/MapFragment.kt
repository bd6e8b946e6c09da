package com.zendelix.showcase.map

import android.content.Context
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.MapConfiguration

// The map's fragments and their messages, as the modules name them; the map itself comes with
// the map modules.

class MapFragment : Fragment() {

    class MapRequest

    interface MapFragmentListener {
        fun onShowMap()
        fun onHideMap()
    }
}

class MapHostFragment : Fragment()

class MapBoxFragment : Fragment() {
    class MapInteraction
}

/**
 * The maps as the user may see them: the project's map configuration and the user it is read for.
 */
class MapConfig @JvmOverloads constructor(val user: User? = null, val configuration: MapConfiguration? = null) {

    /**
     * The base maps the user's membership level opens.
     */
    fun getBaseMaps(): List<MapConfiguration.BaseMap> {
        val level = user?.membership?.level ?: -1
        return configuration?.baseMaps.orEmpty().filter { it.minMembershipLevel <= level }
    }

    companion object {
        @JvmStatic
        fun defaultConfig(context: Context?) = MapConfig()
    }
}
